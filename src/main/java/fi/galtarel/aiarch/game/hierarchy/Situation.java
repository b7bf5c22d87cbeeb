package fi.galtarel.aiarch.game.hierarchy;

import java.util.BitSet;
import java.util.List;

public interface Situation {

	public Situation copy();
	public void apply(Move m);
	/**
	 * This situation stays unchanged and the result is a separate copy.
	 */
	public Situation copyApply(Move m);

	public List<Move> legal();
	public List<Move> legal(Side s);

	/**
	 *  All legal moves possible from a coordinate
	 */
	public List<Move> legal(Coord c);
	public List<Move> legal(int x, int y);

	public boolean canMove(Coord from, Coord to);
	public boolean canMove(int fromx, int fromy, int tox, int toy);

	public boolean canAttack(Coord from, Coord to);
	public boolean canAttack(int fromx, int fromy, int tox, int toy);

	/**
	 * Runner calls this before every apply and aborts the game when it returns false.
	 */
	public boolean check(Move m);

	/**
	 *  Can not move on this square because
	 *  it is under enemy attack
	 */
	public boolean isBlocked(Coord c);
	public boolean isBlocked(int x, int y);

	/**
	 *  No more actions possible on this square
	 */
	public boolean isExhausted(Coord c);
	public boolean isExhausted(int x, int y);

	public boolean mustFinishAttack();

	// move constructors
	public Move makeMove(Coord from, Coord to);
	public Move makeMove(int fromx, int fromy, int tox, int toy);
	public Move makeAttack(Coord from, Coord to);
	public Move makeAttack(int fromx, int fromy, int tox, int toy);
	public Move makeDestroy(Coord from, Coord to);
	public Move makeDestroy(int fromx, int fromy, int tox, int toy);
	public Move makePass();



	/**
	 * Where side's attack came from
	 */
	public Coord getAttacker(Side s);

	/**
	 * Where side's attack is directed (may be occupied by allied!)
	 */
	public Coord getTarget(Side s);

	/**
	 * Where there is a piece from which no special moves remain.
	 */
	public Coord getExhausted(Side s);

	/**
	 * Whose turn is it
	 */
	public Side getTurn();


	public Board getBoard();

	public int getMoves();
	public int getMovesUntilDraw();

	public boolean isFinished();
	/**
	 * Runner reads this only once isFinished is true.
	 */
	public Side getWinner();

	public Move getPreviousMove();

	/**
	 * Runner passes null and keeps the returned set. Engine.decode turns it back into a Situation.
	 */
	public BitSet encode(BitSet data);

}
