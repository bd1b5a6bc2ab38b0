/*
 * Builds a FlowConfiguration from an XML stream in one pass. parse reads the root's sections in a
 * fixed order and writes into the parts that FlowConfiguration already creates. Shared shapes such
 * as policies, instances, message bundles and URL templates go through small private readers.
 * Every lookup goes through helpers that accept a null element and return defaults, so a missing
 * section needs no special case. Any exception, whether from the XML parser or from number
 * parsing, becomes a single ActivationException.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a plain flow configuration document:
 *
 * <pre>
 * &lt;flowConfiguration&gt;
 *   &lt;serialSource&gt;HEX&lt;/serialSource&gt;
 *   &lt;settings closeOnExit storageRequired lastInstanceName&gt; keyCache(enabled, timeout),
 *     callbackPrefix*, message* &lt;/settings&gt;
 *   &lt;network&gt;&lt;responseFields message returnCode serverTime xfad/&gt;&lt;/network&gt;
 *   &lt;session connected&gt; action(id)* &lt;/session&gt;
 *   &lt;storeTemplates default&gt; storeTemplate* &lt;/storeTemplates&gt;
 *   &lt;licenseFile&gt; instanceDescriptor* &lt;/licenseFile&gt;
 *   &lt;geolocation timeout accuracy&gt; region(latitude, longitude, radius, label)* &lt;/geolocation&gt;
 *   &lt;activation staticData serial userIdentifierRequired userId challenge replace demandId + flags&gt;
 *     message*, step(name, enabled)*, option(target)*, item* &lt;/activation&gt;
 *   &lt;applications&gt; instance | authentication | urlResponse, in order &lt;/applications&gt;
 * &lt;/flowConfiguration&gt;
 * </pre>
 *
 * A step holds messages (with the flags), instance and cryptoApplication(index, online, derivationCode)
 * with server(automatic, removeUnconfirmed) and its request. Flags of a message part: available, mode,
 * identifier, authorizationCode, authorizationCodeStrict, password, passwordStrict, extraData, online;
 * its texts are message(id) and error(id) children. A URL template (callbackPrefix, target, request,
 * response) has the attributes url, alternateUrl, method, xml and its text is the body. Missing
 * attributes give false, 0, empty text or GET; a missing part keeps its defaults.
 */
public final class FlowConfigurationParser {

	/**
	 * Not instantiable; only the static parse is used.
	 */
	private FlowConfigurationParser() {
	}

