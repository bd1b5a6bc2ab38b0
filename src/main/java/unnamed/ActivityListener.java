package unnamed;

/**
 * What the flows see of the activity (DigipassActivity): show a screen or an error, read the
 * state id and the inputs, leave the application.
 */
public interface ActivityListener extends DigipassCallbacks, ScreenCallbacks {
	void launchView(ScreenModel screen);

	int getState();

	String getInputValue(int id);

	void exitApplication();

	void showError(ErrorModel error);
}
