// Stands in for the portal server's login API: POST /api/auth/app-login and GET /api/auth/logout,
// checked against the seed users of stubs/data/users.json; login keeps the push token and instance id it is sent.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class AuthApi {
	static void register(StubServer s) {
		JsonObject seed = StubServer.seed("users.json");
		s.on("POST", "/api/auth/app-login", false, c -> {
			String id = c.form("user_id"), pass = c.form("password");
			if (id == null || id.isEmpty() || pass == null || pass.isEmpty())
				return Reply.fail(400, "ユーザーIDとパスワードを入力してください。");
			JsonObject u = find(seed, id);
			if (u == null || !u.get("password").getAsString().equals(pass))
				return Reply.fail(401, "ユーザーIDまたはパスワードが正しくありません。");
			// the device's push token and instance id, as sent
			u.addProperty("push_token", c.form("token"));
			u.addProperty("instance_id", c.form("instance_id"));
			JsonObject user = new JsonObject();
			for (String k : new String[]{"uuid", "name", "email", "personal_id", "groups"}) user.add(k, u.get(k));
			JsonObject result = new JsonObject(), body = new JsonObject();
			result.addProperty("message", "ログインしました。");
			result.addProperty("login_token", c.server.newToken(u));
			body.addProperty("is_successful", true);
			body.addProperty("code", 200);
			body.add("result", result);
			body.add("user", user);
			return Reply.json(body);
		});
		s.on("GET", "/api/auth/logout", true, c -> {
			c.server.endToken(c.header("X-Login-Token"));
			JsonObject r = new JsonObject();
			r.addProperty("message", "ログアウトしました。");
			return Reply.ok(r);
		});
	}

	/** The seed user with this login ID, or null. */
	public static JsonObject find(JsonObject seed, String userId) {
		for (JsonElement e : seed.getAsJsonArray("users"))
			if (e.getAsJsonObject().get("user_id").getAsString().equals(userId)) return e.getAsJsonObject();
		return null;
	}
}
