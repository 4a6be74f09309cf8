// Stand-in for the platform's core endpoints (tests only): device uuid, app start, session refresh, footer, images.
package net.talveren.asdk.stub;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.util.Url;

/**
 * The platform page host ({@code Url.getPfUrl()}, at install time), path {@code /}, by its {@code action} parameter:
 * <ul>
 * <li>{@code ggp_footer_get} / {@code ggp_footer_banner} with {@code app_id}: the footer / banner settings JSON a test
 * registered for that app in {@link #footers} / {@link #banners}; 404 for an app without any.</li>
 * <li>{@code device_uuid}: issues a new device UUID, {@code {"uuid": "..."}}, kept in {@link #deviceUuids}.</li>
 * <li>{@code app_start} (signed): records the signed-in user's start in {@link #appStarts}, {@code {"user_id": "..."}}.</li>
 * <li>{@code refresh_session} (signed): a new session id for the signed-in user, sent as cookie {@code gssid} and kept in
 * {@link #sessions}.</li>
 * </ul>
 * Signed actions need a signed-in user (401 otherwise); unknown actions are 404. Paths under {@code /img/} on the same
 * host answer the bytes a test put in {@link #images} (404 otherwise).
 */
public class CoreEndpoints {
	/** app id -> footer settings JSON (FooterLoader.FooterSetting's fields). */
	public static final Map<String, String> footers = new ConcurrentHashMap<String, String>();
	/** app id -> banner settings JSON (FooterLoader.BannerSetting's fields). */
	public static final Map<String, String> banners = new ConcurrentHashMap<String, String>();
	/** path (e.g. "/img/icon0.png") -> image bytes. */
	public static final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	public static final Set<String> deviceUuids = ConcurrentHashMap.newKeySet();
	/** user ids, one entry per app start. */
	public static final List<String> appStarts = new CopyOnWriteArrayList<String>();
	/** user id -> current session id. */
	public static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public static void install(final PlatformServer s) {
		footers.clear();
		banners.clear();
		images.clear();
		deviceUuids.clear();
		appStarts.clear();
		sessions.clear();
		String host = URI.create(Url.getPfUrl()).getHost();
		s.handle(host, "/img/", request -> {
			byte[] image = images.get(request.path);
			return image == null ? PlatformServer.Response.text(404, "no image")
					: new PlatformServer.Response(200, "image/png", image);
		});
		s.handle(host, "/", request -> {
			String action = request.param("action");
			if (!"/".equals(request.path) || action == null) {
				return PlatformServer.Response.text(404, "not found");
			}
			switch (action) {
			case "ggp_footer_get":
				return settings(footers.get(String.valueOf(request.param("app_id"))));
			case "ggp_footer_banner":
				return settings(banners.get(String.valueOf(request.param("app_id"))));
			case "device_uuid": {
				String uuid = UUID.randomUUID().toString();
				deviceUuids.add(uuid);
				return PlatformServer.Response.json(200, "{\"uuid\":\"" + uuid + "\"}");
			}
			case "app_start": {
				String user = s.userOf(request);
				if (user == null) {
					return PlatformServer.Response.text(401, "not signed in");
				}
				appStarts.add(user);
				return PlatformServer.Response.json(200, "{\"user_id\":\"" + user + "\"}");
			}
			case "refresh_session": {
				String user = s.userOf(request);
				if (user == null) {
					return PlatformServer.Response.text(401, "not signed in");
				}
				String session = UUID.randomUUID().toString().replace("-", "");
				sessions.put(user, session);
				PlatformServer.Response response = PlatformServer.Response.json(200, "{\"user_id\":\"" + user + "\"}");
				response.headers.put("Set-Cookie", "gssid=" + session + "; Path=/");
				return response;
			}
			default:
				return PlatformServer.Response.text(404, "unknown action");
			}
		});
	}

	private static PlatformServer.Response settings(String json) {
		return json == null ? PlatformServer.Response.text(404, "no settings") : PlatformServer.Response.json(200, json);
	}
}
