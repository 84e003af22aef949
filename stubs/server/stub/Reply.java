// Part of the stand-in portal/bus server (see StubServer): an answer, mostly the portal's JSON envelope.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class Reply {
	final int status;
	final String contentType;
	final byte[] data;

	private Reply(int status, String contentType, byte[] data) {
		this.status = status; this.contentType = contentType; this.data = data;
	}

	/** {"is_successful":true,"code":200,"result":result} */
	public static Reply ok(Object result) {
		JsonObject o = new JsonObject();
		o.addProperty("is_successful", true);
		o.addProperty("code", 200);
		o.add("result", result == null ? new JsonObject() : StubServer.GSON.toJsonTree(result));
		return json(o);
	}

	/** {"is_successful":false,"code":code,"result":{"message":message}}, sent with HTTP status code when it is one. */
	public static Reply fail(int code, String message) {
		JsonObject o = new JsonObject(), r = new JsonObject();
		o.addProperty("is_successful", false);
		o.addProperty("code", code);
		r.addProperty("message", message);
		o.add("result", r);
		Reply j = json(o);
		return code >= 400 && code < 600 ? new Reply(code, j.contentType, j.data) : j;
	}

	public static Reply json(Object wholeBody) {
		String s = wholeBody instanceof JsonElement ? StubServer.GSON.toJson((JsonElement) wholeBody) : StubServer.GSON.toJson(wholeBody);
		return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(String contentType, byte[] data) { return new Reply(200, contentType, data); }

	public static Reply status(int httpStatus, String text) {
		return new Reply(httpStatus, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
