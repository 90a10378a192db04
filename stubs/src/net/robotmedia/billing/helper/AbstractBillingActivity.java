// Stand-in for the Android Billing Library's net.robotmedia.billing.helper.AbstractBillingActivity
// (no market here). A purchase is answered unpaid (RESULT_ERROR, no purchase) unless a test calls
// setTestPurchasesPay(true); then it answers RESULT_OK and PURCHASED. Answers arrive on the main
// looper after requestPurchase returns, as the market's broadcasts would.
package net.robotmedia.billing.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingActivity extends Activity {

	private static boolean purchasesPay;

	/** Test hook: true makes purchases succeed. */
	public static void setTestPurchasesPay(boolean pay) {
		purchasesPay = pay;
	}

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

	public abstract byte[] getObfuscationSalt();

	public abstract String getPublicKey();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onBillingChecked(true);
	}

	public void requestPurchase(final String itemId) {
		final boolean pay = purchasesPay;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (pay) {
					onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_OK);
					onPurchaseStateChanged(itemId, Transaction.PurchaseState.PURCHASED);
				} else {
					onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_ERROR);
				}
			}
		});
	}
}
