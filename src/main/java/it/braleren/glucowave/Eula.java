package it.braleren.glucowave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shows the licence agreement until the user accepts it. Accepting stores that in the default
 * preferences and tells an activity that implements OnEulaAgreedTo; refusing closes the activity.
 */
public class Eula {
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/** Told when the user accepts the agreement. */
	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/** Returns true when the agreement was accepted before; otherwise shows it and returns false. */
	public static boolean show(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return true;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_text)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
						if (activity instanceof OnEulaAgreedTo)
							((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
		return false;
	}
}
