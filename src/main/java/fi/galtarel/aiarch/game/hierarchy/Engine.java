package fi.galtarel.aiarch.game.hierarchy;

import java.util.BitSet;

public interface Engine {

	public int getBoardHeight();
	public int getBoardWidth();
	public int getMaxPiece();
	public Side getStarter();
	public int getDrawMoves();

	public Piece makePiece(Side side, int value);
	public Coord makeCoord(int x, int y);
	public Situation makeInitial();


	/**
	 * Whether time is limited, the limit in seconds
	 * and the time left.
	 */
	public boolean isTimeLimit();
	public int getTimeLimit();
	public int getTimeLeft();


	/**
	 * Decode situation or board from BitSet data format.
	 */
	public Situation decode(BitSet data);
	/**
	 * decode reads a whole Situation as written by Situation.encode. decodeBoard reads only a
	 * board encoding.
	 */
	public Board decodeBoard(BitSet data);
}
