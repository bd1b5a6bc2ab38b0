package unnamed;

import java.io.InputStream;

/** An HTTP answer: its status code and the stream of its body. */
public final class ServerResponse {
	private final int statusCode;
	private final InputStream inputStream;

	public ServerResponse(int statusCode, InputStream inputStream) {
		this.statusCode = statusCode;
		this.inputStream = inputStream;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final InputStream getInputStream() {
		return inputStream;
	}
}
