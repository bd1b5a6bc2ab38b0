package unnamed;

/**
 * An instance (application) a step creates or the applications list offers, with its messages.
 */
public class InstanceContext extends MessageBundle {

	String name;

	boolean dsAppInstance;

	public String getName() {
		return this.name;
	}

	public boolean isDsAppInstance() {
		return this.dsAppInstance;
	}
}
