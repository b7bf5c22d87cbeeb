package randombot;

import fi.galtarel.aiarch.game.hierarchy.Engine;
import fi.galtarel.aiarch.game.hierarchy.Move;
import fi.galtarel.aiarch.game.hierarchy.Player;
import fi.galtarel.aiarch.game.hierarchy.Runner;
import fi.galtarel.aiarch.game.hierarchy.Side;
import fi.galtarel.aiarch.game.hierarchy.Situation;

import java.util.List;
import java.util.Random;

/** Example bot: plays a random legal move. */
public class RandomBot implements Player {
    private final Random random;

    /** BotLoader prefers this constructor and hands it a fresh Random. */
    public RandomBot(Random random) {
        this.random = random;
    }

    public void start(Engine eng, Side side) {
    }

    public Move move(Situation s, int timeLimit) {
        List<Move> legal = s.legal();
        return legal.get(random.nextInt(legal.size()));
    }

    /** Plays one headless game between two random bots through Runner and prints the winner. */
    public static void main(String[] args) {
        Side winner = Runner.game(new RandomBot(new Random()), new RandomBot(new Random()));
        System.out.println(winner == Side.NONE ? "Draw." : winner + " wins.");
    }
}
