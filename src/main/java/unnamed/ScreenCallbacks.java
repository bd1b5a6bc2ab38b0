package unnamed;

/**
 * Sets the activity's current state id.
 */
public interface ScreenCallbacks {
	void setState(int state);
}
