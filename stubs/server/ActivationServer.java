/*
 * Stand-in for the bank's activation server, for tests and tries: a small HTTP server on 127.0.0.1
 * (port chosen by the caller; 0 lets the system pick one). Each request gets the next answer it was
 * given, written in the "name=value;" form or the XML form that AbstractNetworkManager reads, or a
 * bare HTTP status; every request is recorded (method, path, query, body).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public final class ActivationServer {

	/** One request as the server received it. */
	public static final class Received {
		public final String method;
		public final String path;
		public final String query;
		public final String body;

		Received(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	private final Deque<Object[]> answers = new ArrayDeque<Object[]>();
	private final HttpServer server;

	public ActivationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Base URL of this server, e.g. "http://127.0.0.1:40123". */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Queues an answer in the text form: name1=value1;name2=value2; */
	public synchronized void answer(String... namesAndValues) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			text.append(namesAndValues[i]).append('=').append(namesAndValues[i + 1]).append(';');
		}
		answers.add(new Object[] { 200, text.toString() });
	}

	/** Queues an answer in the XML form: one element per field under <response>. */
	public synchronized void answerXml(String... namesAndValues) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			xml.append('<').append(namesAndValues[i]).append('>').append(escape(namesAndValues[i + 1]))
					.append("</").append(namesAndValues[i]).append('>');
		}
		answers.add(new Object[] { 200, xml.append("</response>").toString() });
	}

	/** Queues a bare HTTP status (e.g. 500) with an empty body. */
	public synchronized void answerStatus(int status) {
		answers.add(new Object[] { status, "" });
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), body));
		Object[] answer;
		synchronized (this) {
			answer = answers.poll();
		}
		if (answer == null) {
			// Nothing was given to answer with.
			answer = new Object[] { 503, "" };
		}
		byte[] data = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders((Integer) answer[0], data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
