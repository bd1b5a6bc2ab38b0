package com.cyvevex.dp4mobile.common.managers;

import unnamed.LicenseStore;
import unnamed.StoreTemplate;

final class InitializationThread extends Thread {

	private AppContext appContext = null;

	InitializationThread(AppContext appContext) {
		super();
		this.appContext = appContext;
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
		appContext.licenseStore = new LicenseStore(storeTemplate,
				appContext.storeContext);

		// Activate the license store.
		appContext.getLicenseStore().activate();
	}

}
