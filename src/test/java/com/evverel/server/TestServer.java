package com.evverel.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend replacement of the tests: started once for the JVM on a free port of 127.0.0.1,
 * with the app pointed at it (evverel.url). Lives outside Robolectric's sandbox (see
 * EvverelTestRunner), so every test reaches the same server. Tests also act through its HTTP
 * API as other users.
 */
public class TestServer {
	private static EvverelServer server;
	private static int port;

	public static synchronized void ensureStarted() {
		if (server == null) {
			// port is still 0 before the first start and keeps the last port after a stop, so a
			// restart asks for that port again and evverel.url stays right.
			server = EvverelServer.start(port);
			port = server.getPort();
			System.setProperty("evverel.url", "http://127.0.0.1:" + port + "/");
		}
	}

	/** Stops the server; ensureStarted brings it back on the same port. */
	public static synchronized void stop() {
		// Call only after ensureStarted, because server is null otherwise; two stops in a row also
		// fail.
		server.stop();
		server = null;
	}

	/** Calls the API as the app does: section, path tokens, session, form fields (name, value, ...). */
	public static String call(String section, String tokens, String session, String... form) throws Exception {
		// Empty tokens give /api/?s=...; tokens "a/b" give /api/a/b/?s=.... Section and session
		// are not URL-encoded.
		String url = "http://127.0.0.1:" + port + "/api/" + (tokens.length() > 0 ? tokens + "/" : "") + "?s=" + section
				+ (session != null ? "&session_id=" + session : "");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			// form holds name, value pairs, so an odd count runs past its end. Only the values are
			// URL-encoded.
			for (int i = 0; i < form.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			// Writing a body makes HttpURLConnection send a POST; a call without form fields is a
			// GET.
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		// For replies of 400 and above getInputStream throws, so the error stream is read and the
		// caller gets the error body as text.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; ) bytes.write(b);
		return bytes.toString("UTF-8");
	}

	/** The invites the user of a session has sent, as the server keeps them. */
	public static java.util.List<String> invites(String session) {
		return server.invites(session);
	}

	/** The Facebook token the user of a session connected with, as the server keeps it. */
	public static String facebookToken(String session) {
		return server.facebookToken(session);
	}

	/** The ids of the users who flagged a shareable, as the server keeps them. */
	public static java.util.List<String> flags(String id) {
		return server.flags(id);
	}

	/** Signs up another user over HTTP and returns its session id. */
	public static String signUp(String email, String name) throws Exception {
		String reply = call("create_email", "", null, "email", email, "password", "secret", "name", name);
		// The id may be quoted or bare: "session_id":42} gives 42.
		Matcher m = Pattern.compile("\"session_id\":\"?([^\",}]+)").matcher(reply);
		if (!m.find()) throw new AssertionError(reply);
		return m.group(1);
	}
}
