// Stand-in for the platform's payment and shop API (tests only): consumes and shop items held in memory.
package net.talveren.asdk.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

/**
 * The payment API under {@code Url.getGreeSecureApiEndpointWithAction("payment/")}:
 * <ul>
 * <li>POST {@code user/me/app/consume/:create} with {@code payment_items} or {@code shop_items} (ids of
 * {@link #shopItems}) creates a consume (status 1) for the signed-in user and answers it with the user's balance and
 * status (0 valid, 1 under age, 2 no birthday, from the profile's {@code birthday} "yyyy-MM-dd").</li>
 * <li>GET {@code user/<id|me>/app/consume/<consume_id>} reads a consume of that user.</li>
 * <li>POST {@code user/me/app/consume/<consume_id>/:commit} takes the total from the balance and sets status 2; a
 * balance below the total sets status 4 (failed); a consume that is no longer pending answers its status as it is.</li>
 * <li>GET {@code app/shop?offset=&limit=} lists {@link #shopItems} (offset from 0); GET {@code app/shop/item/<id>}
 * reads one.</li>
 * </ul>
 * Every request needs a signed-in user (401 otherwise); unknown ids are 404, malformed requests 400.
 */
public class WalletEndpoints {
	public static final int STATUS_CREATED = 1;
	public static final int STATUS_COMMITTED = 2;
	public static final int STATUS_CANCELLED = 3;
	public static final int STATUS_FAILED = 4;
	/** Users younger than this are under age. */
	public static final int AGE_OF_MAJORITY = 20;

	public static class Consume {
		public String consumeId;
		public String userId;
		public String orderedTime;
		public JsonArray items;
		public String settlementUrl;
		public volatile int status;
	}

