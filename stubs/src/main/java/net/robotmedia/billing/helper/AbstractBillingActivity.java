// Stand-in for Android Billing Library (net.robotmedia.billing), written for this project.
package net.robotmedia.billing.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

/**
 * An activity with the billing calls. Billing is reported as supported, but a purchase request is
 * always answered RESULT_USER_CANCELED and never leads to PURCHASED. The callbacks run on the
 * main thread after the call returns.
 */
public abstract class AbstractBillingActivity extends Activity {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public abstract byte[] getObfuscationSalt();

	public abstract String getPublicKey();

	public abstract void onBillingChecked(boolean supported);

	public abstract void onSubscriptionChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

	public BillingController.BillingStatus checkBillingSupported() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onBillingChecked(true);
			}
		});
		return BillingController.BillingStatus.SUPPORTED;
	}

	/** The store has no transactions to restore: nothing is reported. */
	public void restoreTransactions() {
	}

	public void requestPurchase(final String itemId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
			}
		});
	}
}
