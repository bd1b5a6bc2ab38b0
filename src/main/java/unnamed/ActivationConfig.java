package unnamed;

/**
 * Server settings of an online crypto application, with the request template sent to the server.
 */
public class ActivationConfig {

	boolean automatic;

	boolean removeUnconfirmed;

	final Request request = new Request();

	public boolean isAutomatic() {
		return this.automatic;
	}

	public boolean isRemoveUnconfirmed() {
		return this.removeUnconfirmed;
	}

	public Request getRequest() {
		return this.request;
	}

	public static class Request {

		UrlMessage template = new UrlMessage();

		/** A fresh copy of the request template, for the caller to fill. */
		public UrlMessage getParameters() {
			return new UrlMessage(this.template);
		}
	}
}