	public static FlowConfiguration parse(InputStream in) throws ActivationException {
		try {
			// The builder comes from default factory settings, and the whole document is loaded
			// before any value is set.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
			FlowConfiguration config = new FlowConfiguration();

			Element e = child(root, "serialSource");
			if (e != null) {
				// Trimmed hex text; when the element is absent, serial stays at its default.
				config.serialSource.serial = e.getTextContent().trim();
			}

			e = child(root, "settings");
			FlowConfiguration.AppSettings settings = config.settings;
			// If settings is absent, e is null, so every flag below reads false, 0 or its default.
			readBundle(e, settings);
			settings.closeOnExit = bool(e, "closeOnExit");
			settings.storageRequired = bool(e, "storageRequired");
			settings.lastInstanceName = text(e, "lastInstanceName", "");
			Element keyCache = child(e, "keyCache");
			settings.keyCacheSettings.enabled = bool(keyCache, "enabled");
			// integer throws on non-numeric text such as "30s"; the catch below turns that into an
			// ActivationException.
			settings.keyCacheSettings.timeout = integer(keyCache, "timeout");
			for (Element prefix : children(e, "callbackPrefix")) {
				settings.allowedCallbackPrefixes.add(readTemplate(prefix));
			}

			// child(null, ...) returns null, so a missing network or responseFields element keeps
			// every default name.
			e = child(child(root, "network"), "responseFields");
			FlowConfiguration.ResponseFields fields = config.networkSettings.responseFields;
			// Passing the current value as the default keeps "MESSAGE" when the attribute is
			// absent.
			fields.messageField = text(e, "message", fields.messageField);
			fields.returnCodeField = text(e, "returnCode", fields.returnCodeField);
			fields.serverTimeField = text(e, "serverTime", fields.serverTimeField);
			fields.xfadField = text(e, "xfad", fields.xfadField);

			e = child(root, "session");
			config.session.connected = bool(e, "connected");
			for (Element action : children(e, "action")) {
				SessionAction sessionAction = new SessionAction();
				sessionAction.actionId = text(action, "id", "");
				config.session.actions.add(sessionAction);
			}

			e = child(root, "storeTemplates");
			config.storeTemplates.defaultTemplateId = integer(e, "default");
			// Only the number of storeTemplate elements matters. Each one adds a blank
			// StoreTemplate, and their attributes are not read.
			for (int i = children(e, "storeTemplate").size(); i > 0; i--) {
				config.storeTemplates.templates.add(new StoreTemplate());
			}

			// Likewise, each instanceDescriptor only adds a blank entry.
			for (int i = children(child(root, "licenseFile"), "instanceDescriptor").size(); i > 0; i--) {
				config.licenseFile.instanceDescriptors.add(new InstanceDescriptor());
			}

			e = child(root, "geolocation");
			config.geolocationRequest.timeout = integer(e, "timeout");
			config.geolocationRequest.accuracy = integer(e, "accuracy");
			for (Element region : children(e, "region")) {
				LocationRegion locationRegion = new LocationRegion();
				// A missing coordinate reads as "0"; latitude="51.5" gives 51.5, and a non-number
				// fails the whole parse.
				locationRegion.latitude = Double.parseDouble(text(region, "latitude", "0"));
				locationRegion.longitude = Double.parseDouble(text(region, "longitude", "0"));
				locationRegion.radius = Double.parseDouble(text(region, "radius", "0"));
				locationRegion.label = text(region, "label", "");
				config.geolocationRequest.regions.add(locationRegion);
			}

			readPolicy(child(root, "activation"), config.policy);

			Element applications = child(root, "applications");
			// Walks the direct children in document order so that mixed instance, authentication
			// and urlResponse entries keep their relative order. children() can't do this because
			// it filters by one name.
			for (Node n = applications == null ? null : applications.getFirstChild(); n != null; n = n
					.getNextSibling()) {
				// Skips text, whitespace and comment nodes.
				if (!(n instanceof Element)) {
					continue;
				}
				Element application = (Element) n;
				if ("instance".equals(application.getTagName())) {
					InstanceContext instance = new InstanceContext();
					readInstance(application, instance);
					config.applicationConfig.applications.add(instance);
				} else if ("authentication".equals(application.getTagName())) {
					AuthenticationContext authentication = new AuthenticationContext();
					authentication.name = text(application, "name", "");
					authentication.launchMode = integer(application, "launchMode");
					// The presence flag separates index 0 from no index: cryptoApplication="0"
					// gives true and 0, while no attribute gives false and 0.
					authentication.cryptoApplication = application.hasAttribute("cryptoApplication");
					authentication.cryptoApplicationIndex = integer(application, "cryptoApplication");
					readResponse(application, authentication);
					config.applicationConfig.applications.add(authentication);
				} else if ("urlResponse".equals(application.getTagName())) {
					UrlResponseContext urlResponse = new UrlResponseContext();
					readResponse(application, urlResponse);
					config.applicationConfig.applications.add(urlResponse);
				}
			}
			return config;
		} catch (Exception e) {
			throw new ActivationException("InternalError", "Unable to parse the flow configuration.", e);
		}
	}

