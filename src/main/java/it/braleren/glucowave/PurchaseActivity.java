/*
 * Starts the purchase flow as soon as the activity is created, and the helper's callback either
 * starts an UpgradeTask for a paid purchase or ends at once. UpgradeTask sends the stored login,
 * the PROVERSION code and the purchase token and time to the server off the main thread, then
 * saves the returned status under userstatus. Every path ends in finishPurchase, which shows a
 * message, sets the result and closes the activity.
 */
package it.braleren.glucowave;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.braleren.glucowave.util.IabHelper;

/**
 * Buys the unlimited sync through the store's billing helper. A paid purchase upgrades the
 * account on the server to PROVERSION and returns RESULT_OK; otherwise the result is cancelled.
 */
public class PurchaseActivity extends CustomActivity {
	IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new IabHelper(this);
		mHelper.launchPurchaseFlow(this, MenuActivity.SKU_INFINITE_SYNC, MenuActivity.RC_REQUEST,
				new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(boolean paid, String purchaseToken, long purchaseTime) {
						if (paid) {
							new UpgradeTask(purchaseToken, purchaseTime).execute();
						} else {
							finishPurchase(R.string.purchase_unpaid, RESULT_CANCELED);
						}
					}
				});
	}

	/**
	 * Shared exit of all three outcomes; setResult comes before finish so the caller receives the
	 * code.
	 */
	private void finishPurchase(int message, int result) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		setResult(result);
		finish();
	}

	private class UpgradeTask extends AsyncTask<Void, Void, int[]> {
		private final String purchaseToken;
		private final long purchaseTime;
		/**
		 * Login and password are the ones RegisterActivity stores under username and password;
		 * empty strings are sent when they are missing.
		 */
		private final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(PurchaseActivity.this);

		UpgradeTask(String purchaseToken, long purchaseTime) {
			this.purchaseToken = purchaseToken;
			this.purchaseTime = purchaseTime;
		}

		@Override
		protected int[] doInBackground(Void... args) {
			return new NetworkUtilities().upgradeAccount(prefs.getString("username", ""),
					prefs.getString("password", ""), User.UserStatus.PROVERSION.getStatusCode(),
					purchaseToken, purchaseTime);
		}

		@Override
		protected void onPostExecute(int[] res) {
			// The server answers [0, new status] once the account is upgraded.
			if (res[0] == 0) {
				prefs.edit().putInt("userstatus", res[1]).commit();
				finishPurchase(R.string.sync_proaccount, RESULT_OK);
			} else {
				finishPurchase(R.string.sync_error, RESULT_CANCELED);
			}
		}
	}
}
