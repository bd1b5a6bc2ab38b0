package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The activation part of the configuration: its steps, settings-menu options and items, the rules
 * the activation flows follow, and its own messages (such as the geolocation wait text).
 */
public class ActivationPolicy extends MessageBundle {

	final List steps = new ArrayList();

	final List options = new ArrayList();

	final List items = new ArrayList();

	String staticData;

	boolean serialActivation;

	boolean userIdentifierRequired;

	boolean userIdAllowed;

	boolean challengeAllowed;

	boolean replaceAllowed;

	boolean demandIdRequired;

	/** ActivationContext entries in document order. */
	public List getSteps() {
		return this.steps;
	}

	/** ActivationOption entries. */
	public List getOptions() {
		return this.options;
	}

	/** ActivationItem entries. */
	public List getItems() {
		return this.items;
	}

	/** The static vector, hex. */
	public String getStaticData() {
		return this.staticData;
	}

	public boolean isSerialActivation() {
		return this.serialActivation;
	}

	public boolean isUserIdentifierRequired() {
		return this.userIdentifierRequired;
	}

	public boolean allowsUserId() {
		return this.userIdAllowed;
	}

	public boolean allowsChallenge() {
		return this.challengeAllowed;
	}

	public boolean allowsReplace() {
		return this.replaceAllowed;
	}

	public boolean isDemandIdRequired() {
		return this.demandIdRequired;
	}
}
