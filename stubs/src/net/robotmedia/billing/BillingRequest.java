// Stand-in for the Android Billing Library's net.robotmedia.billing.BillingRequest (its response codes).
package net.robotmedia.billing;

public class BillingRequest {

	public enum ResponseCode {
		RESULT_OK, RESULT_ERROR
	}
}
