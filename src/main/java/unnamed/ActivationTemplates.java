package unnamed;

/**
 * Fills a request template from a code and one named value: the code goes to %_OTP_%, the value to
 * the placeholder the option names (%_option_%).
 */
public final class ActivationTemplates {

	public static void fill(UrlMessage template, String code, String value, String option, boolean force) {
		android.support.v4.app.AppHelpers.replaceToken(template, "%_OTP_%", code == null ? "" : code);
		// Without force a missing value leaves the option's placeholder as it is; forced, it is blanked.
		if (option != null && (value != null || force)) {
			android.support.v4.app.AppHelpers.replaceToken(template, "%_" + option + "_%", value == null ? "" : value);
		}
	}
}
