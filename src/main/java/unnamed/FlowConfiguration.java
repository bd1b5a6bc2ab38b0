package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed flow configuration (FlowConfigurationParser). Every part exists: a part missing from
 * the document holds its defaults.
 */
public class FlowConfiguration {

	final AppSettings settings = new AppSettings();

	final SerialSource serialSource = new SerialSource();

	final NetworkSettings networkSettings = new NetworkSettings();

	final SessionSettings session = new SessionSettings();

	final StoreTemplates storeTemplates = new StoreTemplates();

	final LicenseFile licenseFile = new LicenseFile();

	final ApplicationConfig applicationConfig = new ApplicationConfig();

	final ActivationPolicy policy = new ActivationPolicy();

	final GeolocationRequest geolocationRequest = new GeolocationRequest();

	/** General settings and the messages shared by the whole app. */
	public AppSettings getSettings() {
		return this.settings;
	}

	public SerialSource getSerialSource() {
		return this.serialSource;
	}

	public NetworkSettings getNetworkSettings() {
		return this.networkSettings;
	}

	/** The notification session. */
	public SessionSettings getSession() {
		return this.session;
	}

	public StoreTemplates getStoreTemplates() {
		return this.storeTemplates;
	}

	public LicenseFile getLicenseFile() {
		return this.licenseFile;
	}

	public ApplicationConfig getApplicationConfig() {
		return this.applicationConfig;
	}

	public ActivationPolicy getPolicy() {
		return this.policy;
	}

	/** For whatever starts the geolocation check. */
	public GeolocationRequest getGeolocationRequest() {
		return this.geolocationRequest;
	}

	public static class AppSettings extends MessageBundle {

		boolean closeOnExit;

		boolean storageRequired;

		String lastInstanceName = "";

		final List<UrlMessage> allowedCallbackPrefixes = new ArrayList<UrlMessage>();

		final FeatureSettings keyCacheSettings = new FeatureSettings();

		public boolean isCloseOnExit() {
			return this.closeOnExit;
		}

		/** Whether a launch URI needs an initialised licence store. */
		public boolean isStorageRequired() {
			return this.storageRequired;
		}

		public String getLastInstanceName() {
			return this.lastInstanceName;
		}

		public List<UrlMessage> getAllowedCallbackPrefixes() {
			return this.allowedCallbackPrefixes;
		}

		public FeatureSettings getKeyCacheSettings() {
			return this.keyCacheSettings;
		}
	}

	public static class SerialSource {

		String serial;

		/** The static vector, hex; null when the configuration has none. */
		public String getSerial() {
			return this.serial;
		}
	}

	public static class NetworkSettings {

		final ResponseFields responseFields = new ResponseFields();

		public ResponseFields getResponseFields() {
			return this.responseFields;
		}
	}

	/** The names the server gives the fields of its answer. */
	public static class ResponseFields {

		String messageField = "MESSAGE";

		String returnCodeField = "RETCODE";

		String serverTimeField = "SERVERTIME";

		String xfadField = "XFAD";

		public String getMessageField() {
			return this.messageField;
		}

		public String getReturnCodeField() {
			return this.returnCodeField;
		}

		public String getServerTimeField() {
			return this.serverTimeField;
		}

		public String getXfadField() {
			return this.xfadField;
		}
	}

	public static class SessionSettings {

		boolean connected;

		final List actions = new ArrayList();

		public boolean isConnected() {
			return this.connected;
		}

		/** SessionAction entries. */
		public List getActions() {
			return this.actions;
		}
	}

	public static class StoreTemplates {

		final List templates = new ArrayList();

		int defaultTemplateId;

		/** StoreTemplate entries. */
		public List getTemplates() {
			return this.templates;
		}

		/** Index into getTemplates(). */
		public int getDefaultTemplateId() {
			return this.defaultTemplateId;
		}
	}

	public static class LicenseFile {

		final List instanceDescriptors = new ArrayList();

		/** InstanceDescriptor entries. */
		public List getInstanceDescriptors() {
			return this.instanceDescriptors;
		}
	}

	public static class ApplicationConfig {

		final List applications = new ArrayList();

		/** InstanceContext, AuthenticationContext and UrlResponseContext entries in document order. */
		public List getApplications() {
			return this.applications;
		}
	}
}
