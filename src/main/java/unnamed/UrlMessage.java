package unnamed;

/**
 * A URL template (request, response, link or callback prefix): URL, alternate URL, HTTP method, body
 * and whether the body is XML. Callers fill its %_Name_% placeholders in place, so the configuration
 * hands out a fresh copy each time.
 */
public class UrlMessage {

	String url;

	String alternateUrl;

	String method;

	String body;

	boolean xml;

	public UrlMessage() {
	}

	public UrlMessage(UrlMessage template) {
		this.url = template.url;
		this.alternateUrl = template.alternateUrl;
		this.method = template.method;
		this.body = template.body;
		this.xml = template.xml;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAlternateUrl() {
		return this.alternateUrl;
	}

	public void setAlternateUrl(String alternateUrl) {
		this.alternateUrl = alternateUrl;
	}

	public String getMethod() {
		return this.method;
	}

	/** Null when the template has no body. */
	public String getBody() {
		return this.body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isXml() {
		return this.xml;
	}
}