	private static void readPolicy(Element e, ActivationPolicy policy) {
		// Bundle flags and messages are read from the activation element itself.
		readBundle(e, policy);
		// Defaults to null rather than empty text, so an absent staticData is distinguishable.
		policy.staticData = text(e, "staticData", null);
		policy.serialActivation = bool(e, "serial");
		policy.userIdentifierRequired = bool(e, "userIdentifierRequired");
		policy.userIdAllowed = bool(e, "userId");
		policy.challengeAllowed = bool(e, "challenge");
		policy.replaceAllowed = bool(e, "replace");
		policy.demandIdRequired = bool(e, "demandId");
		for (Element step : children(e, "step")) {
			ActivationContext context = new ActivationContext();
			context.name = text(step, "name", "");
			context.enabled = bool(step, "enabled");
			readBundle(child(step, "messages"), context.messages);
			readInstance(child(step, "instance"), context.instanceContext);
			Element application = child(step, "cryptoApplication");
			ActivationSession session = context.session;
			// The cryptoApplication element is read as a bundle too, then for its own attributes.
			readBundle(application, session);
			session.index = integer(application, "index");
			session.online = bool(application, "online");
			session.derivationCode = bool(application, "derivationCode");
			// server is null when cryptoApplication is missing, and the null chain below then
			// yields false flags and no request.
			Element server = child(application, "server");
			session.serverSettings.automatic = bool(server, "automatic");
			session.serverSettings.removeUnconfirmed = bool(server, "removeUnconfirmed");
			Element request = child(server, "request");
			if (request != null) {
				// Set only when a request element exists; otherwise the template keeps its
				// default.
				session.serverSettings.request.template = readTemplate(request);
			}
			policy.steps.add(context);
		}
		for (Element option : children(e, "option")) {
			ActivationOption activationOption = new ActivationOption();
			Element target = child(option, "target");
			if (target != null) {
				activationOption.target = readTemplate(target);
			}
			policy.options.add(activationOption);
		}
		// Items are counted only; each adds a blank ActivationItem.
		for (int i = children(e, "item").size(); i > 0; i--) {
			policy.items.add(new ActivationItem());
		}
	}

	private static void readInstance(Element e, InstanceContext instance) {
		readBundle(e, instance);
		instance.name = text(e, "name", "");
		instance.dsAppInstance = bool(e, "dsApp");
	}

	private static void readResponse(Element e, UrlResponseContext context) {
		Element response = child(e, "response");
		if (response != null) {
			// Without a response child, responseMessage keeps its default.
			context.responseConfig.responseMessage = readTemplate(response);
		}
	}

	private static void readBundle(Element e, MessageBundle bundle) {
		for (Element message : children(e, "message")) {
			// The label holds the element's full text content, with nested text included and
			// nothing trimmed.
			bundle.messages.put(text(message, "id", ""), new Label(message.getTextContent()));
		}
		for (Element message : children(e, "error")) {
			bundle.errorMessages.put(text(message, "id", ""), new Label(message.getTextContent()));
		}
		// Attribute names differ from field names: password sets passwordRequired, online sets
		// onlineActivation, and extraData sets settings.enabled.
		bundle.available = bool(e, "available");
		bundle.passwordRequired = bool(e, "password");
		bundle.passwordStrict = bool(e, "passwordStrict");
		bundle.onlineActivation = bool(e, "online");
		bundle.settings.enabled = bool(e, "extraData");
		bundle.fields.mode = integer(e, "mode");
		bundle.fields.identifierRequired = bool(e, "identifier");
		bundle.fields.authorizationCodeRequired = bool(e, "authorizationCode");
		bundle.fields.authorizationCodeStrict = bool(e, "authorizationCodeStrict");
	}

	private static UrlMessage readTemplate(Element e) {
		UrlMessage template = new UrlMessage();
		template.url = text(e, "url", "");
		template.alternateUrl = text(e, "alternateUrl", "");
		template.method = text(e, "method", "GET");
		template.xml = bool(e, "xml");
		String body = e.getTextContent();
		// Empty text maps to null, but whitespace-only text stays as a body. For example, <target
		// url="x"/> gives body null and method "GET".
		template.body = body.length() > 0 ? body : null;
		return template;
	}

	private static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		// Returns the first match; any later elements with the same name are ignored.
		return found.isEmpty() ? null : found.get(0);
	}

	/** Direct child elements with the given name; none for a missing parent. */
	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(((Element) n).getTagName())) {
				found.add((Element) n);
			}
		}
		return found;
	}

	private static String text(Element e, String attribute, String defaultValue) {
		// hasAttribute separates absent from empty: an empty attribute returns "" rather than the
		// default.
		return e != null && e.hasAttribute(attribute) ? e.getAttribute(attribute) : defaultValue;
	}

	private static boolean bool(Element e, String attribute) {
		// Only "true", in any case, gives true; "yes" or "1" give false.
		return Boolean.parseBoolean(text(e, attribute, "false"));
	}

	private static int integer(Element e, String attribute) {
		// Trims, so " 5 " parses as 5; an empty attribute gives "", which throws.
		return Integer.parseInt(text(e, attribute, "0").trim());
	}
}