	/** Consume id -> consume. */
	public final Map<String, Consume> consumes = new ConcurrentHashMap<String, Consume>();
	/** Shop item id -> item (fields as in PaymentItem: item_id, item_name, unit_price, ...). */
	public final Map<String, JsonObject> shopItems = Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>());
	/** The application the consumer key is registered for: its coin shop is the deposit popup. */
	private final String iabAppId = CoreData.get("applicationId");

	private final PlatformServer server;
	private final Gson gson = new Gson();

	private WalletEndpoints(PlatformServer server) {
		this.server = server;
	}

	public static WalletEndpoints install(PlatformServer s) {
		final WalletEndpoints wallet = new WalletEndpoints(s);
		URI base = URI.create(Url.getGreeSecureApiEndpointWithAction("payment/"));
		final String prefix = base.getRawPath();
		s.handle(base.getHost(), prefix + "user/", request -> wallet.consume(request, request.path.substring(prefix.length() + 5)));
		s.handle(base.getHost(), prefix + "app/shop", request -> wallet.shop(request, request.path.substring(prefix.length() + 8)));
		return wallet;
	}

	/** Adds a shop item. */
	public void addShopItem(String shopItemId, String itemName, double unitPrice) {
		JsonObject item = new JsonObject();
		item.addProperty("shop_item_id", shopItemId);
		item.addProperty("item_id", "item-" + shopItemId);
		item.addProperty("item_name", itemName);
		item.addProperty("unit_price", unitPrice);
		item.addProperty("quantity", 1);
		shopItems.put(shopItemId, item);
	}

	/** rest: "<user>/app/consume/<what>" */
	private PlatformServer.Response consume(PlatformServer.Request request, String rest) {
		String user = server.userOf(request);
		if (user == null) {
			return error(401, "not signed in");
		}
		String[] parts = rest.split("/", 4);
		if (parts.length < 4 || !"app".equals(parts[1]) || !"consume".equals(parts[2])
				|| !("me".equals(parts[0]) || user.equals(parts[0]))) {
			return error(404, "not found");
		}
		String what = parts[3];
		if ("POST".equals(request.method) && ":create".equals(what)) {
			return create(request, user);
		}
		if ("POST".equals(request.method) && what.endsWith("/:commit")) {
			Consume consume = consumes.get(what.substring(0, what.length() - "/:commit".length()));
			if (consume == null || !consume.userId.equals(user)) {
				return error(404, "no such consume");
			}
			commit(consume);
			return entry(consume);
		}
		if ("GET".equals(request.method)) {
			Consume consume = consumes.get(what);
			if (consume == null || !consume.userId.equals(user)) {
				return error(404, "no such consume");
			}
			return entry(consume);
		}
		return error(405, "method not allowed");
	}

	private PlatformServer.Response create(PlatformServer.Request request, String user) {
		JsonObject body;
		try {
			body = JsonParser.parseString(request.body).getAsJsonObject();
		} catch (RuntimeException e) {
			return error(400, "malformed body");
		}
		JsonArray items = new JsonArray();
		if (body.has("shop_items")) {
			for (JsonElement id : body.getAsJsonArray("shop_items")) {
				JsonObject item = id.isJsonNull() ? null : shopItems.get(id.getAsString());
				if (item == null) {
					return error(400, "unknown shop item " + id);
				}
				items.add(item.deepCopy());
			}
		} else if (body.has("payment_items")) {
			items = body.getAsJsonArray("payment_items");
		}
		if (items.size() == 0) {
			return error(400, "no items");
		}
		Consume consume = new Consume();
		consume.consumeId = UUID.randomUUID().toString().replace("-", "");
		consume.userId = user;
		consume.orderedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		consume.items = items;
		consume.settlementUrl = "http://" + request.host + "/settlement/" + consume.consumeId;
		consume.status = STATUS_CREATED;
		consumes.put(consume.consumeId, consume);
		return entry(consume);
	}

	private void commit(Consume consume) {
		synchronized (server.balances) {
			if (consume.status != STATUS_CREATED) {
				return;
			}
			long balance = server.balances.containsKey(consume.userId) ? server.balances.get(consume.userId) : 0L;
			long total = total(consume.items);
			if (balance < total) {
				consume.status = STATUS_FAILED;
			} else {
				server.balances.put(consume.userId, balance - total);
				consume.status = STATUS_COMMITTED;
			}
		}
	}

	/** rest: "" or "?…" (list), "/item/<id>" (one item) */
	private PlatformServer.Response shop(PlatformServer.Request request, String rest) {
		if (server.userOf(request) == null) {
			return error(401, "not signed in");
		}
		List<JsonObject> all;
		synchronized (shopItems) {
			all = new ArrayList<JsonObject>(shopItems.values());
		}
		JsonObject entry = new JsonObject();
		JsonArray list = new JsonArray();
		if (rest.isEmpty()) {
			int offset;
			int limit;
			try {
				offset = Integer.parseInt(request.query.get("offset"));
				limit = Integer.parseInt(request.query.get("limit"));
			} catch (NumberFormatException e) {
				return error(400, "bad offset or limit");
			}
			for (int i = Math.max(offset, 0); i < all.size() && i < offset + limit; i++) {
				list.add(all.get(i));
			}
			entry.addProperty("offset", offset);
			entry.addProperty("limit", limit);
			entry.addProperty("has_more", offset + limit < all.size());
		} else if (rest.startsWith("/item/") && shopItems.containsKey(rest.substring(6))) {
			list.add(shopItems.get(rest.substring(6)));
		} else {
			return error(404, "no such item");
		}
		entry.add("shop_items", list);
		JsonObject response = new JsonObject();
		response.add("entry", entry);
		return PlatformServer.Response.json(200, gson.toJson(response));
	}

	private PlatformServer.Response entry(Consume consume) {
		JsonObject user = new JsonObject();
		user.addProperty("iab_app_id", iabAppId);
		user.addProperty("balance", server.balances.containsKey(consume.userId) ? server.balances.get(consume.userId) : 0L);
		user.addProperty("user_status", userStatus(consume.userId));
		JsonObject entry = new JsonObject();
		entry.addProperty("consume_id", consume.consumeId);
		entry.addProperty("orderd_time", consume.orderedTime);
		entry.add("payment_items", consume.items);
		entry.addProperty("settlement_url", consume.settlementUrl);
		entry.addProperty("status", consume.status);
		entry.add("user", user);
		JsonObject response = new JsonObject();
		response.add("entry", entry);
		return PlatformServer.Response.json(200, gson.toJson(response));
	}

	/** 0 valid, 1 under age, 2 no birthday. */
	private int userStatus(String userId) {
		Map<String, Object> profile = server.users.get(userId);
		Object birthday = profile == null ? null : profile.get("birthday");
		if (birthday == null || birthday.toString().isEmpty()) {
			return 2;
		}
		try {
			Calendar born = Calendar.getInstance();
			born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday.toString()));
			born.add(Calendar.YEAR, AGE_OF_MAJORITY);
			return born.after(Calendar.getInstance()) ? 1 : 0;
		} catch (java.text.ParseException e) {
			return 2;
		}
	}

	private static long total(JsonArray items) {
		double total = 0;
		for (JsonElement e : items) {
			JsonObject item = e.getAsJsonObject();
			total += item.get("unit_price").getAsDouble() * item.get("quantity").getAsInt();
		}
		return (long) total;
	}

	private static PlatformServer.Response error(int status, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", status);
		error.addProperty("message", message);
		return PlatformServer.Response.json(status, error.toString());
	}
}
