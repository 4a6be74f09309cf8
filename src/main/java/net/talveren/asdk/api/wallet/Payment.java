package net.talveren.asdk.api.wallet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.wallet.Deposit;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * The Payment class provides the function to make payments at GREE Platform.
 * <p>Instantiate Payment with a PaymentItem.
 * <p>Call {@link #request(Context, RequestListener)} to show the approval view.
 * <p>Additional process is needed if you make your own payment settlement system.
 * After payment, call {@link #verify(String, VerifyListener)} at the application server.
 */
public final class Payment {

	/**
	 * The error code for general failures.
	 */
	public static final int ERROR_CODE_GENERAL = 0;
	/**
	 * The error code if there is an error in the GREE Platform code preparation.
	 */
	public static final int ERROR_CODE_NOT_READY = 1;
	/**
	 * The error code if the user has insufficient balance.
	 */
	public static final int ERROR_CODE_INSUFFICIENT_COIN = 2;
	/**
	 * The error code if the payment status is unexpected.
	 */
	public static final int ERROR_CODE_INVALID_STATUS = 3;

	/**
	 * Handler message codes passed to sendMessage as Message.what. PaymentDialog sends OPENED when
	 * the approval view shows, DONE on success, CANCELLED on cancel, and ABORTED on failure or
	 * dismiss. These are a separate range from the ERROR_CODE_* values.
	 */
	public static final int OPENED = 7;
	public static final int DONE = 8;
	public static final int ABORTED = 9;
	public static final int CANCELLED = 10;

	/**
	 * Values of ResponseEntry.status from the server. Only 2 counts as paid and only 3 as
	 * cancelled; verify, getStatus and commit treat any other value as a failure.
	 */
	private static final int STATUS_SUCCESS = 2;
	private static final int STATUS_CANCEL = 3;

	private static final String TAG = Payment.class.getSimpleName();
	/**
	 * Static, so setDebug also controls logging in the static verify and getStatus paths and in
	 * every instance.
	 */
	private static boolean debug = false;

	private IPerformanceManager mManager;
	private PaymentDialog mPaymentDialog;
	private AlertDialog mAlertDialog;
	private ConsumeRequest mRequestData;
	private Response mResponseData;
	private Handler mHandler;
	private String mCallbackUrl;

	/**
	 * Show/hide the debug logs.
	 * @param set
	 */
	public static void setDebug(boolean set) {
		debug = set;
	}

	/**
	 * Creates an instance of Payment.
	 * The parameter <code>name</code> is no longer used.
	 * Instead, <code>shopItemIds</code> should be used.
	 * @param name
	 * @param paymentItems
	 */
	@Deprecated
	public Payment(String name, List<PaymentItem> paymentItems) {
		this(paymentItems);
	}

	/**
	 * Creates an instance of Payment.
	 * @param paymentItems
	 */
	public Payment(List<PaymentItem> paymentItems) {
		this.mManager = Injector.getInstance(IPerformanceManager.class);
		// Only the first item decides the request shape. If it has a shop item id, every item is
		// sent as a shop item id in list order, and a null id from a later item is copied as is.
		// Otherwise the PaymentItem list itself is sent. A null list goes to PaymentItemRequest
		// holding null.
		if(paymentItems != null && paymentItems.get(0).getShopItemId() != null) {
			String[] shopItemIds = new String[paymentItems.size()];
			for (int i=0; i<shopItemIds.length; i++) {
				shopItemIds[i] = paymentItems.get(i).getShopItemId();
			}
			this.mRequestData = new ShopItemRequest(shopItemIds);
		} else {
			this.mRequestData = new PaymentItemRequest(paymentItems);
		}
	}

	/**
	 * Creates an instance of Payment.
	 * @param shopItemIds
	 */
	public Payment(String[] shopItemIds) {
		this.mManager = Injector.getInstance(IPerformanceManager.class);
		this.mRequestData = new ShopItemRequest(shopItemIds);
	}

	/**
	 * Registers a handler for receiving the messages
	 * regarding the payment operations from the GREE platform.
	 * @param handler
	 * @return
	 */
	public Payment setHandler(Handler handler) {
		mHandler = handler;
		return this;
	}

	/**
	 * Sets the callback url which is sent with the commit request.
	 * @param url
	 * @return
	 */
	public Payment setCallbackUrl(String url) {
		mCallbackUrl = url;
		return this;
	}

	/**
	 * The payment request method with callback.
	 * This method is deprecated.(<a href="#request(android.content.Context, net.talveren.asdk.api.wallet.Payment.RequestListener)">request(Context context, RequestListener listener)</a>) is now available.)
	 * @param context
	 * @param listener
	 */
	@Deprecated
	public void request(final Context context, final PaymentListener listener) {

		// Adapts RequestListener to the older HTTP-style callback. Status codes are synthesized
		// here and do not come from a real response.
		request(context, new RequestListener() {

			@Override
			public void onSuccess(String paymentId, PaymentItem[] paymentItems) {
				if(listener != null) {
					listener.onSuccess(HttpStatus.SC_OK, null, paymentId);
				}
			}

			@Override
			public void onFailure(String paymentId, PaymentItem[] paymentItems, int errCode) {
				if(listener != null) {
					// Defaults to 400 with a generic message. Insufficient coins and invalid
					// status are reported as 200 because the server did answer; every other code
					// keeps 400.
					int httpStatusCode = HttpStatus.SC_BAD_REQUEST;
					String message = "The payment request failed";

					switch (errCode) {
					case ERROR_CODE_INSUFFICIENT_COIN:
						httpStatusCode = HttpStatus.SC_OK;
						message = "This user does not have enough coins.";
						break;
					case ERROR_CODE_INVALID_STATUS:
						httpStatusCode = HttpStatus.SC_OK;
						message = "The transaction status is illegal";
						break;
					}

					listener.onFailure(httpStatusCode, null, paymentId, message);
				}
			}

			@Override
			public void onCancel(String paymentId, PaymentItem[] paymentItems) {
				if(listener != null) {
					// Cancel always reports status code 0.
					listener.onCancel(0, null, paymentId);
				}
			}

		});
	}

	/**
	 * The payment request method with callback.
	 * <p>The {@link PaymentDialog} is shown if the payment transaction is created.
	 * Otherwise, the listener's onFailure will be called.
	 * @param context
	 * @param listener
	 */
	public void request(final Context context, final RequestListener listener) {
		// The progress dialog covers only the create round trip. Both outcomes dismiss it before
		// anything else happens.
		final ProgressDialog pd = new ProgressDialog(context);
		pd.init(null, null, true);
		pd.show();

		create(context, new CreateListener() {

			@Override
			public void onSuccess(String paymentId, PaymentItem[] paymentItems, long balance,
					String serttlementUrl) {
				pd.dismiss();
				// Built only after create succeeded, so the dialog can read items, balance and the
				// settlement URL from mResponseData.
				mPaymentDialog = new PaymentDialog(context, Payment.this, listener);
				mPaymentDialog.show();
			}

			@Override
			public void onFailure(String paymentId, PaymentItem[] paymentItem, int errCode) {
				pd.dismiss();
				if(listener != null) {
					listener.onFailure(paymentId, paymentItem, errCode);
				}
			}

		});
	}

	/**
	 * Request to check the validity of the payment.
	 * @param paymentId
	 * @param listener
	 */
	public static void verify(final String paymentId, final VerifyListener listener) {
		get(paymentId, new GetListener() {

			@Override
			public void onSuccess(ResponseEntry entry) {
				if(listener != null) {
					if(entry != null) {
						// Status 2 maps to onSuccess and 3 to onCancel. A null entry or any other
						// status maps to onFailure with 200. The id falls back to the caller's
						// paymentId when there is no entry.
						int status = entry.status;
						if(status == STATUS_SUCCESS) {
							listener.onSuccess(HttpStatus.SC_OK, null, entry.consume_id);
							return;
						}
						else if(status == STATUS_CANCEL) {
							listener.onCancel(HttpStatus.SC_OK, null, entry.consume_id);
							return;
						}
					}
					listener.onFailure(HttpStatus.SC_OK, null, entry != null ? entry.consume_id : paymentId, "the transaction is invalid status");
				}
			}

			@Override
			public void onFailure(String paymentId, int errCode) {
				if(listener != null) {
					// Transport or parse failure maps to 400. The errCode from get is dropped.
					listener.onFailure(HttpStatus.SC_BAD_REQUEST, null, paymentId, "verify request failed");
				}
			}
		});
	}

	/**
	 * Requests to create a payment transaction with callback.
	 * @param context
	 * @param listener
	 */
	public void create(final Context context, final CreateListener listener) {
		// 72: performance index of the payment create request
		PerformanceData performData = mManager.createData(PerformanceIndexMap.PerformanceFlowIndex.OS, 72);
		mManager.recordData(performData, "url_load_start");

		// The body holds platform and consume_type plus either shop_items or payment_items,
		// depending on the request class chosen in the constructor.
		final String body = Injector.getInstance(Gson.class).toJson(mRequestData);
		// User "me" and no consume id give ".../payment/user/me/app/consume/:create".
		final String url = getConsumeUrl("me", null);
		debug(url);

		new JsonClient().oauth(url, HttpPost.METHOD_NAME, null, body, false, new OnResponseCallback<String>() {

			@Override
			public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
				debug("Received : " + response);
				mManager.recordData(performData, "url_load_end");
				mManager.flushData(performData);
				try {
					// Stored before the coin check, so commit and the getters see this entry even
					// after an insufficient-coin failure.
					mResponseData = Injector.getInstance(Gson.class).fromJson(
							response, Response.class);
					ResponseEntry entry = mResponseData.entry;
					if(!entry.isEnoughCoins()) {
						// The total is truncated to long before the deposit popup. Example:
						// 100.0×2 + 50.5×1 = 250.5, so 250 is requested. The popup is launched
						// before the listener hears the failure.
						Deposit.launchDepositPopup(context, entry.user.iab_app_id, (long) getTotalAmmount(entry.payment_items));

						if(listener != null) {
							listener.onFailure(entry.consume_id, entry.payment_items, ERROR_CODE_INSUFFICIENT_COIN);
						}
					} else {
						if(listener != null) {
							listener.onSuccess(entry.consume_id, entry.payment_items, entry.user.balance, entry.settlement_url);
						}
					}
				}
				catch (Exception e) {
					// JsonSyntaxException
					if(listener != null) {
						// Any exception lands here, including a null entry or user when
						// isEnoughCoins runs. The result is ERROR_CODE_GENERAL with no id or
						// items.
						listener.onFailure(null, null, ERROR_CODE_GENERAL);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
				debug("ResponseCode:" + statusCode + " Response:" + response);
				mManager.recordData(performData, "url_laod_error");
				mManager.flushData(performData);
				if(listener != null) {
					listener.onFailure(null, null, ERROR_CODE_GENERAL);
				}
			}

		});
	}

	/**
	 * Requests the payment status with callback.
	 * @param paymentId
	 * @param listener
	 */
	public static void getStatus(final String paymentId, final StatusListener listener) {
		get(paymentId, new GetListener() {

			@Override
			public void onSuccess(ResponseEntry entry) {
				if(listener != null) {
					// Only status 2 succeeds here. A cancelled payment (3) is reported as
					// ERROR_CODE_INVALID_STATUS. A null entry throws inside get's try block and
					// comes back as onFailure(paymentId, null, ERROR_CODE_GENERAL).
					if(entry.status == STATUS_SUCCESS) {
						listener.onSuccess(entry.consume_id, entry.payment_items);
					}
					else {
						listener.onFailure(entry.consume_id, entry.payment_items, ERROR_CODE_INVALID_STATUS);
					}
				}
			}

			@Override
			public void onFailure(String paymentId, int errorCode) {
				if(listener != null) {
					listener.onFailure(paymentId, null, errorCode);
				}
			}
		});
	}

	/**
	 * Requests the information of GET method.
	 * @param paymentId
	 * @param listener
	 */
	private static void get(final String paymentId, final GetListener listener) {
		// Uses the real OAuth user id rather than "me". Example:
		// ".../payment/user/<id>/app/consume/<paymentId>?platform=android". A null or empty
		// paymentId takes the ":create" branch of getConsumeUrl.
		final String url = getConsumeUrl(Injector.getInstance(IAuthorizer.class).getOAuthUserId(), paymentId);
		debug(url);

		final IPerformanceManager manager = Injector.getInstance(IPerformanceManager.class);
		// 66: performance index of the payment status request
		final PerformanceData performData = manager.createData(
				PerformanceIndexMap.PerformanceFlowIndex.OS, 66);
		manager.recordData(performData, "url_load_start");

		new JsonClient().oauth2(url, HttpGet.METHOD_NAME, null, false, new OnResponseCallback<String>() {

			@Override
			public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
				debug("Received : " + response);
				manager.recordData(performData, "url_load_end");
				// Flushed on both the success and the failure path.
				manager.flushData(performData);
				try {
					Response data = Injector.getInstance(Gson.class).fromJson(response, Response.class);
					// The listener runs inside the try. Any exception it throws, such as a null
					// entry dereference, is turned into onFailure(paymentId, ERROR_CODE_GENERAL).
					if(listener != null) {
						listener.onSuccess(data.entry);
					}
				}
				catch (Exception e) {
					//NullPointerException, JsonSyntaxException
					if(listener != null) {
						listener.onFailure(paymentId, ERROR_CODE_GENERAL);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
				debug("ResponseCode:" + statusCode + " Response:" + response);
				manager.recordData(performData, "url_laod_error");
				manager.flushData(performData);
				if(listener != null) {
					listener.onFailure(paymentId, ERROR_CODE_GENERAL);
				}
			}

		});
	}

	/**
	 * Determines the payment.
	 * @param context
	 * @param listener
	 */
	public void commit(final Context context, final CommitListener listener) {
		// Needs a stored create response. Without one the result is ERROR_CODE_NOT_READY, and no
		// request is sent.
		if(mResponseData == null || mResponseData.entry == null) {
			if(listener != null) {
				listener.onFailure(null, null, ERROR_CODE_NOT_READY);
			}
		}
		else {
			final ResponseEntry entry = mResponseData.entry;
			// When the user status needs confirmation, the alert is shown first and commit runs
			// only from its purchase button. A null dialog means commit right away.
			mAlertDialog = createAlertDialog(context, entry, listener);
			if(mAlertDialog != null) {
				mAlertDialog.show();
			}
			else {
				commit(entry, listener);
			}
		}
	}

	/**
	 * Returns the AlertDialog.
	 * @param context
	 * @param entry
	 * @param listener
	 * @return AlertDialog
	 */
	private AlertDialog createAlertDialog(Context context, final ResponseEntry entry, final CommitListener listener) {
		AlertDialog dialog = null;
		String title = "";
		final User user = entry.user;
		// A null user, a valid user or an unknown status gets no dialog, so the purchase is
		// committed directly.
		if(user != null && user.user_status != User.STATUS_VALID) {
			switch (user.user_status) {
			case User.STATUS_UNDER_AGE:
				title = context.getString(RR.string("gree_payment_alert_title_under_age"));
				break;
			case User.STATUS_NO_BIRTHDAY:
				title = context.getString(RR.string("gree_payment_alert_title_no_birthday"));
				break;
			default:
				return dialog;
			}

			dialog = new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setView(createTextView(context, user.user_status))
			.setPositiveButton(RR.string("gree_button_purchase"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					commit(entry, listener);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if(listener != null) {
						listener.onCancel(entry.consume_id, entry.payment_items);
					}
				}
			})
			.setCancelable(false)
			.create();
		}
		return dialog;
	}

	/**
	 * Returns the TextView displayed at the AlertDialog.
	 * @param context
	 * @param status
	 * @return TextView
	 */
	private TextView createTextView(Context context, int status) {
		TextView tv = new TextView(context);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(createHtml(context, status));
		return tv;
	}

	/**
	 * Returns the Spanned displayed at the AlertDialog.
	 * @param context
	 * @param status
	 * @return Spanned
	 */
	private Spanned createHtml(Context context, int status) {
		StringBuilder buf = new StringBuilder("<html><body>");
		if(status == User.STATUS_UNDER_AGE) {
			final String format = context.getString(RR.string("gree_payment_alert_message_under_age"));
			// The localized format receives the minors-information URL as its argument.
			// LinkMovementMethod in createTextView makes that link tappable.
			buf.append(String.format(format, Url.getInformationForMinorsUrl()));
		}
		else if(status == User.STATUS_NO_BIRTHDAY) {
			buf.append(context.getString(RR.string("gree_payment_alert_message_no_birthday")));
		}
		buf.append("</body></html>");
		return Html.fromHtml(buf.toString());
	}

	/**
	 * Requests to notify the approval for the purchase.
	 * @param entry
	 * @param listener
	 */
	private void commit(final ResponseEntry entry, final CommitListener listener) {
		final StringBuilder buf = new StringBuilder(
				Url.getGreeSecureApiEndpointWithAction("payment/user/me/app/consume/"));
		// Example: ".../payment/user/me/app/consume/<consume_id>/:commit".
		buf.append(entry.consume_id).append("/:commit");
		// CommitRequest copies mCallbackUrl when it is constructed, so setCallbackUrl has to be
		// called before this point to be sent.
		final String body = Injector.getInstance(Gson.class).toJson(new CommitRequest());
		new JsonClient().oauth(buf.toString(), HttpPost.METHOD_NAME, null, body, false, new OnResponseCallback<String>() {

			@Override
			public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
				debug("Received : " + response);
				try {
					Response data = Injector.getInstance(Gson.class).fromJson(
							response, Response.class);
					if(listener != null) {
						// Only the status is read from the commit response. The ids and items
						// passed on come from the create entry.
						switch (data.entry.status) {
						case STATUS_SUCCESS:
							listener.onSuccess(entry.consume_id, entry.payment_items);
							break;
						case STATUS_CANCEL:
							listener.onCancel(entry.consume_id, entry.payment_items);
							break;
						default:
							listener.onFailure(entry.consume_id, entry.payment_items, ERROR_CODE_INVALID_STATUS);
						}
					}
				}
				catch (Exception e) {
					//JsonSyntaxException
					if(listener != null) {
						listener.onFailure(entry.consume_id, entry.payment_items, ERROR_CODE_GENERAL);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
				debug("ResponseCode:" + statusCode + " Response:" + response);
				if(listener != null) {
					listener.onFailure(entry.consume_id, entry.payment_items, ERROR_CODE_GENERAL);
				}
			}

		});
	}

	/**
	 * Returns the payment id generated by the GREE platform.
	 * @return paymentId
	 */
	String getPaymentId() {
		// These getters return null, or 0 for the balance, until create has stored a response with
		// an entry.
		return (mResponseData != null && mResponseData.entry != null)? mResponseData.entry.consume_id : null;
	}

	/**
	 * Returns the item information about the payment.
	 * @return items
	 */
	PaymentItem[] getPaymentItems() {
		return (mResponseData != null && mResponseData.entry != null)? mResponseData.entry.payment_items : null;
	}

	/**
	 * Returns the URL for the page which shows the purchase history.
	 * @return url
	 */
	String getSettlementUrl() {
		return (mResponseData != null && mResponseData.entry != null)? mResponseData.entry.settlement_url : null;
	}

	/**
	 * Returns the currency owned by the user.
	 * @return balance
	 */
	long getBalance() {
		return (mResponseData != null && mResponseData.entry != null && mResponseData.entry.user != null)?mResponseData.entry.user.balance : 0;
	}

	/**
	 * Sends the message to notify the status of the payment.
	 * @param what
	 */
	void sendMessage(int what) {
		if(mHandler != null) {
			// Carries only what; obj is null.
			mHandler.sendMessage(Message.obtain(mHandler, what, null));
		}
	}

	/**
	 * Dismisses the dialogs which are shown during the payment process.
	 */
	void dismiss() {
		// References are cleared, so a repeated dismiss does nothing here.
		if(mPaymentDialog != null) {
			mPaymentDialog.dismiss();
			mPaymentDialog = null;
		}
		if(mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	/**
	 * Returns the API URL regarding Payment.
	 * @param userId
	 * @param consumeId
	 * @return url
	 */
	private static String getConsumeUrl(String userId, String consumeId) {
		StringBuilder buf = new StringBuilder(Url.getGreeSecureApiEndpointWithAction("payment/user/"));
		buf.append(userId).append("/app/consume/");
		// Null and "" both select ":create". A real id selects the status URL with
		// "?platform=android".
		if(!TextUtils.isEmpty(consumeId)) {
			buf.append(consumeId).append("?platform=android");
		} else {
			buf.append(":create");
		}
		return buf.toString();
	}

	/**
	 * Returns the total price of the PaymentItems.
	 * @param paymentItems
	 * @return total
	 */
	public static double getTotalAmmount(PaymentItem[] paymentItems) {
		// Sums unit price × quantity as a double. Example: 120×3 + 80×1 = 440.0. A null array
		// gives 0.
		double total = 0D;
		if(paymentItems != null) {
			for (PaymentItem item : paymentItems) {
				total += item.getUnitPrice() * item.getQuantity();
			}
		}
		return total;
	}

	/**
	 * Outputs the debug logs.
	 * @param msg
	 */
	private static void debug(String msg) {
		if(debug) {
			GLog.d(TAG, msg);
		}
	}

	/**
	 * <p>Interface for callback methods.</p>
	 * This is deprecated.(<a href="#request(android.content.Context, net.talveren.asdk.api.wallet.Payment.RequestListener)">request(Context context, RequestListener listener)</a>) is now available.)
	 * @see #request(Context, PaymentListener)
	 */
	@Deprecated
	public interface PaymentListener {
		/**
		 * Called when the payment is done successfully.
		 * @param statusCode
		 * @param headerIterator
		 * @param paymentId
		 */
		void onSuccess(int statusCode, HeaderIterator headerIterator, String paymentId);
		/**
		 * Called when the payment is cancelled.
		 * @param statusCode
		 * @param headerIterator
		 * @param paymentId
		 */
		void onCancel(int statusCode, HeaderIterator headerIterator, String paymentId);
		/**
		 * Called when an error occurs in the payment process.
		 * @param statusCode
		 * @param headerIterator
		 * @param paymentId
		 * @param message
		 */
		void onFailure(int statusCode, HeaderIterator headerIterator, String paymentId, String message);
	}

	/**
	 * <p>Interface for callback methods which are needed to request the payment transaction to the GREE platform.</p>
	 * <p>These callback methods are called in UI thread.</p>
	 * @see Payment#request(Context, RequestListener)
	 */
	public interface RequestListener {
		/**
		 * Called when the payment is done successfully.
		 * @param paymentId
		 * @param paymentItems
		 */
		void onSuccess(String paymentId, PaymentItem[] paymentItems);
		/**
		 * Called when the payment is cancelled.
		 * @param paymentId
		 * @param paymentItems
		 */
		void onCancel(String paymentId, PaymentItem[] paymentItems);
		/**
		 * Called when an error occurs in the payment process.
		 * @param paymentId
		 * @param paymentItems
		 * @param errCode
		 */
		void onFailure(String paymentId, PaymentItem[] paymentItems, int errCode);
	}

	/**
	 * <p>Interface for callback methods which are needed to verify the payment transaction at the GREE platform.</p>
	 * These callback methods are called in UI thread.
	 * @see Payment#verify(String, VerifyListener)
	 */
	public interface VerifyListener {
		/**
		 * Called when the payment is done successfully.
		 * @param statusCode
		 * @param headerIterator
		 * @param paymentId
		 */
		void onSuccess(int statusCode, HeaderIterator headerIterator, String paymentId);
		/**
		 * Called when the payment is cancelled.
		 * @param statusCode
		 * @param headerIterator
		 * @param paymentId
		 */
		void onCancel(int statusCode, HeaderIterator headerIterator, String paymentId);
		/**
		 * Called when an error occurs in the payment process.
		 * @param statusCode
		 * @param headerIterator
		 * @param paymentId
		 * @param message
		 */
		void onFailure(int statusCode, HeaderIterator headerIterator, String paymentId, String message);
	}

	/**
	 * <p>Interface for callback methods which are needed to create the payment transaction from the GREE platform.</p>
	 * These callback methods are called in UI thread.
	 * @see #create(Context, CreateListener)
	 */
	public interface CreateListener {
		/**
		 * The payment is valid.
		 * @param paymentId
		 * @param paymentItems
		 * @param balance
		 * @param serttlementUrl
		 */
		void onSuccess(String paymentId, PaymentItem[] paymentItems, long balance,
				String serttlementUrl);
		/**
		 * An error occurs in the payment process.
		 * @param paymentId
		 * @param paymentItems
		 * @param errCode
		 */
		void onFailure(String paymentId, PaymentItem[] paymentItems, int errCode);
	}

	/**
	 * <p>Interface for callback methods which are needed to commit a payment transaction to the GREE platform.</p>
	 * These callback methods are called in UI thread.
	 */
	public interface CommitListener {
		/**
		 * Called when the payment is done successfully.
		 * @param paymentId
		 * @param paymentItems
		 */
		void onSuccess(String paymentId, PaymentItem[] paymentItems);
		/**
		 * Called when the payment is cancelled.
		 * @param paymentId
		 * @param paymentItems
		 */
		void onCancel(String paymentId, PaymentItem[] paymentItems);
		/**
		 * Called when an error occurs in the payment process.
		 * @param paymentId
		 * @param paymentItems
		 * @param errCode
		 */
		void onFailure(String paymentId, PaymentItem[] paymentItems, int errCode);
	}

	/**
	 * <p>Interface for callback methods which are needed to request the information from the GREE platform.</p>
	 * These callback methods are called in UI thread.
	 * @see Payment#getStatus(String, StatusListener)
	 */
	public interface StatusListener {
		/**
		 * Called when the payment is done successfully.
		 * @param paymentId
		 * @param paymentItems
		 */
		void onSuccess(String paymentId, PaymentItem[] paymentItems);
		/**
		 * Called when an error occurs in the payment process.
		 * @param paymentId
		 * @param paymentItems
		 * @param errCode
		 */
		void onFailure(String paymentId, PaymentItem[] paymentItems, int errCode);
	}

	/**
	 * <p>Interface for callback methods which are needed to request the information from the GREE platform.</p>
	 * These callback methods are called in UI thread.
	 * @see Payment#get(String, GetListener)
	 */
	private interface GetListener {
		/**
		 * Called when the payment is done successfully.
		 * @param response
		 */
		void onSuccess(ResponseEntry response);
		/**
		 * Called when an error occurs in the payment process.
		 * @param paymentId
		 * @param errCode
		 */
		void onFailure(String paymentId, int errCode);
	}

	/**
	 * Data entity class about the request of the payment.
	 */
	private class ConsumeRequest {
		/**
		 * Gson uses the field names as JSON keys, and subclass fields are added to these two.
		 * Renaming a field changes the request.
		 */
		private String platform = "android";
		private String consume_type = "1st";
	}

	/**
	 * Data entity class about the request of the payment.
	 */
	private class ShopItemRequest extends ConsumeRequest{
		private String[] shop_items;

		public ShopItemRequest(String[] shopItemIds) {
			this.shop_items = shopItemIds;
		}
	}

	/**
	 * Data entity class about the request of the payment.
	 */
	private class PaymentItemRequest extends ConsumeRequest{
		private List<PaymentItem> payment_items;

		public PaymentItemRequest(List<PaymentItem> paymentItems) {
			this.payment_items = paymentItems;
		}
	}

	/**
	 * Data entity class about the request of the payment.
	 */
	private class CommitRequest {
		public String platform = "android";
		/**
		 * The initializer reads mCallbackUrl when the object is created, not when it is
		 * serialized.
		 */
		public String callback_url = mCallbackUrl;
	}

	/**
	 * Data entity class about the response of the payment.
	 */
	class Response {
		/**
		 * Maps a response of the form {"entry": {...}} by field name.
		 */
		ResponseEntry entry;
	}

	/**
	 * Data entity class about the response of the payment.
	 */
	class ResponseEntry {
		public String consume_id;
		public String orderd_time;
		public PaymentItem[] payment_items;
		public String settlement_url;
		public int status;
		public User user;
		public boolean isEnoughCoins() {
			// Compares the truncated total with the balance, and equal is enough. Example: a total
			// of 99.9 becomes 99, which passes with a balance of 99.
			return ((long)getTotalAmmount(payment_items)) <= user.balance;
		}
	}

	/**
	 * Data entity class about the response of the payment.
	 */
	class User {
		/**
		 * Any user_status other than 1 or 2 skips the confirmation dialog in createAlertDialog.
		 */
		public static final int STATUS_VALID = 0;
		public static final int STATUS_UNDER_AGE = 1;
		public static final int STATUS_NO_BIRTHDAY = 2;

		public String iab_app_id;
		public long balance;
		public int user_status;
		public String payment_status;
	}
}
