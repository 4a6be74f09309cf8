// Stand-in for the platform's sign-in endpoints (tests only): OAuth 1.0a tokens, authorize/upgrade/migration pages, logout, user info.
package net.talveren.asdk.stub;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

/**
 * On the id host ({@code Url.getIdLoginUrl()}'s, at install time), for any consumer (signatures are not checked):
 * <ul>
 * <li>{@code /oauth/request_token}: a request token for the header's {@code oauth_callback}; 401 while
 * {@link #denyRequestToken} is set.</li>
 * <li>{@code /oauth/authorize?oauth_token=}: approves at once, redirecting to the callback with {@code oauth_verifier}
 * ({@code denied=} instead while {@link #denyAuthorization} is set).</li>
 * <li>{@code /oauth/access_token}: for a request token and its verifier, an access token of user {@link #signInUserId}
 * ({@code PlatformServer.issueAccessToken}), with {@code user_id}.</li>
 * <li>{@code /?action=upgrade&target_grade=} (query-signed by the user): redirects to
 * {@code greeapp<applicationId>://close?result=}{@link #upgradeResult}, setting the user's {@code grade} on success.</li>
 * <li>{@code /?action=logout} (signed): revokes the access token.</li>
 * <li>{@code /?action=migration_enter_form&context=}: a page with the migrate link for {@link #migrationUserId} and
 * the login link ({@code Url.getIdLoginUrl() + "&ignore_sso=1"}).</li>
 * <li>{@code /?action=enter_as_lite_user_without_ui&context=&user_id=&tz_offset=}: enters the user as the device's
 * lite user ({@link #liteUsers}), redirecting via {@code /?action=start_authorization} to
 * {@code greeapp<applicationId>://start-authorization?target=self}; 400 when a parameter is missing. A request token
 * asked with the parameter {@code context} then signs in that lite user.</li>
 * </ul>
 * On the API host: {@code /api/rest/people/@me/@self} (signed) answers {@code {"entry": {id, nickname, grade}}}.
 * Signed endpoints answer 401 to a token this server did not issue.
 */
public class SignInEndpoints {
	public static volatile boolean denyRequestToken;
	public static volatile boolean denyAuthorization;
	/** The result the upgrade page closes with: succeeded (raising the grade), cancel or error. */
	public static volatile String upgradeResult = "succeeded";
	/** The user the authorize page signs in. */
	public static volatile String signInUserId = "1001";

	/** The account the migration form offers. */
	public static volatile String migrationUserId = "2002";
	/** Device context -> user id, entered as lite user (migration). */
	public static final Map<String, String> liteUsers = new ConcurrentHashMap<String, String>();
	/** Device context -> tz_offset sent with the lite-user entry. */
	public static final Map<String, String> tzOffsets = new ConcurrentHashMap<String, String>();

	private static class RequestToken {
		String secret;
		String callback;
		String context;
		String verifier;
	}

	private static final Map<String, RequestToken> requestTokens = new ConcurrentHashMap<String, RequestToken>();

