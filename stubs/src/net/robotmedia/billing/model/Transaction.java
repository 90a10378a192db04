// Stand-in for the Android Billing Library's net.robotmedia.billing.model.Transaction (its purchase states).
package net.robotmedia.billing.model;

public class Transaction {

	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED
	}
}
