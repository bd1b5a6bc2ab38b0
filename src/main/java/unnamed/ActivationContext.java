package unnamed;

/**
 * One activation step of the policy: its messages and input flags, the instance it creates and the
 * crypto application (session) it activates.
 */
public class ActivationContext {

	String name;

	boolean enabled;

	final MessageBundle messages = new MessageBundle();

	final InstanceContext instanceContext = new InstanceContext();

	final ActivationSession session = new ActivationSession();

	public String getName() {
		return this.name;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public MessageBundle getMessages() {
		return this.messages;
	}

	public InstanceContext getInstanceContext() {
		return this.instanceContext;
	}

	public ActivationSession getSession() {
		return this.session;
	}
}
