package fi.galtarel.aiarch.game.hierarchy;

import java.util.BitSet;

public interface Board {

	public Board copy();

	/**
	 *  Apply change to the board, or to a copy of it
	 */
	public void apply(Move move);
	/**
	 * Like apply, but the change goes to a copy and this board stays unchanged.
	 */
	public Board copyApply(Move m);

	/**
	 *  Get side that has a piece there
	 */
	public Side owner(Coord c);
	public Side owner(int x, int y);

	/**
	 *  Number of enemy pieces a piece on this square can attack right now
	 */
	public int firepower(Side player, Coord c);
	public int firepower(Side player, int x, int y);

	/**
	 *  Get piece on c, or null if empty
	 */
	public Piece get(Coord c);
	public Piece get(int x, int y);

	/**
	 *  Put piece p on c
	 */
	public void put(Coord c, Piece p);
	public void put(int x, int y, Piece p);

	/**
	 *  Get all pieces from a side
	 */
	public Iterable<Square> pieces(Side s);

	/**
	 *  Encode into bitstream
	 */
	public void encode(BitSet bits);

	/**
	 * One occupied square as yielded by pieces(), with its piece, position and owner.
	 */
	public static interface Square {
		public Piece getPiece();
		public int getX();
		public int getY();
		public Side getOwner();
	}

}
