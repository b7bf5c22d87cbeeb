/*
 * Holds one game action as a Move: the acting side, the kind of action, the source and target
 * squares, and the moving and target pieces. Fields are set only by the constructors and read
 * through getters. Equality and hashing use only the type and the two squares, so moves that
 * differ only in player or pieces count as equal.
 */
package fi.galtarel.aiarch.engine.hierarchy;

import fi.galtarel.aiarch.Util;
import fi.galtarel.aiarch.game.hierarchy.Coord;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.MoveType;
import fi.galtarel.aiarch.game.hierarchy.Piece;
import fi.galtarel.aiarch.game.hierarchy.Side;

import java.util.EnumMap;

class HierarchyMove implements Move {

	/**
	 * Holds one pass move for every Side value, NONE included, each with null squares and pieces.
	 */
	static final EnumMap<Side, HierarchyMove> PASS = new EnumMap<Side, HierarchyMove>(Side.class);
	static {
		for (Side s: Side.values())
			PASS.put(s, new HierarchyMove(s, MoveType.PASS, null, null, null, null));
	}


	private Side player;
	private MoveType moveType;
	private Coord from;
	private Coord to;
	private Piece piece;
	private Piece target;

	/**
	 * The fields not set here (player, squares and pieces) stay null.
	 */
	HierarchyMove(MoveType type) {
		this.moveType = type;
	}

	HierarchyMove(Side player, MoveType type, Coord from, Coord to, Piece piece, Piece target) {
		this(type);
		this.from = from;
		this.to = to;
		this.player = player;
		this.piece = piece;
		this.target = target;
	}

	public Side getPlayer() {
		return player;
	}

	public MoveType getType() {
		return moveType;
	}

	public Coord getFrom() {
		return from;
	}

	public Coord getTo() {
		return to;
	}

	public Piece getPiece() {
		return piece;
	}

	public Piece getTarget() {
		return target;
	}

	public String toString() {
		switch(moveType) {
		case MOVE:
			return "[move:" + from + " -> " + to + "]";
		case ATTACK:
			return "[attack:" + from + " -> " + to + "]";
		case DESTROY:
			return "[destroy:" + from + " -> " + to + "]";
		case PASS:
			return "[pass]";
		default:
			return "[unknown move type]";
		}
	}

	public boolean equals(Object o) {
		if (! (o instanceof Move))
			return false;
		Move m = (Move)o;
		// Works with any Move implementation, but never compares player, piece or target.
		return moveType == m.getType() && Util.eq(from, m.getFrom()) && Util.eq(to, m.getTo());
	}

	public int hashCode() {
		// A null square adds 0 to the XOR, which matches equals. Swapping from and to gives the
		// same hash, but equals still tells the two moves apart.
		return moveType.hashCode() ^ (from == null ? 0 : from.hashCode()) ^ (to == null ? 0 : to.hashCode());
	}
}
