package unnamed;

import android.content.Context;

/**
 * The store object InitializationThread builds from the configuration's default store template;
 * AppContext hands it out as the store activator.
 */
public final class LicenseStore {
	private final StoreTemplate template;
	private final Context context;
	private boolean active;

	public LicenseStore(final StoreTemplate template, final Context context) {
		this.template = template;
		this.context = context;
	}

	public final void activate() {
		this.active = true;
	}
}
