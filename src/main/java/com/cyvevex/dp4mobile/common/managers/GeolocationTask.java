package com.cyvevex.dp4mobile.common.managers;

import java.util.List;

import unnamed.GeolocationRequest;

final class GeolocationTask implements Runnable {

	private AbstractGeolocationManager manager = null;

	private GeolocationRequest request = null;

	GeolocationTask(AbstractGeolocationManager manager, GeolocationRequest request) {
		this.manager = manager;
		this.request = request;
	}

	/**
	 * Starts a check with the configuration's request on its own thread (status 0 until it ends).
	 * Without regions in the configuration there is nothing to check: the status is done at once.
	 */
	static void start() {
		AbstractGeolocationManager manager = AbstractGeolocationManager.getInstance();
		GeolocationRequest request = AbstractFlowManager.getActiveKeys().getGeolocationRequest();
		if (request.getRegions().isEmpty()) {
			manager.succeeded = true;
			manager.status = 2;
			return;
		}
		manager.status = 0;
		new Thread(new GeolocationTask(manager, request), GeolocationTask.class.getName()).start();
	}

	@Override
	public final void run() {

		// Reset before the lookup so that a reader never sees the previous run's result as
		// current.
		manager.status = 0;
		manager.succeeded = false;
		int timeout = request.getTimeout();
		int accuracy = request.getAccuracy();
		List regions = request.getRegions();

		try {
			manager.succeeded = manager.locate(timeout, accuracy, regions);
			manager.status = 2;
		} catch (Exception e) {
			manager.status = 1;
		}
		// The acquired flag is removed and set again after every run, whether the run failed or
		// succeeded.
		ContextDataManager
				.remove(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
		ContextDataManager.put(Boolean.valueOf(true),
				ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
	}
}
