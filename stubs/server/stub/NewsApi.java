// Stands in for the portal server's news API (/api/information*, /api/information-category): items of
// stubs/data/news.json, with read, pin and good state per signed-in user; images and attachments in the file store.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewsApi {
	static final int PAGE = 20;

	/** One news item: its seed fields, and the user ids that have read, pinned and liked it. */
	static class Item {
		JsonObject seed;
		long start, end;
		Set<String> to, read = new HashSet<>(), pinned = new HashSet<>(), good = new HashSet<>();
	}

	static void register(StubServer s) {
		JsonObject seed = StubServer.seed("news.json");
		Map<String, JsonObject> categories = new HashMap<>();
		for (JsonElement e : seed.getAsJsonArray("categories")) categories.put(e.getAsJsonObject().get("uuid").getAsString(), e.getAsJsonObject());
		List<Item> items = load(seed);

		s.on("GET", "/api/information-category", true, c -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : seed.getAsJsonArray("categories")) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				int unread = 0;
				for (Item i : items)
					if (seen(i, c) && i.seed.get("category").getAsString().equals(o.get("uuid").getAsString()) && !i.read.contains(id(c))) unread++;
				o.addProperty("unread_count", unread);
				list.add(o);
			}
			return Reply.ok(itemsOf(list));
		});
		s.on("GET", "/api/information/view/([^/]+)", true, c -> {
			Item i = find(items, c, c.match.group(1));
			if (i == null) return Reply.fail(404, "お知らせが見つかりません。");
			i.read.add(id(c));
			return Reply.ok(json(i, c, categories));
		});
		s.on("GET", "/api/information/set-read-all/([^/]*)", true, c -> {
			String category = c.match.group(1);
			int n = 0;
			for (Item i : items)
				if (seen(i, c) && (category.isEmpty() || i.seed.get("category").getAsString().equals(category)) && i.read.add(id(c))) n++;
			JsonObject r = new JsonObject();
			r.addProperty("message", n == 0 ? "未読のお知らせはありません。" : n + "件のお知らせを既読にしました。");
			return Reply.ok(r);
		});
		s.on("PUT", "/api/information/(set|unset)-pin-selected/", true, c -> {
			List<Item> chosen = new ArrayList<>();
			for (JsonElement e : c.json().getAsJsonArray("uuid")) {
				Item i = find(items, c, e.getAsString());
				if (i == null) return Reply.fail(404, "お知らせが見つかりません。");
				chosen.add(i);
			}
			boolean pin = c.match.group(1).equals("set");
			for (Item i : chosen) if (pin) i.pinned.add(id(c)); else i.pinned.remove(id(c));
			JsonObject r = new JsonObject();
			r.addProperty("message", pin ? "ピン留めしました。" : "ピン留めを外しました。");
			return Reply.ok(r);
		});
		s.on("GET", "/api/information/(add|remove)-good/([^/]+)", true, c -> {
			Item i = find(items, c, c.match.group(2));
			if (i == null) return Reply.fail(404, "お知らせが見つかりません。");
			if (c.match.group(1).equals("add")) i.good.add(id(c)); else i.good.remove(id(c));
			JsonObject r = new JsonObject();
			r.addProperty("count", goodCount(i));
			return Reply.ok(r);
		});
		// the app sends the page as a path segment, filters as category_uuid=..& or is_pinned=1&
		s.on("GET", "/api/information/(\\d+)", true, c -> {
			int page = Integer.parseInt(c.match.group(1));
			int size = c.query("page_size") == null ? PAGE : Integer.parseInt(c.query("page_size"));
			String category = c.query("category_uuid");
			boolean pinned = "1".equals(c.query("is_pinned"));
			List<Item> hits = new ArrayList<>();
			for (Item i : items)
				if (seen(i, c) && (category == null || category.isEmpty() || i.seed.get("category").getAsString().equals(category))
						&& (!pinned || i.pinned.contains(id(c)))) hits.add(i);
			JsonArray list = new JsonArray();
			for (int k = (page - 1) * size; k >= 0 && k < Math.min(hits.size(), page * size); k++) list.add(json(hits.get(k), c, categories));
			JsonObject r = itemsOf(list);
			r.addProperty("page_total", Math.max(1, (hits.size() + size - 1) / size));
			return Reply.ok(r);
		});
	}

	/** Items of the seed, plus the numbered ones of each "series", newest first. */
	static List<Item> load(JsonObject seed) {
		List<Item> items = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray("items")) {
			JsonObject o = e.getAsJsonObject();
			Item i = new Item();
			i.seed = o;
			i.start = StubServer.seconds(o.get("start").getAsString());
			i.end = StubServer.seconds(o.get("end").getAsString());
			i.to = o.has("to") ? ids(o.getAsJsonArray("to")) : null;
			i.read.addAll(ids(o.getAsJsonArray("read_by")));
			i.pinned.addAll(ids(o.getAsJsonArray("pinned_by")));
			i.good.addAll(ids(o.getAsJsonArray("good_by")));
			items.add(i);
		}
		JsonArray series = seed.getAsJsonArray("series");
		for (int k = 0; k < series.size(); k++) {
			JsonObject sr = series.get(k).getAsJsonObject();
			long first = StubServer.seconds(sr.get("start").getAsString());
			for (int n = 1; n <= sr.get("count").getAsInt(); n++) {
				JsonObject o = new JsonObject();
				o.addProperty("uuid", String.format("b7e3%04d-0000-4000-8000-%012d", k + 1, n));
				o.addProperty("category", sr.get("category").getAsString());
				o.addProperty("priority", 1);
				o.addProperty("title", sr.get("title").getAsString().replace("{n}", String.valueOf(n)));
				o.addProperty("publish_from", sr.get("publish_from").getAsString());
				o.addProperty("content", sr.get("content").getAsString().replace("{n}", String.valueOf(n)));
				o.add("images", new JsonArray());
				o.add("files", JsonNull.INSTANCE);
				o.addProperty("good", sr.get("good").getAsInt());
				Item i = new Item();
				i.seed = o;
				i.start = first + (n - 1) * sr.get("step_hours").getAsLong() * 3600;
				i.end = i.start + sr.get("days").getAsLong() * 86400;
				// every read_every-th one is already read by the users of read_by
				if (n % sr.get("read_every").getAsInt() == 0) i.read.addAll(ids(sr.getAsJsonArray("read_by")));
				items.add(i);
			}
		}
		items.sort(Comparator.comparingLong((Item i) -> i.start).reversed());
		return items;
	}

	/** The answer's form of an item for the signed-in user. */
	static JsonObject json(Item i, Call c, Map<String, JsonObject> categories) {
		JsonObject o = new JsonObject();
		String user = id(c);
		o.addProperty("uuid", i.seed.get("uuid").getAsString());
		o.addProperty("title", i.seed.get("title").getAsString());
		o.addProperty("publish_from", i.seed.get("publish_from").getAsString());
		o.addProperty("publish_start_at", i.start);
		o.addProperty("publish_end_at", i.end);
		o.addProperty("content", i.seed.get("content").getAsString());
		o.addProperty("priority", i.seed.get("priority").getAsInt());
		o.addProperty("is_read", i.read.contains(user));
		o.addProperty("is_pinned", i.pinned.contains(user));
		JsonObject cat = new JsonObject();
		cat.addProperty("uuid", i.seed.get("category").getAsString());
		cat.addProperty("name", categories.get(i.seed.get("category").getAsString()).get("name").getAsString());
		o.add("category", cat);
		JsonArray images = new JsonArray();
		for (JsonElement e : i.seed.getAsJsonArray("images")) {
			JsonObject img = new JsonObject();
			img.addProperty("uuid", e.getAsJsonObject().get("file").getAsString());
			img.addProperty("is_thumb_exists", e.getAsJsonObject().get("thumb").getAsBoolean());
			images.add(img);
		}
		o.add("images", images);
		if (i.seed.get("files").isJsonNull()) o.add("files", JsonNull.INSTANCE);
		else {
			JsonArray files = new JsonArray();
			for (JsonElement e : i.seed.getAsJsonArray("files")) {
				JsonObject f = new JsonObject();
				String uuid = e.getAsJsonObject().get("file").getAsString();
				f.addProperty("uuid", uuid);
				f.addProperty("file_name", e.getAsJsonObject().get("file_name").getAsString());
				StubServer.StoredFile stored = c.server.file(uuid);
				f.addProperty("size", stored == null ? 0 : stored.data.length);
				files.add(f);
			}
			o.add("files", files);
		}
		o.addProperty("good_count", goodCount(i));
		o.addProperty("is_reacted_good", i.good.contains(user));
		return o;
	}

	static int goodCount(Item i) { return i.seed.get("good").getAsInt() + i.good.size(); }

	static String id(Call c) { return c.user.get("user_id").getAsString(); }

	/** Whether the signed-in user gets this item: everyone, or the addressees of a personal one. */
	static boolean seen(Item i, Call c) { return i.to == null || i.to.contains(id(c)); }

	static Item find(List<Item> items, Call c, String uuid) {
		for (Item i : items) if (i.seed.get("uuid").getAsString().equals(uuid) && seen(i, c)) return i;
		return null;
	}

	static JsonObject itemsOf(JsonArray list) {
		JsonObject r = new JsonObject();
		r.add("items", list);
		return r;
	}


	static Set<String> ids(JsonArray a) {
		Set<String> set = new HashSet<>();
		for (JsonElement e : a) set.add(e.getAsString());
		return set;
	}
}
