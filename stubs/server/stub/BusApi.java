// Stands in for the bus timetable server (revision check and timetable download), which can't be had here.
// Its timetable: stubs/data/bustime.sql (the bundled rows) plus the rows bus.json adds, made into SQLite per download.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BusApi {
	public static void register(StubServer s) {
		JsonObject seed = StubServer.seed("bus.json");
		int revision = seed.get("revision").getAsInt();
		// the app reads "revision":<int>, with a regex: no space, a comma after it
		s.on("GET", "/services/bus/api/v1/revision.php", false, c -> {
			JsonObject o = new JsonObject();
			o.addProperty("revision", revision);
			o.addProperty("android_appver", c.query("android_appver"));
			return Reply.json(o);
		});
		s.on("GET", "/services/bus/api/v1/download.php", false, c ->
				String.valueOf(revision).equals(c.query("rev"))
						? Reply.bytes("application/zip", zip(timetable(seed.getAsJsonObject("added"))))
						: Reply.status(404, "no such revision"));
	}

	/** The bundled rows plus the added ones, as the bytes of one SQLite file. */
	static byte[] timetable(JsonObject added) throws Exception {
		Path db = Files.createTempFile("bustime", ".sqlite");
		try {
			try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = con.createStatement()) {
				st.executeUpdate(new String(Files.readAllBytes(StubServer.DATA.resolve("bustime.sql")), StandardCharsets.UTF_8));
				for (Map.Entry<String, JsonElement> table : added.entrySet()) {
					for (JsonElement row : (JsonArray) table.getValue()) {
						List<String> cols = new ArrayList<>(row.getAsJsonObject().keySet());
						try (PreparedStatement p = con.prepareStatement("INSERT INTO " + table.getKey() + " (" + String.join(",", cols)
								+ ") VALUES (" + "?,".repeat(cols.size() - 1) + "?)")) {
							for (int i = 0; i < cols.size(); i++) p.setString(i + 1, row.getAsJsonObject().get(cols.get(i)).getAsString());
							p.executeUpdate();
						}
					}
				}
			}
			return Files.readAllBytes(db);
		} finally {
			Files.delete(db);
		}
	}

	static byte[] zip(byte[] db) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry("RUBusTime.sqlite"));
			z.write(db);
		}
		return out.toByteArray();
	}
}
