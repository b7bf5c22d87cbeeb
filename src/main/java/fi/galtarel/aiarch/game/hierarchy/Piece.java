/*
 * A piece, seen as its owning side plus an integer value.
 */
package fi.galtarel.aiarch.game.hierarchy;

public interface Piece {

	public Side getSide();
	public int getValue();
}
