// Stand-in for Android Billing Library (net.robotmedia.billing), written for this project.
package net.robotmedia.billing.model;

/** Holder of the purchase states. */
public class Transaction {
	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED, EXPIRED
	}
}
