/*
 * Plays whole games through Runner with seeded random players. A plain game must return a side. A
 * logged game must record the start plus one situation per move. A timed game must leave the
 * default engine with no time limit set afterwards. A move the rules refuse must stop the game
 * with an exception that names it.
 */
package fi.galtarel.aiarch.game.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import fi.galtarel.aiarch.RandomPlayer;
import fi.galtarel.aiarch.engine.hierarchy.HierarchyEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class RunnerTest {

    @Test
    void gameAndLogPlayToTheEnd() {
        Side winner = Runner.game(new RandomPlayer(new Random(1)), new RandomPlayer(new Random(2)));
        assertNotNull(winner);

        List<Move> moves = new ArrayList<>();
        List<Situation> log = Runner.log(new RandomPlayer(new Random(3)), new RandomPlayer(new Random(4)), moves);
        // Replaying the recorded moves on a fresh initial situation must rebuild each logged
        // situation in order.
        assertEquals(moves.size() + 1, log.size());
        Situation s = HierarchyEngine.DEFAULT.makeInitial();
        assertEquals(s, log.get(0));
        for (int i = 0; i < moves.size(); i++) {
            s.apply(moves.get(i));
            assertEquals(s, log.get(i + 1), "after move " + i);
        }
        assertTrue(log.get(log.size() - 1).isFinished());
    }

    @Test
    void timedGameFinishesAndFreesTheEngine() {
        assertNotNull(Runner.game(60, new RandomPlayer(), new RandomPlayer(new Random(5))));
        assertFalse(HierarchyEngine.DEFAULT.isTimeLimit());
    }

    @Test
    void illegalMoveThrows() {
        Player cheat = new RandomPlayer() {
            @Override
            public Move move(Situation s, int timeLimit) {
                return s.makeMove(4, 4, 4, 5); // an empty square
            }
        };
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Runner.game(cheat, new RandomPlayer()));
        // The exception message must contain the refused move in its printed form.
        assertTrue(e.getMessage().contains("[move:(4,4) -> (4,5)]"), e.getMessage());
    }
}
