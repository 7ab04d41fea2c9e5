/*
 * Shows the app's version and the registration state of the "mafia_without_ad" item, and lets the
 * user buy that item through the billing helper this activity extends. The state is kept in the
 * shared static MainChat.purchased. The buy button's click handler and the purchase-state callback
 * write it, and each write is followed by updateRegistrationInfo so the label and button match it.
 * Analytics tracking starts in onStart and stops in onStop.
 */
package ru.pelberia.chat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingActivity;
import net.robotmedia.billing.model.Transaction;

public class AboutActivity extends AbstractBillingActivity {
	EditText editText;
	/**
	 * Set in onCreate before updateRegistrationInfo first runs; that method dereferences it, so
	 * calling it any earlier would throw.
	 */
	Button buyButton;

	/**
	 * The label text and the button's enabled flag follow MainChat.purchased.
	 */
	private void updateRegistrationInfo() {
		TextView registration_info = (TextView) findViewById(R.id.registration_info);
		if (MainChat.purchased) {
			registration_info.setText(R.string.registered);
		} else {
			registration_info.setText(R.string.not_registered);
		}
		buyButton.setEnabled(!MainChat.purchased);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// picks it up.
		MainActivity.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView version_info = (TextView) findViewById(R.id.version_info);
		version_info.setText(getVersionName(this));

		buyButton = (Button) findViewById(R.id.buy);
		updateRegistrationInfo();
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without billing support the click only shows a toast; MainChat.purchased and the
				// screen stay as they are.
				BillingController.BillingStatus status = checkBillingSupported();
				if (status != BillingController.BillingStatus.SUPPORTED) {
					Toast.makeText(AboutActivity.this, R.string.billing_not_supported, Toast.LENGTH_LONG).show();
				} else {
					Boolean purchased = BillingController.isPurchased(getApplicationContext(), "mafia_without_ad");
					if (purchased) {
						MainChat.purchased = true;
						updateRegistrationInfo();
					} else {
						// The item is not yet known as purchased here, so transactions are
						// restored and the item is checked again; a new purchase is requested only
						// if that second check still returns false.
						restoreTransactions();
						Boolean purchasedAfterRestore = BillingController.isPurchased(getApplicationContext(), "mafia_without_ad");
						if (!purchasedAfterRestore) {
							requestPurchase("mafia_without_ad");
						}
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(AboutActivity.this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(AboutActivity.this).activityStop(this);
	}

	@Override
	public byte[] getObfuscationSalt() {
		return "OBFUSCATION_SALT_PLACEHOLDER".getBytes();
	}

	@Override
	public String getPublicKey() {
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkrdbCZCC1ZuWY4aRpVoW/9wPbVeY4XhqCA02/OagW3S+g5PKd5ZCO65SmX/s4A0Ua8gJneVGlF16WGAf1fgn1oyYLHxoZckPFoZp5Hm0J0LBRwmT26zcOFR6pijmLsGAk+tTXN3VLd1wtn4cbQxIjrphh4a4etB/26LVnfmx1J+y3sat8VXW7bYeLCd/hpQ0J4uTRAvekxkpTgX0Fkc6L5vuqxsuzB9HiPQ+kLzbcF5XD1nFdeiRlrT/zb6HmNiV+cNBsB6aJxQSY9gmQ0+3npiEQVJouiTPvqzHASbg3W8uIXyUlSPL6oeKXc8B0gRgn+c880vYDq6juYCydkV3pwIDAQAB";
	}

	@Override
	public void onBillingChecked(boolean success) {
	}

	@Override
	public void onSubscriptionChecked(boolean success) {
	}

	@Override
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		// PURCHASED sets the flag, CANCELLED and REFUNDED clear it, and any other state leaves it
		// unchanged; the screen is refreshed in every case.
		switch (state) {
		case PURCHASED:
			MainChat.purchased = true;
			break;
		case CANCELLED:
			MainChat.purchased = false;
			break;
		case REFUNDED:
			MainChat.purchased = false;
			break;
		default:
			break;
		}
		updateRegistrationInfo();
	}

	@Override
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
	}

	/**
	 * Joins versionName and versionCode with a slash, e.g. "1.4" and 12 give "1.4/12"; if the
	 * package lookup fails the error is logged and an empty string is returned.
	 */
	static String getVersionName(Context context) {
		String versionName = "";
		int versionCode;

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			versionName += "/" + versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Chat", e.getClass().getName() + ": " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return versionName;
	}
}
