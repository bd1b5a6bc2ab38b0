/*
 * Keeps one shared countdown measured on SystemClock.uptimeMillis. start records the length and
 * start time, stop or reset halts it, and getRemaining works out what is left. Every method
 * synchronizes on the single instance, so threads see consistent fields.
 */
package unnamed;

import android.os.SystemClock;

/**
 * The one countdown behind a progress screen's bar.
 */
public final class ProgressTimer {
	private static final ProgressTimer INSTANCE = new ProgressTimer();
	private long startTime;
	private int totalMillis;
	private boolean running;

	private ProgressTimer() {
	}

	public static ProgressTimer getInstance() {
		return INSTANCE;
	}

	public synchronized void reset() {
		this.running = false;
		this.totalMillis = 0;
	}

	public synchronized void start(final int totalMillis) {
		this.totalMillis = totalMillis;
		this.startTime = SystemClock.uptimeMillis();
		this.running = true;
	}

	public synchronized void stop() {
		this.running = false;
	}

	/** Milliseconds left, 0 when stopped or run out. */
	public synchronized int getRemaining() {
		if (!this.running) {
			return 0;
		}
		// With 10000 ms in total and 4000 elapsed, left is 6000. Past 10000 elapsed, left goes
		// negative and 0 is returned.
		final long left = this.totalMillis - (SystemClock.uptimeMillis() - this.startTime);
		return left > 0 ? (int) left : 0;
	}
}
