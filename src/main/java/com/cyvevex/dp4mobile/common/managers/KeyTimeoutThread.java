package com.cyvevex.dp4mobile.common.managers;

/**
 * Clears the cached key once SecureKeyStore's idle time (seconds) passes with no reset. Ends
 * quietly when interrupted.
 */
final class KeyTimeoutThread extends Thread {
	private final SecureKeyStore store;

	private boolean reset;

	KeyTimeoutThread(SecureKeyStore store) {
		this.store = store;
		setDaemon(true);
	}

	/** Starts the idle time again. */
	synchronized void resetTimeout() {
		reset = true;
		notifyAll();
	}

	@Override
	public void run() {
		try {
			synchronized (this) {
				do {
					reset = false;
					wait(store.idleTimeout * 1000L);
				} while (reset);
			}
			SecureKeyStore.clearKeyBytes();
		} catch (InterruptedException e) {
			// stopped by stopWatchdog
		}
	}
}
