/*
 * Builds a non-cancelable purchase confirmation dialog for a Payment that already holds its create
 * response, listing each item, the total, the user's balance and an optional settlement link. The
 * purchase button shows a progress dialog and calls Payment.commit, then passes the result on to
 * the RequestListener. The cancel button reports a cancellation with whatever id and items the
 * Payment holds. Every outcome, and also show and dismiss, goes through notifyEvent, which tells
 * both the Payment's handler and the TaskEventDispatcher.
 */
package net.talveren.asdk.api.wallet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.ui.ProgressDialog;

final class PaymentDialog {

	private TaskEventDispatcher mTaskEventDispatcher;
	private Dialog mDialog;
	private Payment mPayment;
	private Payment.RequestListener mListener;
	/**
	 * The same map instance is passed with every event, and its single "results" key is
	 * overwritten each time with the latest payment event code.
	 */
	private Map<String, Object> mParams = new TreeMap<String, Object>();

	public PaymentDialog(Context context, Payment payment,
			Payment.RequestListener listener) {
		this.mPayment = payment;
		this.mListener = listener;
		this.mTaskEventDispatcher = Injector
				.getInstance(TaskEventDispatcher.class);
		// The text is rendered here from the Payment's current response data, so it is not
		// refreshed if that data changes after construction.
		initDialog(context);
	}

	private void initDialog(final Context context) {
		mDialog = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(RR.string("gree_dialog_title_payment"))
				.setView(createTextView(context))
				.setPositiveButton(RR.string("gree_button_purchase"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								final ProgressDialog pd = new ProgressDialog(
										context);
								pd.init(null, null, true);
								pd.show();
								// commit may first show an under-age or no-birthday alert, or fail
								// at once with ERROR_CODE_NOT_READY if no create response exists;
								// each of the three callbacks below dismisses the progress dialog.
								mPayment.commit(context,
										new Payment.CommitListener() {
											@Override
											public void onSuccess(
													String paymentId,
													PaymentItem[] paymentItems) {
												pd.dismiss();
												if (mListener != null) {
													mListener.onSuccess(
															paymentId,
															paymentItems);
												}
												// Outcomes map to events as follows: success sends
												// DONE with EVENT_CLOSE, cancel sends CANCELLED with
												// EVENT_CANCEL, and failure sends ABORTED with
												// EVENT_CLOSE.
												notifyEvent(Payment.DONE, GreePlatformListener.EVENT_CLOSE);
											}

											@Override
											public void onCancel(
													String paymentId,
													PaymentItem[] paymentItems) {
												pd.dismiss();
												if (mListener != null) {
													mListener.onCancel(
															paymentId,
															paymentItems);
												}
												notifyEvent(
														Payment.CANCELLED, GreePlatformListener.EVENT_CANCEL);
											}

											@Override
											public void onFailure(
													String paymentId,
													PaymentItem[] paymentItems,
													int errCode) {
												pd.dismiss();
												if (mListener != null) {
													mListener.onFailure(
															paymentId,
															paymentItems,
															errCode);
												}
												notifyEvent(Payment.ABORTED, GreePlatformListener.EVENT_CLOSE);
											}
										});
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (mListener != null) {
									// Both getters return null when the Payment has no response
									// entry.
									mListener.onCancel(mPayment.getPaymentId(), mPayment.getPaymentItems());
								}
								notifyEvent(Payment.CANCELLED, GreePlatformListener.EVENT_CANCEL);
							}
						}).setCancelable(false).create();
	}

	private TextView createTextView(Context context) {
		TextView tv = new TextView(context);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(createHtml(context));
		return tv;
	}

	private Spanned createHtml(Context context) {
		// Item prices and the total are each cast to int, which drops fractions separately. For
		// example, two items priced 0.5 with quantity 1 show 0 and 0, but the total is (int) 1.0,
		// which is 1.
		final StringBuilder buf = new StringBuilder("<html><body><br>");
		if (mPayment != null) {
			final String unit = context.getString(RR
					.string("gree_payment_unit"));
			PaymentItem[] items = mPayment.getPaymentItems();
			if (items != null) {
				final String price = context.getString(RR
						.string("gree_payment_price"));
				final String quantity = context.getString(RR
						.string("gree_payment_quantity"));
				for (PaymentItem item : items) {
					buf.append(item.getItemName()).append("<br>").append(price)
							.append((int) item.getUnitPrice()).append(unit)
							.append("<br>").append(quantity)
							.append(item.getQuantity()).append("<br>");
				}
			}
			// These lines are appended even when items is null, because getTotalAmmount and
			// getBalance both fall back to 0.
			buf.append("<br>")
					.append(context.getString(RR
							.string("gree_payment_total")))
					.append((int) Payment.getTotalAmmount(items))
					.append(unit)
					.append("<br>")
					.append(context.getString(RR
							.string("gree_payment_balance")))
					.append(mPayment.getBalance()).append(unit).append("<br>");

			String url = mPayment.getSettlementUrl();
			// The link is added only for a non-empty URL, and the LinkMovementMethod set on the
			// TextView is what makes it clickable.
			if (!TextUtils.isEmpty(url)) {
				buf.append("<br><a href=\"").append(url).append("\">")
						.append(context.getString(RR
								.string("gree_payment_link"))).append("</a>");
			}
		}
		buf.append("</body></html>");
		return Html.fromHtml(buf.toString());
	}

	public void show() {
		if (mDialog != null) {
			mDialog.show();
			notifyEvent(Payment.OPENED, GreePlatformListener.EVENT_OPEN);
		}
	}

	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// ABORTED is sent even when mDialog is null, so every call to dismiss produces an event.
		notifyEvent(Payment.ABORTED, GreePlatformListener.EVENT_CLOSE);
	}

	private void notifyEvent(int paymentEvent, int greePlatformEvent) {
		if(mPayment != null) {
			// The handler message goes out before the platform event, and mDialog is passed as the
			// event source.
			this.mPayment.sendMessage(paymentEvent);
		}
		mParams.put("results", paymentEvent);
		mTaskEventDispatcher.dispatchEvent(
				GreePlatformListener.CLASS_PAYMENT_DIALOG, greePlatformEvent,
				mDialog, mParams);
	}
}
