// Stands in for the portal API server (https://<host>/api) and the bus timetable server, which can't be had here.
// A small HTTP server (JDK com.sun.net.httpserver + Gson) answering from seed data in stubs/data/ and its own state.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class StubServer {
	public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	static final Path DATA = Paths.get("stubs", "data");
	/** The portal's clock: seed times are Tokyo times. */
	static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	/** A seed time ("2026-04-01 09:00", Tokyo) in epoch seconds, as the API sends times. */
	static long seconds(String ymdhm) { return LocalDateTime.parse(ymdhm, TIME).atZone(TOKYO).toEpochSecond(); }

	public interface Route { Reply handle(Call c) throws Exception; }

	/** A file of the shared store: what /file/view serves and /file/create stores. */
	public static class StoredFile {
		public final String uuid, name, contentType;
		public final byte[] data;
		StoredFile(String uuid, String name, String contentType, byte[] data) {
			this.uuid = uuid; this.name = name; this.contentType = contentType; this.data = data;
		}
	}

	private static class Entry {
		final String method; final Pattern path; final boolean needsLogin; final Route route;
		Entry(String method, Pattern path, boolean needsLogin, Route route) {
			this.method = method; this.path = path; this.needsLogin = needsLogin; this.route = route;
		}
	}

	private final HttpServer http;
	private final List<Entry> routes = new ArrayList<>();
	private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
	private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
	boolean verbose;

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::dispatch);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.loadFiles();
		registerFiles(s);
		AuthApi.register(s);
		HomeApi.register(s);
		BusApi.register(s);
		QuestionnaireApi.register(s);
		NewsApi.register(s);
		FileShareApi.register(s);
		LinkApi.register(s);
		CurriculumApi.register(s);
		s.http.start();
		return s;
	}

	public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	public static void main(String[] a) throws IOException {
		StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8765);
		s.verbose = true;
		System.out.println(s.origin());
	}

	public void on(String method, String pathRegex, boolean needsLogin, Route r) {
		routes.add(new Entry(method, Pattern.compile(pathRegex), needsLogin, r));
	}

	public static JsonObject seed(String fileName) {
		try {
			return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(fileName)), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("seed " + fileName, e);
		}
	}

	// ---- login tokens (issued by AuthApi) ----
	public String newToken(JsonObject user) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, user);
		return t;
	}

	public void endToken(String token) { if (token != null) tokens.remove(token); }

	public JsonObject userOf(String token) { return token == null ? null : tokens.get(token); }

	// ---- shared file store ----
	public StoredFile addFile(String uuid, String name, String contentType, byte[] data) {
		StoredFile f = new StoredFile(uuid, name, contentType != null ? contentType : typeOf(name), data);
		files.put(uuid, f);
		return f;
	}

	public StoredFile file(String uuid) { return files.get(uuid); }

	static String typeOf(String name) {
		String t = URLConnection.guessContentTypeFromName(name);
		return t != null ? t : "application/octet-stream";
	}

	/** Every file in stubs/data/files/ is stored under its name without extension as uuid. */
	private void loadFiles() throws IOException {
		Path dir = DATA.resolve("files");
		if (!Files.isDirectory(dir)) return;
		try (Stream<Path> list = Files.list(dir)) {
			for (Path p : (Iterable<Path>) list::iterator) {
				String name = p.getFileName().toString();
				int dot = name.lastIndexOf('.');
				addFile(dot > 0 ? name.substring(0, dot) : name, name, null, Files.readAllBytes(p));
			}
		}
	}

	private static void registerFiles(StubServer s) {
		s.on("GET", "/api/file/view/([^/]+)", true, c -> {
			StoredFile f = c.server.file(c.match.group(1));
			return f == null ? Reply.fail(404, "ファイルが見つかりません") : Reply.bytes(f.contentType, f.data);
		});
		s.on("GET", "/api/file/thumb/([^/]+)", true, c -> {
			StoredFile f = c.server.file(c.match.group(1));
			BufferedImage img = f == null ? null : ImageIO.read(new ByteArrayInputStream(f.data));
			if (img == null) return Reply.fail(404, "サムネイルがありません");
			int w = Math.min(160, img.getWidth()), h = Math.max(1, img.getHeight() * w / img.getWidth());
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "png", out);
			return Reply.bytes("image/png", out.toByteArray());
		});
		s.on("PUT", "/api/file/create/(.+)", true, c -> {
			if (c.body.length == 0) return Reply.fail(400, "ファイルが空です");
			String type = c.header("Content-Type");
			StoredFile f = c.server.addFile(UUID.randomUUID().toString(), c.match.group(1),
					type == null ? null : type.split(";")[0].trim(), c.body);
			JsonObject r = new JsonObject();
			r.addProperty("uuid", f.uuid);
			r.addProperty("file_name", f.name);
			r.addProperty("size", f.data.length);
			return Reply.ok(r);
		});
	}

	// ---- dispatch ----
	private void dispatch(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Call c = new Call(this, ex);
			reply = route(c);
			if (verbose) System.out.println(c.method + " " + ex.getRequestURI() + " -> " + reply.status);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.fail(500, "サーバーエラー: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(reply.data); }
	}

	private Reply route(Call c) throws Exception {
		boolean pathKnown = false;
		for (Entry e : routes) {
			Matcher m = e.path.matcher(c.path);
			if (!m.matches()) continue;
			pathKnown = true;
			if (!e.method.equals(c.method)) continue;
			if (e.needsLogin && c.user == null) return Reply.fail(401, "ログインの有効期限が切れました。再度ログインしてください。");
			c.match = m;
			synchronized (this) { return e.route.handle(c); }
		}
		return pathKnown ? Reply.fail(405, "許可されていないメソッドです") : Reply.fail(404, "見つかりません: " + c.path);
	}
}
