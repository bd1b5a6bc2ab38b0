package unnamed;

/**
 * The activity's wait-dialog and timeout entries.
 */
public interface DigipassCallbacks {
	void onTimeout();

	void showMessage(DialogModel dialog);

	void dismissProgressDialog();
}
