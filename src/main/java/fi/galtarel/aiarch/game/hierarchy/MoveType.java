/*
 * The four kinds of action a Move reports through getType.
 */
package fi.galtarel.aiarch.game.hierarchy;

public enum MoveType {
	MOVE,
	ATTACK,
	DESTROY,
	PASS
}
