// Stands in for the portal server's home-screen API: GET /api/class-schedule (the week from each seed user's
// weekly pattern and notices), GET /api/calendar/{page} and GET /api/calendar-source/ (yearly events of stubs/data/calendar.json,
// and events dated from the day asked for; at most PAGE_MAX events a page).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HomeApi {
	static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
	static final String DAYS = "月火水木金土日";
	static final int PAGE_MAX = 10;

	static void register(StubServer s) {
		JsonObject calendar = StubServer.seed("calendar.json");
		s.on("GET", "/api/class-schedule", true, c -> {
			LocalDate from, to;
			try {
				from = LocalDate.parse(c.query("date_from"), YMD);
				to = LocalDate.parse(c.query("date_to"), YMD);
			} catch (Exception e) {
				return Reply.fail(400, "date_from と date_to を yyyyMMdd で指定してください。");
			}
			if (to.isBefore(from) || to.isAfter(from.plusDays(62))) return Reply.fail(400, "期間の指定が正しくありません。");
			JsonObject dates = new JsonObject();
			for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
				String dow = String.valueOf(DAYS.charAt(d.getDayOfWeek().getValue() - 1));
				JsonArray day = new JsonArray();
				for (JsonElement e : c.user.getAsJsonArray("weekly")) {
					JsonObject w = e.getAsJsonObject();
					if (!w.get("day_of_week").getAsString().equals(dow)) continue;
					JsonObject o = w.deepCopy();
					o.addProperty("time_number", w.get("time_number").getAsString());
					o.addProperty("date", d.format(YMD));
					o.add("cancels", notices(c.user, w, d, "cancel"));
					o.add("changes", notices(c.user, w, d, "change"));
					o.add("extras", notices(c.user, w, d, "extra"));
					day.add(o);
				}
				dates.add(d.format(YMD), day);
			}
			JsonObject r = new JsonObject();
			r.add("dates", dates);
			return Reply.ok(r);
		});
		s.on("GET", "/api/calendar-source/", true, c -> {
			JsonObject r = new JsonObject();
			r.add("items", calendar.getAsJsonArray("sources"));
			return Reply.ok(r);
		});
		s.on("GET", "/api/calendar/(\\d+)", true, c -> {
			int page = Integer.parseInt(c.match.group(1));
			int size = Math.min(PAGE_MAX, c.query("page_size") == null ? 20 : Integer.parseInt(c.query("page_size")));
			String source = c.query("calendar_source_uuid");
			long after = c.query("start_at") == null ? Long.MIN_VALUE : Long.parseLong(c.query("start_at"));
			int year = LocalDate.now(StubServer.TOKYO).getYear();
			if (after != Long.MIN_VALUE) year = java.time.Instant.ofEpochSecond(after).atZone(StubServer.TOKYO).getYear();
			LocalDate day = after == Long.MIN_VALUE ? LocalDate.now(StubServer.TOKYO) : java.time.Instant.ofEpochSecond(after).atZone(StubServer.TOKYO).toLocalDate();
			List<JsonObject> items = new ArrayList<>();
			for (JsonElement e : calendar.getAsJsonArray("events")) {
				JsonObject ev = e.getAsJsonObject();
				if (source != null && !source.isEmpty() && !source.equals(ev.get("source").getAsString())) continue;
				if (ev.has("in")) {
					JsonObject o = near(ev, day);
					if (o.get("end_at").getAsLong() > after) items.add(o);
					continue;
				}
				for (int y = year - 1; y <= year + 1; y++) {
					JsonObject o = occurrence(ev, y);
					if (o.get("end_at").getAsLong() > after) items.add(o);
				}
			}
			items.sort(Comparator.comparingLong(o -> o.get("start_at").getAsLong()));
			JsonArray pageItems = new JsonArray();
			for (int i = (page - 1) * size; i >= 0 && i < Math.min(items.size(), page * size); i++) pageItems.add(items.get(i));
			JsonObject r = new JsonObject();
			r.addProperty("page_total", Math.max(1, (items.size() + size - 1) / size));
			r.add("items", pageItems);
			return Reply.ok(r);
		});
	}

	/** The user's notices of this kind for class w met on day d: a notice {kind, class_id, in} names the meeting in the Mon..Sun week holding the day "in" days from today. */
	static JsonArray notices(JsonObject user, JsonObject w, LocalDate d, String kind) {
		JsonArray a = new JsonArray();
		if (!user.has("notices")) return a;
		for (JsonElement e : user.getAsJsonArray("notices")) {
			JsonObject n = e.getAsJsonObject();
			LocalDate day = LocalDate.now().plusDays(n.get("in").getAsInt());
			LocalDate monday = day.minusDays(day.getDayOfWeek().getValue() - 1);
			if (n.get("kind").getAsString().equals(kind) && n.get("class_id").equals(w.get("class_id"))
					&& !d.isBefore(monday) && d.isBefore(monday.plusDays(7))) a.add(n);
		}
		return a;
	}

	/** The event of the academic year starting in April of year y: MM-dd from/to (last day), or one day with "time": "HH:mm-HH:mm". */
	static JsonObject occurrence(JsonObject ev, int y) {
		MonthDay from = MonthDay.parse("--" + ev.get("from").getAsString());
		MonthDay to = MonthDay.parse("--" + (ev.has("to") ? ev.get("to").getAsString() : ev.get("from").getAsString()));
		LocalDate start = from.atYear(from.getMonthValue() < 4 ? y + 1 : y);
		LocalDate last = to.atYear(to.getMonthValue() < 4 ? y + 1 : y);
		return dated(ev, start, last);
	}

	/** An event "in" days after day, lasting "days" days (1 if not given). */
	static JsonObject near(JsonObject ev, LocalDate day) {
		LocalDate start = day.plusDays(ev.get("in").getAsInt());
		return dated(ev, start, start.plusDays(ev.has("days") ? ev.get("days").getAsInt() - 1 : 0));
	}

	/** From start (at "time"'s first half, else midnight) to last (at its second half, else the midnight after). */
	static JsonObject dated(JsonObject ev, LocalDate start, LocalDate last) {
		long s, e;
		if (ev.has("time")) {
			String[] t = ev.get("time").getAsString().split("-");
			s = start.atTime(LocalTime.parse(t[0])).atZone(StubServer.TOKYO).toEpochSecond();
			e = last.atTime(LocalTime.parse(t[1])).atZone(StubServer.TOKYO).toEpochSecond();
		} else {
			s = start.atStartOfDay(StubServer.TOKYO).toEpochSecond();
			e = last.plusDays(1).atStartOfDay(StubServer.TOKYO).toEpochSecond();
		}
		JsonObject o = new JsonObject();
		o.addProperty("uuid", ev.get("source").getAsString() + "-" + start.format(YMD) + "-" + Math.abs(ev.get("summary").getAsString().hashCode()));
		o.addProperty("start_at", s);
		o.addProperty("end_at", e);
		o.addProperty("summary", ev.get("summary").getAsString());
		o.addProperty("calendar_source_uuid", ev.get("source").getAsString());
		return o;
	}
}
