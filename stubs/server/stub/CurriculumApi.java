// Stands in for the portal server's class-notice API: GET /api/class-schedule/{all,cancel,extra,change}, the signed-in
// user's cancelled, make-up and changed classes (the "notices" of stubs/data/users.json, which the home week shows too).
// A notice names the meeting of class_id (from the user's weekly pattern) in the Mon..Sun week holding the day "in" days
// from today; "published" = days before today it was posted ("at" HHmmss adds the time); "new_in" = the changed date,
// days from today.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CurriculumApi {
	static final DateTimeFormatter YMD = HomeApi.YMD;

	static void register(StubServer s) {
		s.on("GET", "/api/class-schedule/(all|cancel|extra|change)", true, c -> {
			String kind = c.match.group(1);
			LocalDate today = LocalDate.now(StubServer.TOKYO);
			List<JsonObject> items = new ArrayList<>();
			JsonArray mine = c.user.has("notices") ? c.user.getAsJsonArray("notices") : new JsonArray();
			for (JsonElement e : mine) {
				JsonObject n = e.getAsJsonObject();
				if (kind.equals("all") || kind.equals(n.get("kind").getAsString())) items.add(item(c.user, n, today));
			}
			// newest first
			items.sort(Comparator.comparing((JsonObject o) -> o.get("published_start_at").getAsString()).reversed());
			JsonArray a = new JsonArray();
			items.forEach(a::add);
			JsonObject r = new JsonObject();
			r.add("items", a);
			return Reply.ok(r);
		});
	}

	/** Notice n as the app reads it: the class from the user's weekly pattern; the key new_teacher_name marks a change, reason a cancellation. */
	static JsonObject item(JsonObject user, JsonObject n, LocalDate today) {
		JsonObject w = null;
		for (JsonElement e : user.getAsJsonArray("weekly"))
			if (e.getAsJsonObject().get("class_id").equals(n.get("class_id"))) w = e.getAsJsonObject();
		LocalDate day = today.plusDays(n.get("in").getAsInt());
		LocalDate date = day.minusDays(day.getDayOfWeek().getValue() - 1).plusDays(HomeApi.DAYS.indexOf(w.get("day_of_week").getAsString()));
		LocalDate published = today.minusDays(n.get("published").getAsInt());
		JsonObject o = new JsonObject();
		for (String k : new String[]{"class_id", "class_name", "day_of_week", "teacher_name", "room"}) o.addProperty(k, w.get(k).getAsString());
		o.addProperty("time_number", w.get("time_number").getAsString());
		o.addProperty("execute_date", date.format(YMD));
		o.addProperty("published_start_at", published.format(YMD) + (n.has("at") ? n.get("at").getAsString() : ""));
		switch (n.get("kind").getAsString()) {
			case "cancel":
				o.addProperty("reason", n.get("reason").getAsString());
				o.addProperty("reason_detail", str(n, "reason_detail", ""));
				break;
			case "extra":
				o.addProperty("extra_teacher", n.get("extra_teacher").getAsString());
				o.addProperty("extra_room", n.get("extra_room").getAsString());
				break;
			default:
				LocalDate to = n.has("new_in") ? today.plusDays(n.get("new_in").getAsInt()) : null;
				o.addProperty("new_execute_date", to == null ? "" : to.format(YMD));
				o.addProperty("new_day_of_week", to == null ? "" : String.valueOf(HomeApi.DAYS.charAt(to.getDayOfWeek().getValue() - 1)));
				o.addProperty("new_time_number", str(n, "new_time_number", ""));
				o.addProperty("new_teacher_name", str(n, "new_teacher_name", w.get("teacher_name").getAsString()));
				o.addProperty("new_room", str(n, "new_room", w.get("room").getAsString()));
				o.addProperty("period", str(n, "period", ""));
		}
		return o;
	}

	static String str(JsonObject n, String key, String otherwise) { return n.has(key) ? n.get(key).getAsString() : otherwise; }
}
