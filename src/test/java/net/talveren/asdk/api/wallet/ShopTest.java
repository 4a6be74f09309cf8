/*
 * Tests that Shop's list and single-item calls reach the wallet endpoints of a local
 * PlatformServer and come back as listener callbacks, which are recorded as strings. setUp starts
 * the server, installs the wallet endpoints, signs a user in and seeds three items, s1 to s3, in
 * that order. Callbacks arrive asynchronously, so each test makes a call and then waits with Await
 * until results has grown by exactly the expected count.
 */
package net.talveren.asdk.api.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.WalletEndpoints;
import net.talveren.asdk.testsupport.Await;

import org.apache.http.HeaderIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private PlatformServer server;
	private WalletEndpoints wallet;
	/**
	 * One line per callback, in arrival order; tests wait on its size and compare the whole list.
	 */
	private final List<String> results = new ArrayList<String>();

	private final Recorder listener = new Recorder();

	/**
	 * A single instance serves both listener types, so list and item results land in the same
	 * ordered list.
	 */
	private class Recorder implements Shop.ShopItemsListener, Shop.ShopItemListener {
		public void onSuccess(int offset, boolean hasMore, int limit, List<PaymentItem> items) {
			// The line is offset, hasMore, limit, page size and the first item's name.
			results.add(offset + " " + hasMore + " " + limit + " " + items.size() + " " + items.get(0).getItemName());
		}

		public void onSuccess(PaymentItem item) {
			results.add(item.getShopItemId() + ":" + item.getItemName() + ":" + item.getUnitPrice());
		}

		public void onFailure(int responseCode, HeaderIterator headers, String response) {
			results.add("failure " + responseCode + " " + response);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		wallet = WalletEndpoints.install(server);
		PaymentTest.signIn(server, Robolectric.buildActivity(Activity.class).setup().get());
		wallet.addShopItem("s1", "Potion", 30);
		wallet.addShopItem("s2", "Elixir", 120);
		wallet.addShopItem("s3", "Sword", 500);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadItemsGivesTheServersPage() {
		// Offset 1 and limit 1 over the seeded s1, s2, s3 give one item, Elixir, and hasMore is
		// true because s3 remains, hence "1 true 1 1 Elixir".
		new Shop().loadItems(1, 1, listener);
		Await.until(() -> results.size() == 1);
		assertEquals(Arrays.asList("1 true 1 1 Elixir"), results);
	}

	@Test
	public void loadItemGivesTheFirstItemOrFailsAsAMalformedListDoes() {
		// Only the path of the item endpoint is taken, so the extra handler sits where Shop
		// requests an item id appended to that path.
		String path = URI.create(Url.getGreeSecureApiEndpointWithAction("payment/app/shop/item/")).getPath();
		// A truncated JSON body with status 200: Shop must report a parse failure through
		// onFailure with code 200 and the raw body.
		server.handle(null, path + "broken", request -> PlatformServer.Response.json(200, "{\"entry\":{\"shop_items\":"));
		for (String id : new String[] {"s3", "unknown", "broken"}) {
			// The target size is fixed before each call, so each wait ends only after that call's
			// own callback and the three results keep their loop order.
			int expected = results.size() + 1;
			new Shop().loadItem(id, listener);
			Await.until(() -> results.size() == expected);
		}
		// s3 gives Sword with its price printed as a double, 500.0; the unknown id gives the
		// server's 404 body unchanged.
		assertEquals(Arrays.asList("s3:Sword:500.0", "failure 404 {\"code\":404,\"message\":\"no such item\"}",
				"failure 200 {\"entry\":{\"shop_items\":"), results);
		// A non-numeric unit_price on s1 makes the first page fail although the status is 200;
		// only the prefix is checked, since the body is the server's full JSON.
		wallet.shopItems.get("s1").addProperty("unit_price", "free");
		new Shop().loadItems(0, 1, listener);
		Await.until(() -> results.size() == 4);
		assertTrue(results.get(3), results.get(3).startsWith("failure 200 {"));
	}
}
