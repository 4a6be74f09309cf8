// Stand-in for the platform's coin purchase (billing) endpoints (tests only): products, commits, locks and pages held in memory.
package net.talveren.asdk.stub;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.billing.BillingUrl;
import net.talveren.asdk.core.util.CoreData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On the payment host ({@code BillingUrl}'s, at install time), path {@code /}, by the query:
 * <ul>
 * <li>{@code mode=top&course=coin_once_local&src_app_id=[&consume_coin=]}: the coin shop page, a link
 * {@code greeapp<applicationId>://purchase?product_id=} per product of {@link #products} and the history link
 * {@code greeapp<applicationId>://deposit-history}.</li>
 * <li>{@code mode=once&act=google_iab_local_product_list}: {@code {"products": [{"product_id", "name"}, ...]}}.</li>
 * <li>{@code mode=once&act=google_iab_local_commit}, POST {@code {"json": <purchase JSON>, "signature"}}: credits the
 * product's coins to the user named in the purchase's {@code developerPayload} ({@code user_id=..,app_id=..}) and
 * answers {@code {"status": 0, "results": [{order_id, product_id, coins, balance}]}}; an order committed before answers
 * status -1 with its first results and credits nothing; an unknown user or product, or a purchase that is not in the
 * purchased state, is refused with status -3.</li>
 * <li>{@code mode=once&act=google_iab_local_transaction_lock} (signed), DELETE: releases the user's lock;
 * {@code {"status": 0}}, 401 without a signed-in user.</li>
 * <li>{@code mode=static&act=page&page=resources_purchase_list}: the purchase history page's texts (title and the
 * column names date, product, state, order_id).</li>
 * </ul>
 */
public class BillingEndpoints {
	public static class Product {
		public final String name;
		public final long coins;

		public Product(String name, long coins) {
			this.name = name;
			this.coins = coins;
		}
	}

	/** Product id -> product (name, coins it credits). */
	public final Map<String, Product> products = Collections.synchronizedMap(new LinkedHashMap<String, Product>());
	/** Order id -> the results of its first commit. */
	public final Map<String, JSONArray> commits = new ConcurrentHashMap<String, JSONArray>();

	private final PlatformServer server;

	private BillingEndpoints(PlatformServer server) {
		this.server = server;
		products.put("jp.talveren.greeapp.item.local100", new Product("100 coins", 100));
		products.put("jp.talveren.greeapp.item.local500", new Product("500 coins", 500));
	}

	public static BillingEndpoints install(PlatformServer s) {
		final BillingEndpoints billing = new BillingEndpoints(s);
		BillingUrl.initialize();
		String host = URI.create(BillingUrl.getCommitUrl()).getHost();
		s.handle(host, "/", request -> {
			try {
				return billing.answer(request);
			} catch (JSONException e) {
				return PlatformServer.Response.text(400, String.valueOf(e));
			}
		});
		return billing;
	}

	private PlatformServer.Response answer(PlatformServer.Request request) throws JSONException {
		String mode = String.valueOf(request.query.get("mode"));
		String act = String.valueOf(request.query.get("act"));
		if (mode.equals("top") && "coin_once_local".equals(request.query.get("course"))) {
			return coinShop(request);
		} else if (mode.equals("static") && "resources_purchase_list".equals(request.query.get("page"))) {
			return PlatformServer.Response.json(200, new JSONObject().put("title", "Purchase history")
					.put("date", "Date").put("product", "Item").put("state", "State").put("order_id", "Order")
					.toString());
		} else if (act.equals("google_iab_local_product_list")) {
			JSONArray list = new JSONArray();
			synchronized (products) {
				for (Map.Entry<String, Product> p : products.entrySet()) {
					list.put(new JSONObject().put("product_id", p.getKey()).put("name", p.getValue().name));
				}
			}
			return PlatformServer.Response.json(200, new JSONObject().put("products", list).toString());
		} else if (act.equals("google_iab_local_commit") && request.method.equals("POST")) {
			return commit(new JSONObject(request.body));
		} else if (act.equals("google_iab_local_transaction_lock") && request.method.equals("DELETE")) {
			if (server.userOf(request) == null) {
				return PlatformServer.Response.text(401, "not signed in");
			}
			return PlatformServer.Response.json(200, "{\"status\":0}");
		}
		return PlatformServer.Response.text(404, "unknown action");
	}

	private PlatformServer.Response coinShop(PlatformServer.Request request) {
		String scheme = "greeapp" + CoreData.get("applicationId") + "://";
		StringBuilder html = new StringBuilder("<html><body><h1>Coin shop</h1>");
		if (request.query.containsKey("consume_coin")) {
			html.append("<p>Coins needed: ").append(request.query.get("consume_coin")).append("</p>");
		}
		synchronized (products) {
			for (Map.Entry<String, Product> p : products.entrySet()) {
				html.append("<p><a href=\"").append(scheme).append("purchase?product_id=").append(p.getKey())
						.append("\">").append(p.getValue().name).append("</a></p>");
			}
		}
		html.append("<p><a href=\"").append(scheme).append("deposit-history\">History</a></p></body></html>");
		return PlatformServer.Response.html(html.toString());
	}

	private synchronized PlatformServer.Response commit(JSONObject body) throws JSONException {
		JSONObject purchase = new JSONObject(body.getString("json"));
		String orderId = purchase.getString("orderId");
		JSONArray earlier = commits.get(orderId);
		if (earlier != null) {
			return status(-1, earlier);
		}
		String user = null;
		for (String pair : purchase.optString("developerPayload").split(",")) {
			if (pair.startsWith("user_id=")) {
				user = pair.substring("user_id=".length());
			}
		}
		Product product = products.get(purchase.optString("productId"));
		if (user == null || !server.users.containsKey(user) || product == null
				|| purchase.optInt("purchaseState", -1) != 0) {
			return status(-3, null);
		}
		long balance = server.balances.merge(user, product.coins, Long::sum);
		JSONArray results = new JSONArray().put(new JSONObject().put("order_id", orderId)
				.put("product_id", purchase.getString("productId")).put("coins", product.coins).put("balance", balance));
		commits.put(orderId, results);
		return status(0, results);
	}

	private static PlatformServer.Response status(int status, JSONArray results) throws JSONException {
		JSONObject json = new JSONObject().put("status", status);
		if (results != null) {
			json.put("results", results);
		}
		return PlatformServer.Response.json(200, json.toString());
	}
}
