// Part of the stand-in portal/bus server (see StubServer): one request as the routes see it.
package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class Call {
	public final String method, path;
	public Matcher match;
	public final byte[] body;
	public final JsonObject user;
	public final StubServer server;
	private final HttpExchange ex;
	private final Map<String, String> query, form;

	Call(StubServer server, HttpExchange ex) throws IOException {
		this.server = server;
		this.ex = ex;
		method = ex.getRequestMethod();
		path = ex.getRequestURI().getPath();
		// The body stream is read once here; form parsing and json() both work from these bytes.
		try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
		user = server.userOf(header("X-Login-Token"));
		query = parse(ex.getRequestURI().getRawQuery());
		String type = header("Content-Type");
		// Any other content type, such as the JSON PUTs, leaves form empty, so form() answers
		// null.
		form = type != null && type.startsWith("application/x-www-form-urlencoded")
				? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
	}

	public String query(String name) { return query.get(name); }

	public String form(String name) { return form.get(name); }

	public String header(String name) { return ex.getRequestHeaders().getFirst(name); }

	/** The body as JSON (for the app's JSON PUT requests). */
	public JsonObject json() { return com.google.gson.JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(); }

	/** a=1&b=2& (the app leaves a trailing '&'). */
	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null) return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			// For example "a=1&b" gives a → "1" and b → "".
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			// URLDecoder turns '+' into a space, and a repeated key keeps its last value.
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}
}
