/*
 * Stores a piece as its side and integer value, set once in the constructor. Any Piece with the
 * same pair counts as equal.
 */
package fi.galtarel.aiarch.engine.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Piece;
import fi.galtarel.aiarch.game.hierarchy.Side;

class HierarchyPiece implements Piece {
	private Side side;
	private int value;

	HierarchyPiece(Side side, int value) {
		this.side = side;
		this.value = value;
	}

	public Side getSide() {
		return side;
	}

	public int getValue() {
		return value;
	}

	// blue 0, red 1 by assumption
	public int hashCode() {
		// With ordinals 0 to 2, each (value, side) pair gets its own code; value 2 gives 6 for
		// BLUE and 7 for RED.
		return value * 3 + side.ordinal();
	}

	public boolean equals(Object o) {
		if (! (o instanceof Piece))
			return false;
		Piece p = (Piece)o;
		return side == p.getSide() && value == p.getValue();
	}
}
