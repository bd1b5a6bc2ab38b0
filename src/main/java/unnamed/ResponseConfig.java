package unnamed;

/**
 * The response template of an application; without one the response is disabled.
 */
public class ResponseConfig {

	UrlMessage responseMessage;

	public boolean isResponseDisabled() {
		return this.responseMessage == null;
	}

	/** A fresh copy of the template, or null when the response is disabled. */
	public UrlMessage getResponseMessage() {
		return this.responseMessage == null ? null : new UrlMessage(this.responseMessage);
	}
}
