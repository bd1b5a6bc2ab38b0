package com.cyvevex.digipass.mobile.android.views.activities;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Shows something on the UI thread, then marks it shown and releases the caller waiting on the
 * condition, whether showing succeeded or not.
 */
abstract class SignallingRunnable implements Runnable {
	private final Lock lock;
	private final Boolean[] shown;
	private final Condition condition;

	SignallingRunnable(final Lock lock, final Boolean[] shown, final Condition condition) {
		this.lock = lock;
		this.shown = shown;
		this.condition = condition;
	}

	abstract void show();

	@Override
	public final void run() {
		try {
			show();
		} finally {
			this.lock.lock();
			try {
				this.shown[0] = true;
				this.condition.signal();
			} finally {
				this.lock.unlock();
			}
		}
	}
}
