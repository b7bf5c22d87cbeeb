/*
 * Two players plus NONE; opposite swaps BLUE and RED and keeps NONE.
 */
package fi.galtarel.aiarch.game.hierarchy;

public enum Side {
	BLUE, RED, NONE;

	public Side opposite() {
		if (this == BLUE)
			return RED;
		if (this == RED)
			return BLUE;
		return NONE;
	}
}
