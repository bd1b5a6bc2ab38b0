/*
 * Singleton base for location checks: a subclass implements locate and isEnabled, and
 * GeolocationTask writes status (0 running, 1 failed, 2 done) and succeeded, which callers read
 * here.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.List;

import unnamed.LocationException;

public abstract class AbstractGeolocationManager {

	protected static AbstractGeolocationManager instance = null;

	protected int status;

	protected boolean succeeded;

	protected abstract boolean locate(int timeout, int accuracy, List regions)
			throws LocationException;

	protected abstract boolean isEnabled();

	public final int getStatus() {
		return status;
	}

	public final boolean isSucceeded() {
		return succeeded;
	}

	/**
	 * Throws until a subclass has set instance.
	 */
	public static AbstractGeolocationManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(
					"AbstractGeolocationManager not initialized");
		}
		return instance;
	}
}
