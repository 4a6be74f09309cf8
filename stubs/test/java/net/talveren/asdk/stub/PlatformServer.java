// Stand-in for the platform's servers (tests and the start example only): a small local HTTP server with in-memory state.
package net.talveren.asdk.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on 127.0.0.1 (ephemeral port) and is reached through the JVM's proxy settings, which {@link #start()} sets
 * and {@link #stop()} clears: the app keeps its own host names. A request is answered by the handler registered for
 * its host (or any host) with the longest matching path prefix; anything else is 404. Areas register their endpoints
 * with {@code XxxEndpoints.install(server)}.
 */
public class PlatformServer {
	public interface Handler {
		Response handle(Request request) throws IOException;
	}

	public static class Request {
		public String method;
		public String host;
		public String path;
		public Headers headers;
		public String body = "";
		public final Map<String, String> query = new LinkedHashMap<String, String>();
		public final Map<String, String> oauth = new LinkedHashMap<String, String>();

		public String param(String name) {
			return query.get(name);
		}
	}

	public static class Response {
		public int status;
		public String contentType;
		public byte[] body;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response json(int status, String json) {
			return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		public static Response html(String html) {
			return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		public static Response text(int status, String text) {
			return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Response redirect(String location) {
			Response r = new Response(302, "text/plain", new byte[0]);
			r.headers.put("Location", location);
			return r;
		}
	}

	private static class Route {
		final String host;
		final String prefix;
		final Handler handler;

		Route(String host, String prefix, Handler handler) {
			this.host = host;
			this.prefix = prefix;
			this.handler = handler;
		}
	}

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	private final List<Route> routes = Collections.synchronizedList(new ArrayList<Route>());
	/** Every request received, in order. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Access token -> user id, for the tokens this server issued. */
	public final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	/** Access token -> token secret. */
	public final Map<String, String> tokenSecrets = new ConcurrentHashMap<String, String>();
	/** User id -> coin balance. */
	public final Map<String, Long> balances = new ConcurrentHashMap<String, Long>();
	/** User id -> profile fields (nickname, age, birthday, ...). */
	public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<String, Map<String, Object>>();

	private PlatformServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::dispatch);
	}

	public static PlatformServer start() {
		try {
			PlatformServer s = new PlatformServer();
			s.server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
			System.setProperty("http.nonProxyHosts", "");
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		server.stop(0);
	}

	/** Registers a handler for the host (null: any host) and the path prefix. */
	public void handle(String host, String pathPrefix, Handler handler) {
		routes.add(new Route(host, pathPrefix, handler));
	}

	/** Issues an access token for the user (creating the user with a balance of 0 if new). */
	public String issueAccessToken(String userId, String secret) {
		String token = UUID.randomUUID().toString().replace("-", "");
		accessTokens.put(token, userId);
		tokenSecrets.put(token, secret);
		users.putIfAbsent(userId, new ConcurrentHashMap<String, Object>());
		balances.putIfAbsent(userId, 0L);
		return token;
	}

	/** The user whose access token signs the request, or null when it carries none that this server issued. */
	public String userOf(Request request) {
		// Only the oauth_token value is looked up here, so the signature, timestamp and nonce of a
		// request are never checked in this stub, whereas an OAuth 1.0a server verifies them
		// before it accepts a token.
		String token = request.oauth.get("oauth_token");
		return token == null ? null : accessTokens.get(token);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		URI uri = exchange.getRequestURI();
		if (uri.getHost() == null) {
			uri = URI.create("http://" + exchange.getRequestHeaders().getFirst("Host") + uri.toString());
		}
		request.host = uri.getHost();
		request.path = uri.getRawPath();
		request.headers = exchange.getRequestHeaders();
		request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		parse(uri.getRawQuery(), request.query);
		String authorization = request.headers.getFirst("Authorization");
		if (authorization != null && authorization.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(authorization);
			while (m.find()) {
				request.oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		requests.add(request);

		Route best = null;
		synchronized (routes) {
			for (Route route : routes) {
				if ((route.host == null || route.host.equals(request.host)) && request.path.startsWith(route.prefix)
						&& (best == null || route.prefix.length() > best.prefix.length()
						|| (route.prefix.length() == best.prefix.length() && best.host == null))) {
					best = route;
				}
			}
		}
		Response response;
		try {
			response = best == null ? Response.text(404, "not found") : best.handler.handle(request);
		} catch (RuntimeException e) {
			response = Response.text(500, String.valueOf(e));
		}
		for (Map.Entry<String, String> h : response.headers.entrySet()) {
			exchange.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		exchange.getResponseHeaders().add("Content-Type", response.contentType);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response.body);
		out.close();
	}

	private static void parse(String encoded, Map<String, String> into) throws IOException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
