/*
 * Exercises Payment and Shop against a PlatformServer with wallet and sign-in endpoints. setUp
 * signs in a user who has 1000 coins and a 1980 birthday under USER. A request creates a consume
 * on the server and shows an approval dialog. open finds the new consume id by diffing the
 * endpoint's consume keys, and click presses a dialog button and drains the main looper so the
 * commit or cancel runs. Outcomes are read from four recordings: listener calls, handler messages,
 * platform events written as class/event/results, and the event instances.
 */
package net.talveren.asdk.api.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.SignInEndpoints;
import net.talveren.asdk.stub.WalletEndpoints;
import net.talveren.asdk.testsupport.Await;
import net.talveren.asdk.testsupport.Browser;

import org.apache.http.HeaderIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Key of the balance and profile entries the tests set and read on the server.
	 */
	static final String USER = "1001";

	private PlatformServer server;
	private WalletEndpoints wallet;
	private Activity activity;
	/** Listener calls (see Recorder), handler messages, platform events and their instances. */
	private final List<String> calls = new ArrayList<String>();
	private final List<Integer> messages = new ArrayList<Integer>();
	private final List<String> events = new ArrayList<String>();
	private final Set<Object> instances = new HashSet<Object>();
	/**
	 * The approval dialog last returned by open. The next open waits for a different one, so a
	 * dialog still showing is not taken twice.
	 */
	private AlertDialog dialog;

	private final Recorder listener = new Recorder();

	/** Records each callback of every payment listener type in {@link #calls}. */
	private class Recorder implements Payment.RequestListener, Payment.StatusListener, Payment.VerifyListener,
			Payment.PaymentListener {
		public void onSuccess(String id, PaymentItem[] items) {
			// Only the first item's name and the item count are kept. Two items with Sword first
			// give success <id> Sword 2.
			calls.add("success " + id + " " + items[0].getItemName() + " " + items.length);
		}

		public void onCancel(String id, PaymentItem[] items) {
			calls.add("cancel " + id);
		}

		public void onFailure(String id, PaymentItem[] items, int code) {
			calls.add("failure " + code + " " + id);
		}

		public void onSuccess(int status, HeaderIterator headers, String id) {
			calls.add("success " + status + " " + id);
		}

		public void onCancel(int status, HeaderIterator headers, String id) {
			calls.add("cancel " + status + " " + id);
		}

		public void onFailure(int status, HeaderIterator headers, String id, String message) {
			calls.add("failure " + status + " " + id + " " + message);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		wallet = WalletEndpoints.install(server);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		signIn(server, activity);
		// Enough coins and a 1980 birthday let an approved dialog commit without any extra
		// confirmation, as the first test shows.
		server.balances.put(USER, 1000L);
		server.users.get(USER).put("birthday", "1980-04-01");
		// A listener is added in every setUp. Each event is written from its class type, event
		// type and results, for example 105/1/7, and its instance is collected.
		GreePlatform.addEventListener(params -> {
			events.add(GreePlatformListener.getClassType(params) + "/" + GreePlatformListener.getEventType(params) + "/"
					+ params.get(GreePlatformListener.KEY_RESULTS));
			instances.add(params.get(GreePlatformListener.KEY_INSTANCE));
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void signIn(PlatformServer server, Activity activity) throws Exception {
		SignInEndpoints.install(server);
		Browser.signIn(activity);
	}

	@Test
	public void payShowsTheApprovalDialogAndCommitsOnPurchase() {
		// Sword at 100.0 twice plus Shield at 50.5 once. The dialog shows Shield as 50 coins and a
		// total of 250, and the commit takes those 250 coins: 1000 − 250 = 750.
		String id = open(new Payment(Arrays.asList(new PaymentItem("i1", "Sword", 100.0, 2),
				new PaymentItem("i2", "Shield", 50.5, 1))));
		// The create request carries each item with its id, name, unit price as a decimal, and
		// quantity.
		assertTrue(lastBody().contains("\"payment_items\":[{\"item_id\":\"i1\",\"item_name\":\"Sword\",\"unit_price\":100.0,\"quantity\":2}"));
		// The progress dialog shown while the consume was created is no longer showing once the
		// approval dialog is up.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
		TextView view = (TextView) shadowOf(dialog).getView();
		assertEquals("Confirm payment", shadowOf(dialog).getTitle().toString());
		assertEquals("Sword\nPrice: 100 coins\nQuantity: 2\nShield\nPrice: 50 coins\nQuantity: 1\n\nTotal: 250 coins\n"
				+ "Balance: 1000 coins\n\nPayment history", view.getText().toString().trim());
		URLSpan[] links = ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class);
		// The Payment history text links to the settlement URL that the endpoint stored for this
		// consume.
		assertEquals(wallet.consumes.get(id).settlementUrl, links[0].getURL());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// OPENED and then DONE mark the end of the commit, so two messages are awaited.
		Await.until(() -> messages.size() == 2);
		assertEquals(Arrays.asList("success " + id + " Sword 2"), calls);
		assertEquals(750L, (long) server.balances.get(USER));
		assertEquals(Arrays.asList(Payment.OPENED, Payment.DONE), messages);
		assertEquals(Arrays.asList("105/1/7", "105/2/8"), events);
		// Both events carry the approval dialog as their instance.
		assertEquals(new HashSet<Object>(Arrays.asList(dialog)), instances);
	}

	@Test
	public void cancelAndCommitStatusesEndThePayment() {
		String cancelled = open(new Payment(items(100)));
		// Declined in the dialog: the consume stays STATUS_CREATED on the server, as checked
		// below.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// A consume cancelled on the server meanwhile: the commit answers status 3.
		String gone = open(new Payment(items(100)));
		// The consume is marked cancelled on the server while the dialog is open, so the commit
		// answers with a status that ends in cancel.
		wallet.consumes.get(gone).status = WalletEndpoints.STATUS_CANCELLED;
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The second payment must finish before the balance changes below, since open waits only
		// for a new dialog, not for the previous commit.
		Await.until(() -> calls.size() == 2);
		// Coins spent meanwhile: the commit fails on the server and answers another status.
		String failed = open(new Payment(items(100)));
		// After the dialog opens, the balance drops to 50, so the 100-coin commit fails. The
		// consume becomes STATUS_FAILED and 50 coins remain.
		server.balances.put(USER, 50L);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// Six messages: one OPENED and one closing message for each of the three payments.
		Await.until(() -> messages.size() == 6);

		// A consume cancelled on the server reports the same cancel as the user's own decline. A
		// failed commit reports ERROR_CODE_INVALID_STATUS with the ABORTED message.
		assertEquals(Arrays.asList("cancel " + cancelled, "cancel " + gone,
				"failure " + Payment.ERROR_CODE_INVALID_STATUS + " " + failed), calls);
		assertEquals(Arrays.asList(Payment.OPENED, Payment.CANCELLED, Payment.OPENED, Payment.CANCELLED,
				Payment.OPENED, Payment.ABORTED), messages);
		assertEquals(Arrays.asList("105/1/7", "105/3/10", "105/1/7", "105/3/10", "105/1/7", "105/2/9"), events);
		assertEquals(WalletEndpoints.STATUS_CREATED, wallet.consumes.get(cancelled).status);
		assertEquals(WalletEndpoints.STATUS_FAILED, wallet.consumes.get(failed).status);
		assertEquals(50L, (long) server.balances.get(USER));
	}

	@Test
	public void shopItemsAreSentByTheirIds() {
		// Items loaded from the shop carry their shop ids, so a payment built from them sends
		// shop_items by id and no payment_items.
		wallet.addShopItem("s1", "Potion", 30);
		wallet.addShopItem("s2", "Elixir", 120);
		final List<PaymentItem> loaded = new ArrayList<PaymentItem>();
		new Shop().loadItems(0, 10, new Shop.ShopItemsListener() {
			public void onSuccess(int offset, boolean hasMore, int limit, List<PaymentItem> items) {
				loaded.addAll(items);
			}

			public void onFailure(int responseCode, HeaderIterator headers, String response) {
			}
		});
		Await.until(() -> loaded.size() == 2);
		open(new Payment(loaded));
		assertTrue(lastBody(), lastBody().contains("\"shop_items\":[\"s1\",\"s2\"]") && !lastBody().contains("payment_items"));
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// The String[] constructor sends the given shop ids directly.
		open(new Payment(new String[] {"s2"}));
		assertTrue(lastBody(), lastBody().contains("\"shop_items\":[\"s2\"]"));
	}

	@Test
	public void notEnoughCoinsOpensTheDepositPopup() {
		// 100 coins against a 250-coin order fails with ERROR_CODE_INSUFFICIENT_COIN. It starts
		// PurchaseActivity with consume_coin 250 and no approval dialog is shown.
		server.balances.put(USER, 100L);
		// The ids are snapshotted by hand because open is not used here. The consume is still
		// created before the failure.
		Set<String> before = new HashSet<String>(wallet.consumes.keySet());
		new Payment(Arrays.asList(new PaymentItem("i1", "Sword", 100.0, 2), new PaymentItem("i2", "Shield", 50.5, 1)))
				.request(activity, (Payment.RequestListener) listener);
		Await.until(() -> !calls.isEmpty());
		String id = newConsume(before);
		assertEquals("failure " + Payment.ERROR_CODE_INSUFFICIENT_COIN + " " + id, calls.get(0));
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(250L, popup.getLongExtra("consume_coin", 0));
		assertEquals("10000", popup.getStringExtra("app_id"));
		assertNull(approvalDialog());
	}

	@Test
	public void underAgeAndNoBirthdayUsersConfirmBeforeCommit() {
		// A birthday on January 1, ten years before the current year, makes the user exactly ten.
		// That brings up the minor confirmation after approval.
		server.users.get(USER).put("birthday", (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10) + "-01-01");
		String minor = open(new Payment(items(100)));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		AlertDialog alert = approvalDialog();
		assertEquals("Purchase by a minor", shadowOf(alert).getTitle().toString());
		TextView message = (TextView) shadowOf(alert).getView();
		// The minor confirmation links to the information-for-minors URL.
		assertEquals(Url.getInformationForMinorsUrl(),
				((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0].getURL());
		// Accepting the minor confirmation commits 100 coins, which is why 900 remain at the end.
		click(alert, AlertDialog.BUTTON_POSITIVE);
		Await.until(() -> calls.size() == 1);

		// With no birthday, a different confirmation appears. Declining it cancels and leaves the
		// consume at STATUS_CREATED.
		server.users.get(USER).remove("birthday");
		String unknown = open(new Payment(items(100)));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		alert = approvalDialog();
		assertEquals("Birthday not set", shadowOf(alert).getTitle().toString());
		click(alert, AlertDialog.BUTTON_NEGATIVE);
		Await.until(() -> calls.size() == 2);

		assertEquals(Arrays.asList("success " + minor + " Sword 1", "cancel " + unknown), calls);
		assertEquals(900L, (long) server.balances.get(USER));
		assertEquals(WalletEndpoints.STATUS_CREATED, wallet.consumes.get(unknown).status);
	}

	@Test
	public void verifyAndGetStatusReadTheConsumeBack() {
		String paid = open(new Payment(items(100)));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Await.until(() -> calls.size() == 1);
		String cancelled = open(new Payment(items(100)));
		wallet.consumes.get(cancelled).status = WalletEndpoints.STATUS_CANCELLED;
		String pending = open(new Payment(items(100)));
		// Calls are cleared so each id adds exactly two entries, verify's first and then
		// getStatus's.
		calls.clear();
		for (String id : new String[] {paid, cancelled, pending, "unknown"}) {
			Payment.verify(id, listener);
			// Waiting on odd and even counts works only because each call adds exactly one entry.
			Await.until(() -> calls.size() % 2 == 1);
			Payment.getStatus(id, listener);
			Await.until(() -> calls.size() % 2 == 0);
		}
		// The paid consume gives success 200 from verify and its items from getStatus. Cancelled
		// and pending consumes fail getStatus with 3. The unknown id gives 400 from verify and 0
		// from getStatus.
		assertEquals(Arrays.asList("success 200 " + paid, "success " + paid + " Sword 1",
				"cancel 200 " + cancelled, "failure 3 " + cancelled,
				"failure 200 " + pending + " the transaction is invalid status", "failure 3 " + pending,
				"failure 400 unknown verify request failed", "failure 0 unknown"), calls);
	}

	@Test
	public void deprecatedRequestMapsResultsToStatusCodes() {
		server.balances.put(USER, 100L);
		// The deprecated PaymentListener request with 100 coins against 200 fails and passes the
		// server's message through.
		new Payment(items(200)).request(activity, (Payment.PaymentListener) listener);
		Await.until(() -> calls.size() == 1);
		server.balances.put(USER, 1000L);
		new Payment(items(100)).request(activity, (Payment.PaymentListener) listener);
		// open is not used here, so the approval dialog is awaited directly.
		Await.until(() -> approvalDialog() != null);
		click(approvalDialog(), AlertDialog.BUTTON_NEGATIVE);
		Await.until(() -> calls.size() == 2);
		new Payment(items(100)).request(activity, (Payment.PaymentListener) listener);
		Await.until(() -> approvalDialog() != null);
		click(approvalDialog(), AlertDialog.BUTTON_POSITIVE);
		Await.until(() -> calls.size() == 3);
		// Consume ids are matched as word characters because the deprecated listener's ids are not
		// collected.
		assertTrue(calls.get(0), calls.get(0).matches("failure 200 \\w+ This user does not have enough coins\\."));
		assertTrue(calls.get(1), calls.get(1).matches("cancel 0 \\w+"));
		assertTrue(calls.get(2), calls.get(2).matches("success 200 \\w+"));
		// Only the approved 100-coin payment was taken: 1000 − 100 = 900.
		assertEquals(900L, (long) server.balances.get(USER));
	}

	private static List<PaymentItem> items(double price) {
		// A single Sword at the given price, quantity 1.
		return Arrays.asList(new PaymentItem("i1", "Sword", price, 1));
	}

	/** Requests the payment and waits for its approval dialog; returns the new consume's id. */
	private String open(Payment payment) {
		// Ids are snapshotted before the request, so newConsume can pick out the one it creates.
		Set<String> before = new HashSet<String>(wallet.consumes.keySet());
		// The handler is bound to the main looper, so its messages are recorded when that looper
		// runs, as in click.
		payment.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				messages.add(msg.what);
			}
		}).request(activity, (Payment.RequestListener) listener);
		// Comparing with the previous dialog stops one that is still showing from being taken as
		// the new one.
		Await.until(() -> approvalDialog() != null && approvalDialog() != dialog);
		dialog = approvalDialog();
		return newConsume(before);
	}

	private String newConsume(Set<String> before) {
		Set<String> ids = new HashSet<String>(wallet.consumes.keySet());
		ids.removeAll(before);
		// Takes the only new id. With none, next() throws NoSuchElementException; with several,
		// which one is returned is not defined.
		return ids.iterator().next();
	}

	/** The showing dialog on top that is not a progress dialog, or null. */
	private static AlertDialog approvalDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Scans from the newest shown dialog back and skips dismissed ones.
		// android.app.ProgressDialog extends AlertDialog, so it is excluded explicitly.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click queued there before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastBody() {
		// Searches newest first for the last request whose path ends in :create, the one that
		// creates a consume. Returns null if there is none.
		for (int i = server.requests.size() - 1; i >= 0; i--) {
			if (server.requests.get(i).path.endsWith(":create")) {
				return server.requests.get(i).body;
			}
		}
		return null;
	}
}
