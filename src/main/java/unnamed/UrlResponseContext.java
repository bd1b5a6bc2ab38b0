package unnamed;

/**
 * An entry of the applications list that answers through a URL.
 */
public class UrlResponseContext {

	final ResponseConfig responseConfig = new ResponseConfig();

	public ResponseConfig getResponseConfig() {
		return this.responseConfig;
	}
}
