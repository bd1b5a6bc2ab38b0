package unnamed;

/**
 * A transaction action a notification session may carry.
 */
public class SessionAction {

	String actionId;

	public String getActionId() {
		return this.actionId;
	}
}
