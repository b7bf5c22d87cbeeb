/*
 * Plays one game between two players and returns the winner, or a log of every situation the game
 * passed through. An optional SoftTimeLimiter is attached only to a HierarchyEngine and charges
 * each player's start and move calls to that player's clock. The loop asks the side to move for a
 * Move and rejects it with IllegalArgumentException if Situation.check fails. Otherwise it applies
 * the move and repeats until the situation is finished. The clock only reports seconds left;
 * Runner itself never ends a game over time.
 */
package fi.galtarel.aiarch.game.hierarchy;

import fi.galtarel.aiarch.engine.hierarchy.HierarchyEngine;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

public class Runner {

	/**
	 * Every entry point is static.
	 */
	Runner() {}

	/**
	 * These overloads fill in HierarchyEngine.DEFAULT and a time limit of 0, which means no clock.
	 */
	public static Side game(Player blue, Player red) {
		return game(HierarchyEngine.DEFAULT, 0, blue, red);
	}

	public static Side game(int timelimit, Player blue, Player red) {
		return game(HierarchyEngine.DEFAULT, timelimit, blue, red);
	}

	public static Side game(Engine engine, Player blue, Player red) {
		return game(engine, 0, blue, red);
	}

	public static Side game(Engine engine, int timelimit, Player blue, Player red) {
		SoftTimeLimiter limit = null;
		// A clock is made only for a positive limit on a HierarchyEngine. Otherwise limit stays
		// null and players are offered Integer.MAX_VALUE seconds.
		if (timelimit > 0 && engine instanceof HierarchyEngine) {
			limit = new SoftTimeLimiter(timelimit);
			((HierarchyEngine)engine).setTimeLimiter(limit);
		}

		// Each player call is wrapped in start and stop for its own side, so setup time is taken
		// from the same budget as its moves.
		try {
			// start
			if (limit != null) limit.start(Side.BLUE);
			blue.start(engine, Side.BLUE);
			if (limit != null) limit.stop();
			if (limit != null) limit.start(Side.RED);
			red.start(engine, Side.RED);
			if (limit != null) limit.stop();

			// play
			Situation s = engine.makeInitial();
			while (! s.isFinished()) {
				// ask for move
				Move m = null;
				if (limit != null) limit.start(s.getTurn());
				// Read right after start, so this is the whole seconds remaining at the moment of
				// the call. With 800 ms left it is 0.
				int left = limit == null ? Integer.MAX_VALUE : limit.getTimeLeft();
				if (s.getTurn() == Side.BLUE)
					m = blue.move(s, left);
				else
					m = red.move(s, left);
				// The clock stops before check and apply, so validating and applying a move is
				// charged to neither side.
				if (limit != null) limit.stop();

				// check move
				if (! s.check(m))
					throw new IllegalArgumentException("Illegal move: " + m);

				// apply it
				s.apply(m);
			}

			return s.getWinner();
		} finally {
			// Detaching lets later games on the same engine, such as DEFAULT, run without this
			// clock, also when a player throws or makes an illegal move.
			if (limit != null && engine instanceof HierarchyEngine)
				((HierarchyEngine)engine).setTimeLimiter(null);
		}
	}

	/**
	 * These overloads mirror those of game. A null moves collection means the moves are not
	 * recorded.
	 */
	public static List<Situation> log(Player blue, Player red) {
		return log(HierarchyEngine.DEFAULT, 0, blue, red, null);
	}

	public static List<Situation> log(int timelimit, Player blue, Player red) {
		return log(HierarchyEngine.DEFAULT, timelimit, blue, red, null);
	}

	public static List<Situation> log(Engine engine, Player blue, Player red) {
		return log(engine, 0, blue, red, null);
	}

	public static List<Situation> log(Engine engine, int timelimit, Player blue, Player red) {
		return log(engine, timelimit, blue, red, null);
	}

	public static List<Situation> log(Player blue, Player red, Collection<Move> moves) {
		return log(HierarchyEngine.DEFAULT, 0, blue, red, moves);
	}

	public static List<Situation> log(int timelimit, Player blue, Player red, Collection<Move> moves) {
		return log(HierarchyEngine.DEFAULT, timelimit, blue, red, moves);
	}

	public static List<Situation> log(Engine engine, Player blue, Player red, Collection<Move> moves) {
		return log(engine, 0, blue, red, moves);
	}

	/**
	 * Records the initial situation and then one snapshot after each applied move, so a game of n
	 * moves gives n + 1 entries. If a player throws or moves illegally, the exception escapes, the
	 * snapshots are lost, and any moves already added to moves stay there.
	 */
	public static List<Situation> log(Engine engine, int timelimit, Player blue, Player red, Collection<Move> moves) {

		ArrayList<BitSet> log = new ArrayList<BitSet>();

		SoftTimeLimiter limit = null;
		if (timelimit > 0 && engine instanceof HierarchyEngine) {
			limit = new SoftTimeLimiter(timelimit);
			((HierarchyEngine)engine).setTimeLimiter(limit);
		}

		try {
			// start
			if (limit != null) limit.start(Side.BLUE);
			blue.start(engine, Side.BLUE);
			if (limit != null) limit.stop();
			if (limit != null) limit.start(Side.RED);
			red.start(engine, Side.RED);
			if (limit != null) limit.stop();

			// play
			Situation s = engine.makeInitial();
			log.add(s.encode(null));
			while (! s.isFinished()) {
				// ask for move
				Move m = null;
				if (limit != null) limit.start(s.getTurn());
				int left = limit == null ? Integer.MAX_VALUE : limit.getTimeLeft();
				if (s.getTurn() == Side.BLUE)
					m = blue.move(s, left);
				else
					m = red.move(s, left);
				if (limit != null) limit.stop();

				// check move
				if (! s.check(m))
					throw new IllegalArgumentException("Illegal move: " + m);

				// A move is added only after it passes check and before it is applied, in turn
				// order.
				if (moves != null) moves.add(m);

				// apply it
				s.apply(m);
				log.add(s.encode(null));
			}
		} finally {
			// Cleanup matches game, so the clock is detached before the log is returned.
			if (limit != null && engine instanceof HierarchyEngine)
				((HierarchyEngine)engine).setTimeLimiter(null);
		}

		return new GameLog(engine, log);
	}

	/**
	 * A List view over encoded situations. Each get decodes the stored bits with the engine, and
	 * set and add encode the given Situation, so a null element fails at encode.
	 */
	private static class GameLog extends AbstractList<Situation> {

		private Engine eng;
		private ArrayList<BitSet> log;

		private GameLog(Engine engine, ArrayList<BitSet> gamelog) {
			eng = engine;
			log = gamelog;
		}

		public Situation get(int index) {
			return eng.decode(log.get(index));
		}

		/**
		 * Returns the previous entry decoded, or null only if a null BitSet was stored there.
		 */
		public Situation set(int index, Situation element) {
			BitSet old = log.set(index, element.encode(null));
			if (old != null)
				return eng.decode(old);
			return null;
		}

		public void add(int index, Situation element) {
			log.add(index, element.encode(null));
		}

		public Situation remove(int index) {
			BitSet old = log.remove(index);
			if (old != null)
				return eng.decode(old);
			return null;
		}

		/**
		 * Counts stored snapshots, which is one more than the moves played for a log built by
		 * Runner.
		 */
		public int size() {
			return log.size();
		}

	}

}
