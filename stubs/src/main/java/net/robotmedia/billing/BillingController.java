// Stand-in for Android Billing Library (net.robotmedia.billing), written for this project.
package net.robotmedia.billing;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The store of this stand-in: billing is supported, nothing is ever bought through it. Only a test
 * can mark an item as purchased, with setPurchasedForTest.
 */
public class BillingController {
	public enum BillingStatus {
		UNKNOWN, SUPPORTED, UNSUPPORTED
	}

	private static final Set<String> sPurchased = Collections.synchronizedSet(new HashSet<String>());

	private BillingController() {
	}

	public static boolean isPurchased(Context context, String itemId) {
		return sPurchased.contains(itemId);
	}

	/** For tests only: records (or clears) a purchase of itemId. No app code calls this. */
	public static void setPurchasedForTest(String itemId, boolean purchased) {
		if (purchased) {
			sPurchased.add(itemId);
		} else {
			sPurchased.remove(itemId);
		}
	}
}
