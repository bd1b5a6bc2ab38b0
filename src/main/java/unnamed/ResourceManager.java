package unnamed;

import android.content.Context;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

/**
 * Texts from the app's string resources, looked up by name. They do not depend on the flow
 * configuration, so they serve before one is loaded (splash image, configuration errors).
 */
public final class ResourceManager {

	private ResourceManager() {
	}

	public static String getString(String name) {
		Context context = DPMobileApplication.getContext();
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}
}
