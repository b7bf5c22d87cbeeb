/*
 * Read-only view of one action: who acts, its kind, its squares and its pieces.
 */
package fi.galtarel.aiarch.game.hierarchy;

public interface Move {

	public Side getPlayer();
	public MoveType getType();

	public Coord getFrom();
	public Coord getTo();

	public Piece getPiece();
	public Piece getTarget();
}
