package fi.galtarel.aiarch.gui.hierarchy;

import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.util.EventListener;

/** Listener for moves in the Hierarchy board.
 */
public interface HierarchyMoveListener extends EventListener {
	/** Called by board when a player makes a move
	 * @param situation current situation, maps to move
	 * @param move the move made
	 */
	public void moved(Situation situation, Move move);

}
