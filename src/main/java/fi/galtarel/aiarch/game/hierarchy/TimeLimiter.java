/*
 * Read-only clock view: the limit and remaining time, in whole seconds.
 */
package fi.galtarel.aiarch.game.hierarchy;

public interface TimeLimiter {

	public int getTimeLimit();
	public int getTimeLeft();
}
