// Stand-in for the platform's push API and notification feed (tests only): pushes and feed entries held in memory.
package net.talveren.asdk.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.util.Url;

/**
 * On the API host ({@code Url.getGreeSecureApiEndpointWithAction("")}, at install time):
 * <ul>
 * <li>POST {@code pushnotification/@app} with a JSON object holding {@code body} and {@code recipients}: kept in
 * {@link #pushes} with the sender; 400 when the body or the recipients are missing or empty, 202 (not sent) when the
 * JSON is longer than {@link #MAX_PAYLOAD} bytes.</li>
 * <li>GET {@code notification/@app}: the entries a test registered with {@link #addEntry}, as
 * {@code {"entry": {"<kind>": {"entries": [...]}}}}; without any entries the answer has no {@code entry}.</li>
 * <li>GET {@code badge/@app/@self}: the signed-in user's unread count, the number of entries in the feed, as
 * {@code {"entry": {"count": n}}}.</li>
 * <li>GET {@code /img/notification/<feed_key>.png}: the image registered with that entry (404 otherwise).</li>
 * </ul>
 * The API calls need a signed-in user (401 otherwise).
 */
public class NotificationEndpoints {
	public static final int MAX_PAYLOAD = 1024;

	/** One accepted push: the signed-in sender and the JSON it posted. */
	public static class Push {
		public final String sender;
		public final JsonObject payload;

		Push(String sender, JsonObject payload) {
			this.sender = sender;
			this.payload = payload;
		}
	}

	public final List<Push> pushes = new CopyOnWriteArrayList<Push>();
	/** kind -> entries, in the order added. */
	private final Map<String, List<JsonObject>> feed = new LinkedHashMap<String, List<JsonObject>>();
	/** path -> PNG bytes. */
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private String host;

	public static NotificationEndpoints install(final PlatformServer s) {
		final NotificationEndpoints n = new NotificationEndpoints();
		URI api = URI.create(Url.getGreeSecureApiEndpointWithAction(""));
		n.host = api.getHost();
		s.handle(n.host, api.getPath() + "pushnotification/@app", request -> {
			String user = s.userOf(request);
			if (user == null) {
				return PlatformServer.Response.text(401, "not signed in");
			}
			JsonObject payload = JsonParser.parseString(request.body).getAsJsonObject();
			JsonElement body = payload.get("body");
			JsonElement recipients = payload.get("recipients");
			if (body == null || body.isJsonNull() || body.getAsString().isEmpty() || recipients == null
					|| !recipients.isJsonArray() || recipients.getAsJsonArray().size() == 0) {
				return PlatformServer.Response.json(400, "{\"code\":400,\"message\":\"body and recipients are required\"}");
			}
			if (request.body.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD) {
				return PlatformServer.Response.json(202, "{\"code\":202,\"message\":\"payload too long\"}");
			}
			n.pushes.add(new Push(user, payload));
			return PlatformServer.Response.json(200, "{\"entry\":{\"recipients\":" + recipients + "}}");
		});
		s.handle(n.host, api.getPath() + "notification/@app", request -> {
			if (s.userOf(request) == null) {
				return PlatformServer.Response.text(401, "not signed in");
			}
			JsonObject entry = new JsonObject();
			synchronized (n.feed) {
				for (Map.Entry<String, List<JsonObject>> kind : n.feed.entrySet()) {
					JsonArray entries = new JsonArray();
					for (JsonObject e : kind.getValue()) {
						entries.add(e);
					}
					JsonObject section = new JsonObject();
					section.add("entries", entries);
					entry.add(kind.getKey(), section);
				}
			}
			JsonObject response = new JsonObject();
			if (entry.size() > 0) {
				response.add("entry", entry);
			}
			return PlatformServer.Response.json(200, response.toString());
		});
		s.handle(n.host, api.getPath() + "badge/@app/@self", request -> {
			if (s.userOf(request) == null) {
				return PlatformServer.Response.text(401, "not signed in");
			}
			int count = 0;
			synchronized (n.feed) {
				for (List<JsonObject> entries : n.feed.values()) {
					count += entries.size();
				}
			}
			return PlatformServer.Response.json(200, "{\"entry\":{\"count\":" + count + "}}");
		});
		s.handle(n.host, "/img/notification/", request -> {
			byte[] image = n.images.get(request.path);
			return image == null ? PlatformServer.Response.text(404, "no image")
					: new PlatformServer.Response(200, "image/png", image);
		});
		return n;
	}

	/**
	 * Adds an entry of the kind (invite, target, other, activity, friend) to the feed, dated "yyyy-MM-dd HH:mm:ss";
	 * with a PNG, its "image" is a URL on this stand-in that serves it. Returns the entry.
	 */
	public JsonObject addEntry(String kind, String feedKey, String date, byte[] png) {
		JsonObject e = new JsonObject();
		e.addProperty("feed_key", feedKey);
		e.addProperty("date", date);
		e.addProperty("content", kind + " " + feedKey);
		if (png != null) {
			String path = "/img/notification/" + feedKey + ".png";
			images.put(path, png);
			e.addProperty("image", "http://" + host + path);
		}
		synchronized (feed) {
			List<JsonObject> entries = feed.get(kind);
			if (entries == null) {
				entries = new CopyOnWriteArrayList<JsonObject>();
				feed.put(kind, entries);
			}
			entries.add(e);
		}
		return e;
	}
}
