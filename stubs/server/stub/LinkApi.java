// Stands in for the portal server's links and single sign-on: GET /api/menu-sp/ (link groups of stubs/data/links.json),
// GET /api/sso-app/temp-token/ (a one-time token per signed-in user) and the browser's jump path that takes it.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LinkApi {
	/** How long a temporary token may wait for its jump. */
	static final long TEMP_TOKEN_MILLIS = 5 * 60 * 1000;

	/** A temporary token: whose it is and until when it holds. */
	static class Temp {
		final JsonObject user; final long until;
		Temp(JsonObject user, long until) { this.user = user; this.until = until; }
	}

	static void register(StubServer s) {
		JsonObject seed = StubServer.seed("links.json");
		Map<String, Temp> temps = new ConcurrentHashMap<>();

		s.on("GET", "/api/menu-sp/", true, c -> {
			JsonObject r = new JsonObject();
			r.add("items", seed.getAsJsonArray("groups"));
			return Reply.ok(r);
		});
		// the app sends the stored password again as X-Password
		s.on("GET", "/api/sso-app/temp-token/", true, c -> {
			if (!c.user.get("password").getAsString().equals(c.header("X-Password")))
				return Reply.fail(403, "パスワードが一致しません。再度ログインしてください。");
			String t = UUID.randomUUID().toString().replace("-", "");
			temps.put(t, new Temp(c.user, System.currentTimeMillis() + TEMP_TOKEN_MILLIS));
			JsonObject r = new JsonObject();
			r.addProperty("temp_token", t);
			return Reply.ok(r);
		});
		// opened in the browser, without the login header: the token is used up here
		s.on("GET", "/api/sso-link/app-jump/([^/]+)", false, c -> {
			JsonObject link = null;
			for (JsonElement e : seed.getAsJsonArray("sso"))
				if (e.getAsJsonObject().get("id").getAsString().equals(c.match.group(1))) link = e.getAsJsonObject();
			if (link == null) return Reply.status(404, "リンクが見つかりません。");
			String t = c.query("temp_token");
			Temp temp = t == null ? null : temps.remove(t);
			if (temp == null || temp.until < System.currentTimeMillis())
				return Reply.status(403, "シングルサインオンのトークンが無効か、有効期限が切れています。");
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + link.get("title").getAsString() + "</title></head><body>"
					+ "<p>" + temp.user.get("name").getAsString() + " さんとして「" + link.get("title").getAsString() + "」にサインインしました。</p>"
					+ "<p><a href=\"" + link.get("target").getAsString() + "\">" + link.get("target").getAsString() + "</a></p></body></html>";
			return Reply.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		});
	}
}
