package it.braleren.glucowave.util;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the store's billing helper, which can't be had here. There is no store, so every
 * purchase flow ends at once unpaid.
 */
public class IabHelper {

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(boolean paid, String purchaseToken, long purchaseTime);
	}

	public IabHelper(Context context) {
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(false, null, 0);
	}
}
