/*
 * Runs in-app billing for buying 1 or 3 credits and adds the bought credits to a shared
 * FestivalAccount. Callers set the static amount and account fields before the activity starts.
 * onStart (or onRestart) turns amount into a purchase request for "credit1" or "credit3". The
 * billing library then calls back onRequestPurchaseResponse, which shows an error dialog on
 * failure, and onPurchaseStateChanged, which credits the account on success. Both paths finish the
 * activity.
 */
package com.velravia.festivalplanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingActivity;
import net.robotmedia.billing.model.Transaction;

public class MenuMarket extends AbstractBillingActivity {

  
	/**
	 * Account that receives the credits. It is set to null after crediting or after a failed
	 * request, so a repeated PURCHASED callback adds nothing.
	 */
	public static FestivalAccount account;
	
	public static ProgressDialog dialog;
	public static boolean[] valid;
	/**
	 * Selects the product: 1 requests "credit1", 3 requests "credit3", and any other value makes
	 * onStart finish at once. It is reset to 0 after the request, so a later onRestart does not
	 * buy again.
	 */
	public static int amount;

	@Override
    public void onStart() {
        super.onStart();
        if(amount==1){
            try {
				requestPurchase("credit1");
			} catch (Exception e) {
				finish();
			}
            amount=0;
        }else{
	        	if(amount==3){
	        		  try {
		  				requestPurchase("credit3");
		  			} catch (Exception e) {
		  				finish();
		  			}
	        		amount=0;
				}else{
					finish();
				}
        }
    }

    @Override
    public void onBillingChecked(boolean supported) {
        
    }

    @Override
    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
    	// Only a PURCHASED state changes anything; every other state is ignored and the activity
    	// stays open.
    	if (state == Transaction.PurchaseState.PURCHASED) {
    		Log.d("BOUGHT", itemId + " : " + state.toString());
    		if (account != null) {
    			// The item id is matched without regard to case, so "CREDIT3" also adds 3 credits;
    			// an unknown id adds nothing but still clears the account.
    			if ("credit1".equalsIgnoreCase(itemId)) {
    				account.addCredits(1);
    			} else if ("credit3".equalsIgnoreCase(itemId)) {
    				account.addCredits(3);
    			}
    			account = null;
    		}
    		finish();
    	}
    }

    @Override
    public byte[] getObfuscationSalt() {
    	return null;
    }

    // middle part of the licensing public key
    private String getMore() {
        return new StringBuilder("CAQEAo5K1y7AQXnslSRu2du8bni9vm")
                .append("DkLVvSRtBB86PRFz2lLE2AFqDqkkeY25zjN4MGCHngXf")
                .append("XfDrnLYueafvaoT72D2q9CvesNhLz9Wwq27CTUtwWeNV")
                .append("ded37Q9XE6DW4VEHuzZ0XWFJkdwht+1Ah1N5zMjKKoR/")
                .append("t3eUusMeCYP/PDgc6CQ")
                .toString();

    }
    
    /**
     * Builds the key from a fixed prefix, the middle part from getMore(), then a fixed suffix; the
     * three parts must be joined in this order.
     */
    @Override
    public String getPublicKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgK" + this.getMore()
                + "oT6K/7GyaFrzMaFdZCn/IOjwFwPRvPYufne6kndFH+wRKPEw4w"
                + "Q08h4U43VOzhCClqsVvsLGuc8Uw9AucJ0YfcG2ANN+zkxFfBb"
                + "wfyDTzOwipLD4gmiRExx9hoF831uN6d3sxMPM629nYRdv2pil"
                + "ELo1JyTU1nZ5XBRURQIDAQAB";
    }

    @Override
    public void onRequestPurchaseResponse(String itemId,
            BillingRequest.ResponseCode response) {
    	// compareTo returns 0 only when the enum constant is RESULT_OK itself; any other response
    	// code takes the failure branch.
    	if (response.compareTo(BillingRequest.ResponseCode.RESULT_OK)==0) {
    		 
    		Log.d("BOUGHT", itemId + " : " +response.toString());
		}else{
			if (account != null) {
				account=null;
			}
			// Android dialogs must be dismissed and shown on the UI thread, and this callback may
			// arrive on another thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    						if(dialog!=null){
			    							dialog.dismiss();
			    							dialog=null;
			    						}
										
			    					AlertDialog.Builder alt_bld = new AlertDialog.Builder(MenuMarket.this);
									alt_bld.setMessage(
											"An error has occured while purchasing credits. Please try again.")
											.setCancelable(false)
											.setPositiveButton("Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
						    							dialog.cancel();
														// The dialog cannot be cancelled, so pressing Ok is
														// the only way out, and it closes the market screen.
														finish();
														}
												});
									AlertDialog alert = alt_bld.create();
									alert.setTitle("Error");
									alert.setIcon(R.drawable.icon);
									alert.show();
								
				}
			});
			
		}
    }
        
	/**
	 * Same amount dispatch as onStart, except that an amount other than 1 or 3 leaves the activity
	 * open instead of finishing it.
	 */
	@Override
	public void onRestart() {
	super.onRestart();
	Log.d("MenuMarket", "just restarted");
	        	if(amount==1){
		            try {
						requestPurchase("credit1");
					} catch (Exception e) {
						finish();
					}
		            amount=0;
	        	}else{
	        		if(amount==3){
	        			 try {
		            			requestPurchase("credit3");
		            		} catch (Exception e) {
		            			finish();
		            		}
	        			amount=0;
					}
	        	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // Gives the window a transparent background, so only the billing UI and dialogs show over
	    // the previous screen.
	    getWindow().setBackgroundDrawableResource(R.drawable.transparent);
	}
	
}
