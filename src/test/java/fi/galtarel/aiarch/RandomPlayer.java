/*
 * Supplies a test player that answers every move request with an entry picked uniformly from the
 * situation's legal list, using the given Random so a fixed seed replays the same game.
 */
package fi.galtarel.aiarch;

import fi.galtarel.aiarch.game.hierarchy.Engine;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.Player;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.util.List;
import java.util.Random;

/** Test player: a seeded random legal move. */
public class RandomPlayer implements Player {
    private final Random random;

    public RandomPlayer(Random random) { this.random = random; }

    /**
     * The fixed seed 1 makes this default repeat the same picks on every run.
     */
    public RandomPlayer() { this(new Random(1)); }

    public void start(Engine eng, Side s) {}

    public Move move(Situation s, int timeLimit) {
        List<Move> legal = s.legal();
        return legal.get(random.nextInt(legal.size()));
    }
}
