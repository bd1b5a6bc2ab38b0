package unnamed;

/**
 * The crypto application an activation step uses, with its messages and, when it is activated
 * online, the server settings.
 */
public class ActivationSession extends MessageBundle {

	int index;

	boolean online;

	boolean derivationCode;

	final ActivationConfig serverSettings = new ActivationConfig();

	public int getIndex() {
		return this.index;
	}

	public boolean isOnline() {
		return this.online;
	}

	public boolean usesDerivationCode() {
		return this.derivationCode;
	}

	public ActivationConfig getServerSettings() {
		return this.serverSettings;
	}
}
