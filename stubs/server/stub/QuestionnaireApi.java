// Stands in for the portal server's questionnaire API (/api/questionnaire-category, /api/questionnaire/...),
// answering from stubs/data/questionnaire.json and the answers each user sends.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuestionnaireApi {
	static final int PAGE = 20;
	static final String[] TIMES = {"publish_start_at", "publish_end_at", "perform_start_at", "perform_end_at",
			"publish_result_start_at", "publish_result_end_at"};

	static void register(StubServer s) {
		JsonObject seed = StubServer.seed("questionnaire.json");
		for (JsonElement e : seed.getAsJsonArray("files")) {
			JsonObject f = e.getAsJsonObject();
			s.addFile(str(f, "uuid"), str(f, "file_name"), null, str(f, "text").getBytes(StandardCharsets.UTF_8));
		}
		JsonArray all = seed.getAsJsonArray("questionnaires");
		// user_id -> questionnaire uuid -> the answers last sent (as the app sends them)
		Map<String, Map<String, Map<String, JsonObject>>> answers = new HashMap<>();
		for (JsonElement e : all) {
			JsonObject q = e.getAsJsonObject();
			if (!q.has("answers_by_user")) continue;
			for (Map.Entry<String, JsonElement> u : q.getAsJsonObject("answers_by_user").entrySet()) {
				Map<String, JsonObject> byItem = new LinkedHashMap<>();
				for (JsonElement a : u.getValue().getAsJsonArray())
					byItem.put(str(a.getAsJsonObject(), "question_item_uuid"), a.getAsJsonObject());
				answers.computeIfAbsent(u.getKey(), k -> new HashMap<>()).put(str(q, "uuid"), byItem);
			}
		}

		s.on("GET", "/api/questionnaire-category", true, c -> {
			JsonObject r = new JsonObject();
			r.add("items", seed.get("categories"));
			return Reply.ok(r);
		});

		// the list: published ones, newest first, 20 a page, optionally of one category
		s.on("GET", "/api/questionnaire/(\\d+)", true, c -> {
			int page = Integer.parseInt(c.match.group(1));
			if (page < 1) return Reply.fail(400, "ページ番号が正しくありません。");
			String cat = c.query("category_uuid");
			List<JsonObject> rows = new ArrayList<>();
			for (JsonElement e : all) {
				JsonObject q = e.getAsJsonObject();
				if (published(q) && (cat == null || cat.isEmpty() || cat.equals(str(q, "category_uuid")))) rows.add(q);
			}
			rows.sort((a, b) -> Long.compare(time(b, "publish_start_at"), time(a, "publish_start_at")));
			Map<String, Map<String, JsonObject>> mine = answers.getOrDefault(str(c.user, "user_id"), new HashMap<>());
			JsonArray items = new JsonArray();
			for (int i = (page - 1) * PAGE; i < Math.min(rows.size(), page * PAGE); i++)
				items.add(row(seed, rows.get(i), mine.containsKey(str(rows.get(i), "uuid"))));
			JsonObject r = new JsonObject();
			r.add("items", items);
			return Reply.ok(r);
		});

		// one questionnaire with its questions and this user's earlier answers
		s.on("GET", "/api/questionnaire/view/([^/]+)", true, c -> {
			JsonObject q = find(all, c.match.group(1));
			if (q == null || !published(q)) return Reply.fail(404, "アンケートが見つかりません。");
			Map<String, JsonObject> mine = answers.getOrDefault(str(c.user, "user_id"), new HashMap<>()).get(str(q, "uuid"));
			JsonObject r = row(seed, q, mine != null);
			r.add("content", q.get("content"));
			JsonArray items = new JsonArray();
			JsonArray seedItems = q.getAsJsonArray("items");
			for (int i = 0; i < seedItems.size(); i++) {
				JsonObject item = seedItems.get(i).getAsJsonObject().deepCopy();
				item.addProperty("order", i + 1);
				item.add("file", fileOf(c.server, item.get("file")));
				JsonArray was = new JsonArray();
				if (mine != null && mine.containsKey(str(item, "uuid"))) was.add(shown(c.server, mine.get(str(item, "uuid"))));
				item.add("answers", was);
				items.add(item);
			}
			r.add("items", items);
			return Reply.ok(r);
		});

		// the answers: checked against the questions, then kept for this user
		s.on("PUT", "/api/questionnaire/answer/([^/]+)", true, c -> {
			JsonObject q = find(all, c.match.group(1));
			if (q == null || !published(q)) return Reply.fail(404, "アンケートが見つかりません。");
			long now = System.currentTimeMillis() / 1000;
			if (now <= time(q, "perform_start_at") || now >= time(q, "perform_end_at"))
				return Reply.fail(403, "現在はこのアンケートの実施期間外です。");
			Map<String, Map<String, JsonObject>> mine = answers.computeIfAbsent(str(c.user, "user_id"), k -> new HashMap<>());
			if (q.get("can_be_answered_only_once").getAsBoolean() && mine.containsKey(str(q, "uuid")))
				return Reply.fail(409, "このアンケートは一度のみ回答可能です。");
			JsonArray sent = c.json().getAsJsonArray("answers");
			if (sent == null) return Reply.fail(400, "回答がありません。");
			Map<String, JsonObject> byItem = new LinkedHashMap<>();
			for (JsonElement e : sent) {
				JsonObject a = e.getAsJsonObject();
				JsonObject item = item(q, str(a, "question_item_uuid"));
				if (item == null) return Reply.fail(422, "このアンケートにない設問への回答です。");
				String error = check(c.server, item, a);
				if (error != null) return Reply.fail(422, "Q" + order(q, item) + "：" + error);
				if (given(a)) byItem.put(str(item, "uuid"), a);
			}
			for (JsonElement e : q.getAsJsonArray("items")) {
				JsonObject item = e.getAsJsonObject();
				if (item.get("is_required").getAsBoolean() && branchMet(item, byItem) && !byItem.containsKey(str(item, "uuid")))
					return Reply.fail(422, "Q" + order(q, item) + "は回答必須です。");
			}
			mine.put(str(q, "uuid"), byItem);
			JsonObject r = new JsonObject();
			r.add("after_message", q.get("after_message"));
			return Reply.ok(r);
		});
	}

	/** A list row: every key the list and the detail screen read. */
	static JsonObject row(JsonObject seed, JsonObject q, boolean answered) {
		JsonObject r = new JsonObject();
		r.add("uuid", q.get("uuid"));
		r.add("name", q.get("name"));
		for (JsonElement e : seed.getAsJsonArray("categories"))
			if (str(e.getAsJsonObject(), "uuid").equals(str(q, "category_uuid"))) r.add("category", e);
		r.addProperty("is_answered", answered);
		for (String k : TIMES) if (q.has(k)) r.addProperty(k, time(q, k));
		for (String k : new String[]{"is_public_result", "can_be_answered_only_once", "is_anonymous"})
			r.addProperty(k, q.has(k) && q.get(k).getAsBoolean());
		r.add("publish_from", q.has("publish_from") ? q.get("publish_from") : JsonNull.INSTANCE);
		return r;
	}

	/** A stored answer as the view shows it again: choices under answer_choice, text under content, file as object. */
	static JsonObject shown(StubServer s, JsonObject a) {
		JsonObject r = new JsonObject();
		r.add("answer_choice", a.has("answer_choices") ? a.get("answer_choices") : new JsonArray());
		r.add("content", a.has("content") ? a.get("content") : JsonNull.INSTANCE);
		r.add("file", fileOf(s, a.get("file")));
		return r;
	}

	/** Why an answer does not fit its question, or null. */
	static String check(StubServer s, JsonObject item, JsonObject a) {
		int type = item.get("type").getAsInt();
		if (type == 1 || type == 2) {
			JsonArray picked = a.has("answer_choices") ? a.getAsJsonArray("answer_choices") : new JsonArray();
			if (type == 1 && picked.size() != 1) return "選択肢を一つ選んでください。";
			for (JsonElement p : picked) {
				boolean known = false;
				for (JsonElement cand : item.getAsJsonArray("answer_candidates"))
					known |= str(cand.getAsJsonObject(), "uuid").equals(str(p.getAsJsonObject(), "question_answer_candidate_uuid"));
				if (!known) return "選択肢が正しくありません。";
			}
		} else if (type == 3) {
			if (!a.has("content") || !a.get("content").isJsonPrimitive()) return "回答を入力してください。";
		} else if (type == 4) {
			String f = a.has("file") && !a.get("file").isJsonNull() ? a.get("file").getAsString() : "";
			if (!f.isEmpty() && s.file(f) == null) return "添付ファイルが見つかりません。";
		}
		return null;
	}

	/** Whether an answer holds something: a choice, text or a file. */
	static boolean given(JsonObject a) {
		if (a.has("answer_choices")) return a.getAsJsonArray("answer_choices").size() > 0;
		if (a.has("content")) return !a.get("content").getAsString().isEmpty();
		return a.has("file") && !a.get("file").isJsonNull() && !a.get("file").getAsString().isEmpty();
	}

	/** Whether every branch condition of a question is met by the answers (the parents' picked choices). */
	static boolean branchMet(JsonObject item, Map<String, JsonObject> byItem) {
		for (JsonElement e : item.getAsJsonArray("item_branch_choice")) {
			JsonObject cond = e.getAsJsonObject();
			JsonObject parent = byItem.get(str(cond, "parent_question_item_uuid"));
			boolean met = false;
			if (parent != null && parent.has("answer_choices"))
				for (JsonElement p : parent.getAsJsonArray("answer_choices"))
					met |= str(p.getAsJsonObject(), "question_answer_candidate_uuid").equals(str(cond, "question_answer_candidate_uuid"));
			if (!met) return false;
		}
		return true;
	}

	static JsonElement fileOf(StubServer s, JsonElement uuid) {
		StubServer.StoredFile f = uuid == null || uuid.isJsonNull() ? null : s.file(uuid.getAsString());
		if (f == null) return JsonNull.INSTANCE;
		JsonObject r = new JsonObject();
		r.addProperty("uuid", f.uuid);
		r.addProperty("file_name", f.name);
		return r;
	}

	static boolean published(JsonObject q) {
		long now = System.currentTimeMillis() / 1000;
		return time(q, "publish_start_at") <= now && now <= time(q, "publish_end_at");
	}

	static JsonObject find(JsonArray all, String uuid) {
		for (JsonElement e : all) if (str(e.getAsJsonObject(), "uuid").equals(uuid)) return e.getAsJsonObject();
		return null;
	}

	static JsonObject item(JsonObject q, String uuid) {
		for (JsonElement e : q.getAsJsonArray("items")) if (str(e.getAsJsonObject(), "uuid").equals(uuid)) return e.getAsJsonObject();
		return null;
	}

	static int order(JsonObject q, JsonObject item) { return q.getAsJsonArray("items").asList().indexOf(item) + 1; }

	/** A seed time ("2026-04-01 09:00", Tokyo) in epoch seconds. */
	static long time(JsonObject q, String key) {
		return StubServer.seconds(str(q, key));
	}

	static String str(JsonObject o, String key) {
		return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
	}
}
