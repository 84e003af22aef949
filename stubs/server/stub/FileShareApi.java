// Stands in for the portal server's educators' file-share API (/api/shared-setting/*, /api/shared-item/*,
// /api/shared-file/*, /api/admin/shared-folder/create): members, terms and the folder tree of stubs/data/fileshare.json.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FileShareApi {
	static final int PAGE = 20;
	static final String[] TIMES = {"created_at", "updated_at", "publish_start_at", "publish_end_at"};

	static void register(StubServer s) {
		JsonObject seed = StubServer.seed("fileshare.json");
		JsonObject users = StubServer.seed("users.json");
		String terms = seed.get("agreement_text").getAsString();
		for (JsonElement e : seed.getAsJsonArray("files")) {
			JsonObject f = e.getAsJsonObject();
			s.addFile(str(f, "uuid"), str(f, "file_name"), null, str(f, "text").getBytes(StandardCharsets.UTF_8));
		}
		// user_id -> member entry (its "agreed" flag changes); owners' names come from users.json or the entry
		Map<String, JsonObject> members = new HashMap<>();
		for (JsonElement e : seed.getAsJsonArray("members")) {
			JsonObject m = e.getAsJsonObject().deepCopy();
			JsonObject u = AuthApi.find(users, str(m, "user_id"));
			if (u != null) m.addProperty("name", str(u, "name"));
			members.put(str(m, "user_id"), m);
		}
		// the tree: every folder and file, with "parent" ("" = root), "owner", "updater" and "file" (store uuid)
		List<JsonObject> items = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray("items")) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			for (String k : TIMES) if (o.has(k)) o.addProperty(k, StubServer.seconds(str(o, k)));
			if (!o.has("updated_at")) o.addProperty("updated_at", o.get("created_at").getAsLong());
			items.add(o);
		}

		s.on("GET", "/api/shared-setting/check-agreement", true, c -> {
			JsonObject m = members.get(id(c));
			if (m == null) return notMember();
			JsonObject r = new JsonObject();
			r.addProperty("is_agree", m.get("agreed").getAsBoolean());
			return Reply.ok(r);
		});
		s.on("GET", "/api/shared-setting/view", true, c -> {
			JsonObject m = members.get(id(c));
			if (m == null) return notMember();
			JsonObject r = new JsonObject();
			r.addProperty("is_show_agreement", !m.get("agreed").getAsBoolean());
			r.addProperty("agreement_text", terms);
			return Reply.ok(r);
		});
		s.on("PUT", "/api/shared-setting/agree", true, c -> {
			JsonObject m = members.get(id(c));
			if (m == null) return notMember();
			boolean agree = c.json().get("agree").getAsBoolean();
			m.addProperty("agreed", agree);
			JsonObject r = new JsonObject();
			r.addProperty("message", agree ? "利用規約に同意しました。" : "利用規約への同意を取り消しました。");
			return Reply.ok(r);
		});

		// the app sends the page as the first segment and the folder (empty at the root) as the second
		s.on("GET", "/api/shared-item/(\\d+)/([^/]*)", true, c -> {
			Reply denied = denied(members, c);
			if (denied != null) return denied;
			String folder = c.match.group(2);
			if (!folder.isEmpty() && find(items, c, folder, false) == null) return Reply.fail(404, "フォルダが見つかりません。");
			String keyword = c.query("keyword") == null ? "" : c.query("keyword").toLowerCase();
			List<JsonObject> hits = new ArrayList<>();
			for (JsonObject o : items)
				if (str(o, "parent").equals(folder) && seen(o, c) && (keyword.isEmpty()
						|| str(o, "name").toLowerCase().contains(keyword) || text(o, "description").toLowerCase().contains(keyword)))
					hits.add(o);
			// folders first, then by name
			hits.sort(Comparator.comparing((JsonObject o) -> o.get("is_file").getAsBoolean()).thenComparing(o -> str(o, "name")));
			int page = Integer.parseInt(c.match.group(1));
			JsonArray list = new JsonArray();
			for (int k = (page - 1) * PAGE; k >= 0 && k < Math.min(hits.size(), page * PAGE); k++)
				list.add(json(hits.get(k), items, members, c));
			JsonObject r = new JsonObject();
			r.add("items", list);
			return Reply.ok(r);
		});
		s.on("GET", "/api/shared-file/view/([^/]+)", true, c -> {
			Reply denied = denied(members, c);
			if (denied != null) return denied;
			JsonObject o = find(items, c, c.match.group(1), true);
			StubServer.StoredFile f = o == null ? null : c.server.file(str(o, "file"));
			return f == null ? Reply.fail(404, "ファイルが見つかりません。") : Reply.bytes(f.contentType, f.data);
		});
		// second step of an upload: the stored file (PUT /api/file/create) becomes an item of the folder
		s.on("PUT", "/api/shared-file/create", true, c -> {
			Reply denied = denied(members, c);
			if (denied != null) return denied;
			if (!folderExists(items, c)) return Reply.fail(404, "フォルダが見つかりません。");
			if (c.server.file(c.form("file_uuid")) == null) return Reply.fail(404, "アップロードされたファイルが見つかりません。");
			JsonObject o = newItem(c, true);
			o.addProperty("file", c.form("file_uuid"));
			items.add(o);
			return created("ファイルを共有しました。", o);
		});
		s.on("PUT", "/api/admin/shared-folder/create", true, c -> {
			Reply denied = denied(members, c);
			if (denied != null) return denied;
			if (!folderExists(items, c)) return Reply.fail(404, "フォルダが見つかりません。");
			if (c.form("name") == null || c.form("name").isEmpty()) return Reply.fail(400, "フォルダ名を入力してください。");
			JsonObject o = newItem(c, false);
			items.add(o);
			return created("フォルダを作成しました。", o);
		});
		s.on("POST", "/api/shared-file/update/([^/]+)", true, c -> {
			Reply denied = denied(members, c);
			if (denied != null) return denied;
			JsonObject o = find(items, c, c.match.group(1), true);
			if (o == null) return Reply.fail(404, "ファイルが見つかりません。");
			if (!folderExists(items, c)) return Reply.fail(404, "フォルダが見つかりません。");
			set(o, c);
			o.addProperty("updater", id(c));
			o.addProperty("updated_at", System.currentTimeMillis() / 1000);
			JsonObject r = new JsonObject();
			r.addProperty("message", "ファイルを更新しました。");
			return Reply.ok(r);
		});
		s.on("DELETE", "/api/shared-file/delete/([^/]+)", true, c -> {
			Reply denied = denied(members, c);
			if (denied != null) return denied;
			JsonObject o = find(items, c, c.match.group(1), true);
			if (o == null) return Reply.fail(404, "ファイルが見つかりません。");
			items.remove(o);
			JsonObject r = new JsonObject();
			r.addProperty("message", "ファイルを削除しました。");
			return Reply.ok(r);
		});
	}

	/** The answer's form of a folder or file. */
	static JsonObject json(JsonObject o, List<JsonObject> items, Map<String, JsonObject> members, Call c) {
		boolean isFile = o.get("is_file").getAsBoolean();
		StubServer.StoredFile f = isFile ? c.server.file(str(o, "file")) : null;
		JsonObject r = new JsonObject();
		r.addProperty("uuid", str(o, "uuid"));
		r.addProperty("name", str(o, "name"));
		r.addProperty("is_file", isFile);
		String name = str(o, "name");
		r.add("mimetype", f == null ? JsonNull.INSTANCE : new JsonPrimitive(f.contentType));
		r.add("extension", !isFile || name.lastIndexOf('.') < 0 ? JsonNull.INSTANCE
				: new JsonPrimitive(name.substring(name.lastIndexOf('.') + 1)));
		r.addProperty("jurisdiction", nameOf(members, str(o, "owner")));
		r.add("description", o.has("description") && !o.get("description").isJsonNull() ? o.get("description") : JsonNull.INSTANCE);
		for (String k : TIMES) r.addProperty(k, o.get(k).getAsLong());
		r.add("created_by", person(members, str(o, "owner")));
		r.add("updated_by", o.has("updater") ? person(members, str(o, "updater")) : JsonNull.INSTANCE);
		r.addProperty("size", size(o, items, c));
		return r;
	}

	/** Bytes of a file, or of everything inside a folder. */
	static long size(JsonObject o, List<JsonObject> items, Call c) {
		if (o.get("is_file").getAsBoolean()) {
			StubServer.StoredFile f = c.server.file(str(o, "file"));
			return f == null ? 0 : f.data.length;
		}
		long n = 0;
		for (JsonObject child : items) if (str(child, "parent").equals(str(o, "uuid"))) n += size(child, items, c);
		return n;
	}

	static JsonObject newItem(Call c, boolean isFile) {
		JsonObject o = new JsonObject();
		long now = System.currentTimeMillis() / 1000;
		o.addProperty("uuid", UUID.randomUUID().toString());
		o.addProperty("is_file", isFile);
		o.addProperty("owner", id(c));
		o.addProperty("created_at", now);
		o.addProperty("updated_at", now);
		set(o, c);
		return o;
	}

	/** The form's fields shared by create and update. */
	static void set(JsonObject o, Call c) {
		o.addProperty("parent", c.form("parent_folder_uuid"));
		o.addProperty("name", c.form("name"));
		o.addProperty("description", c.form("description"));
		o.addProperty("publish_start_at", Long.parseLong(c.form("publish_start_at")));
		o.addProperty("publish_end_at", Long.parseLong(c.form("publish_end_at")));
	}

	static Reply created(String message, JsonObject o) {
		JsonObject r = new JsonObject();
		r.addProperty("message", message);
		r.addProperty("uuid", str(o, "uuid"));
		return Reply.ok(r);
	}

	/** Members only, and only once they have agreed to the terms. */
	static Reply denied(Map<String, JsonObject> members, Call c) {
		JsonObject m = members.get(id(c));
		if (m == null) return notMember();
		return m.get("agreed").getAsBoolean() ? null : Reply.fail(403, "利用規約に同意してください。");
	}

	static Reply notMember() { return Reply.fail(403, "ファイル共有を利用する権限がありません。"); }

	/** An item is listed while it is published, and always to its owner. */
	static boolean seen(JsonObject o, Call c) {
		long now = System.currentTimeMillis() / 1000;
		return str(o, "owner").equals(id(c))
				|| (o.get("publish_start_at").getAsLong() <= now && now <= o.get("publish_end_at").getAsLong());
	}

	static JsonObject find(List<JsonObject> items, Call c, String uuid, boolean isFile) {
		for (JsonObject o : items)
			if (str(o, "uuid").equals(uuid) && o.get("is_file").getAsBoolean() == isFile && seen(o, c)) return o;
		return null;
	}

	static boolean folderExists(List<JsonObject> items, Call c) {
		String parent = c.form("parent_folder_uuid");
		return parent != null && (parent.isEmpty() || find(items, c, parent, false) != null);
	}

	static JsonElement person(Map<String, JsonObject> members, String userId) {
		JsonObject p = new JsonObject();
		p.addProperty("name", nameOf(members, userId));
		return p;
	}

	static String nameOf(Map<String, JsonObject> members, String userId) {
		JsonObject m = members.get(userId);
		return m != null && m.has("name") ? str(m, "name") : userId;
	}

	static String id(Call c) { return c.user.get("user_id").getAsString(); }

	static String str(JsonObject o, String k) { return o.get(k).getAsString(); }

	static String text(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

	/** "yyyy-MM-dd HH:mm" in Tokyo time -> epoch seconds. */
}
