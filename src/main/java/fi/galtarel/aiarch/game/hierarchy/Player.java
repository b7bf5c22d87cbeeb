/*
 * A participant: start is called once with its side, then move on each of its turns.
 */
package fi.galtarel.aiarch.game.hierarchy;

public interface Player {

	public void start(Engine eng, Side s);
	public Move move(Situation s, int timeLimit);

}