	public static void install(final PlatformServer s) {
		denyRequestToken = false;
		denyAuthorization = false;
		upgradeResult = "succeeded";
		signInUserId = "1001";
		migrationUserId = "2002";
		requestTokens.clear();
		liteUsers.clear();
		tzOffsets.clear();
		String id = URI.create(Url.getIdLoginUrl()).getHost();
		s.handle(id, "/oauth/request_token", request -> {
			if (denyRequestToken) {
				return PlatformServer.Response.text(401, "consumer refused");
			}
			RequestToken token = new RequestToken();
			token.secret = random();
			token.callback = request.oauth.get("oauth_callback");
			token.context = request.param("context");
			if (token.context != null && !liteUsers.containsKey(token.context)) {
				return PlatformServer.Response.text(401, "no lite user for this context");
			}
			String key = random();
			requestTokens.put(key, token);
			return form("oauth_token=" + key + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true");
		});
		s.handle(id, "/oauth/authorize", request -> {
			String key = request.param("oauth_token");
			RequestToken token = key == null ? null : requestTokens.get(key);
			if (token == null) {
				return PlatformServer.Response.text(400, "unknown request token");
			}
			if (denyAuthorization) {
				return PlatformServer.Response.redirect(token.callback + "?denied=" + key);
			}
			token.verifier = random();
			return PlatformServer.Response.redirect(token.callback + "?oauth_token=" + key + "&oauth_verifier="
					+ token.verifier);
		});
		s.handle(id, "/oauth/access_token", request -> {
			RequestToken token = requestTokens.remove(String.valueOf(request.oauth.get("oauth_token")));
			if (token == null || token.verifier == null || !token.verifier.equals(request.oauth.get("oauth_verifier"))) {
				return PlatformServer.Response.text(401, "bad request token or verifier");
			}
			String user = token.context == null ? signInUserId : liteUsers.get(token.context);
			String secret = random();
			String access = s.issueAccessToken(user, secret);
			s.users.get(user).putIfAbsent("nickname", "user" + user);
			s.users.get(user).putIfAbsent("grade", 1);
			return form("oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=" + user);
		});
		s.handle(id, "/", request -> {
			String action = String.valueOf(request.param("action"));
			if (action.equals("upgrade")) {
				String user = s.accessTokens.get(String.valueOf(request.query.get("oauth_token")));
				if (user == null) {
					return PlatformServer.Response.text(401, "not signed in");
				}
				if (upgradeResult.equals("succeeded")) {
					s.users.get(user).put("grade", Integer.parseInt(request.param("target_grade")));
				}
				return PlatformServer.Response.redirect("greeapp" + CoreData.get("applicationId")
						+ "://close?result=" + upgradeResult);
			} else if (action.equals("logout")) {
				String token = request.oauth.get("oauth_token");
				if (s.userOf(request) == null) {
					return PlatformServer.Response.text(401, "not signed in");
				}
				s.accessTokens.remove(token);
				s.tokenSecrets.remove(token);
				return PlatformServer.Response.json(200, "{}");
			} else if (action.equals("migration_enter_form")) {
				if (isEmpty(request.param("context"))) {
					return PlatformServer.Response.text(400, "no context");
				}
				String app = "greeapp" + CoreData.get("applicationId");
				return PlatformServer.Response.html("<html><body><a href=\"" + app + "://migrate-account?user_id="
						+ migrationUserId + "\">Migrate</a> <a href=\"" + Url.getIdLoginUrl()
						+ "&ignore_sso=1\">Log in</a></body></html>");
			} else if (action.equals("enter_as_lite_user_without_ui")) {
				String context = request.param("context");
				if (isEmpty(context) || isEmpty(request.param("user_id")) || isEmpty(request.param("tz_offset"))) {
					return PlatformServer.Response.text(400, "context, user_id and tz_offset needed");
				}
				liteUsers.put(context, request.param("user_id"));
				tzOffsets.put(context, request.param("tz_offset"));
				return PlatformServer.Response.redirect("http://" + id + "/?action=start_authorization&context=" + context);
			} else if (action.equals("start_authorization")) {
				return PlatformServer.Response.redirect("greeapp" + CoreData.get("applicationId")
						+ "://start-authorization?target=self");
			}
			return PlatformServer.Response.text(404, "unknown action");
		});
		String api = URI.create(Url.getGreeSecureApiEndpointWithAction("")).getHost();
		s.handle(api, "/api/rest/people/@me/@self", request -> {
			String user = s.userOf(request);
			if (user == null) {
				return PlatformServer.Response.text(401, "not signed in");
			}
			Map<String, Object> profile = s.users.get(user);
			return PlatformServer.Response.json(200, "{\"entry\":{\"id\":\"" + user + "\",\"nickname\":\""
					+ profile.get("nickname") + "\",\"grade\":" + profile.get("grade") + "}}");
		});
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Token answers go out as text/plain in this stub, while an OAuth 1.0a server sends request
	 * and access token responses with the application/x-www-form-urlencoded content type; the body
	 * itself is already in that form.
	 */
	private static PlatformServer.Response form(String body) {
		return PlatformServer.Response.text(200, body);
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
