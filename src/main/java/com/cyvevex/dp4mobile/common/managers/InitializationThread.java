package com.cyvevex.dp4mobile.common.managers;

import unnamed.LicenseStore;
import unnamed.StoreTemplate;

final class InitializationThread extends Thread {

	private AppContext manager = null;

	InitializationThread(AppContext manager) {
		super();
		this.manager = manager;
	}

	/**
	 * Uses whichever configuration is active when the thread runs, so the session state at that
	 * moment picks the template set. The license store must exist before activation.
	 */
	@Override
	public final void run() {
		// Pick the default store template of the active configuration.
		StoreTemplate storeTemplate = (StoreTemplate) AbstractFlowManager
				.getActiveKeys().getStoreTemplates().getTemplates()
				.get(AbstractFlowManager.getActiveKeys().getStoreTemplates().getDefaultTemplateId());

		// Create the license store from the template.
		manager.licenseStore = new LicenseStore(storeTemplate,
				manager.storeContext);

		// Activate the license store.
		manager.getStoreActivator().activate();
	}

}
