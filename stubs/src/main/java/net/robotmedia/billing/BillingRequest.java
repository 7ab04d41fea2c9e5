// Stand-in for Android Billing Library (net.robotmedia.billing), written for this project.
package net.robotmedia.billing;

/** Holder of the store's response codes. */
public abstract class BillingRequest {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	private BillingRequest() {
	}
}
