/*
 * Keeps a chess-style clock in milliseconds for each side. start marks a side as running, stop
 * charges the elapsed time to it, and getTimeLeft reports the running side's remaining whole
 * seconds. The clock never blocks or interrupts anything.
 */
package fi.galtarel.aiarch.game.hierarchy;

public class SoftTimeLimiter implements TimeLimiter {

	private int limit;
	private long blueLeft;
	private long redLeft;
	private Side running;
	private long runStarted;

	public SoftTimeLimiter(int limit) {
		this.limit = limit;
		// The long cast keeps large limits from overflowing int when converted to milliseconds.
		blueLeft = redLeft = ((long)limit) * 1000; // milliseconds
		running = Side.NONE;
	}

	/**
	 * Copies the remaining times but not the running side or start time, so the copy begins idle.
	 */
	public SoftTimeLimiter copy() {
		SoftTimeLimiter t = new SoftTimeLimiter(limit);
		t.blueLeft = blueLeft;
		t.redLeft = redLeft;
		return t;
	}

	public int getTimeLimit() {
		return limit;
	}

	public int getTimeLeft() {
		long left;
		if (running == Side.BLUE)
			left = blueLeft;
		else if (running == Side.RED)
			left = redLeft;
		else
			return 0;
		// For example, with blueLeft 30000 and 12400 ms since start, the result is 17600 / 1000 =
		// 17. Overspent time gives a negative value, which is clamped to 0.
		int lefts = (int)((left - (System.currentTimeMillis() - runStarted)) / 1000); // back to seconds
		return lefts < 0 ? 0 : lefts;
	}

	/**
	 * Starting again without stop discards the previous run's elapsed time, so calls must be
	 * paired with stop.
	 */
	public void start(Side side) {
		this.running = side;
		this.runStarted = System.currentTimeMillis();
	}

	/**
	 * If no side is running, nothing is charged.
	 */
	public void stop() {
		long used = System.currentTimeMillis() - runStarted;
		if (running == Side.BLUE)
			blueLeft -= used;
		else if (running == Side.RED)
			redLeft -= used;
		running = Side.NONE;
	}

}
