/*
 * Preference screen for the sync account, reading and writing the default SharedPreferences.
 * Widgets are bound to "temp_" keys, and only save() copies their values into the real "username",
 * "password" and "sync_active" keys. On Save, if the credentials differ from the ones stored
 * before, ProgressTask calls NetworkUtilities.getUserStatus off the UI thread and stores the
 * resulting status and expiry; otherwise it goes straight to the menu. Unregistered users are
 * first asked to log in or register, and the account-status entry offers a purchase for every
 * status except PROVERSION, which shows its end date instead.
 */
package it.braleren.glucowave;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;


public class SyncActivity extends PreferenceActivity {

	private SharedPreferences prefs;
	private CheckBoxPreference mSyncState;
	private Button mSave;
	private Button mDiscard;
	private EditTextPreference mLogin;
	private EditTextPreference mPassword;
	private Preference mUserStatus;
	private boolean registered = false;
	private int userstatus = User.UserStatus.BASIC.getStatusCode();
	/**
	 * Request codes passed to goToActivity; REGISTER_ACTIVITY also identifies the result in
	 * onActivityResult.
	 */
	private final int REGISTER_ACTIVITY = 0;
	private final int LOGIN_ACTIVITY = 1;
	private final int MENU_ACTIVITY = 2;
	private final int PURCHASE_ACTIVITY = 3;
	/**
	 * Stays -1 until ProgressTask writes the server's answer, which onPostExecute then reads.
	 */
	private int result_chiamata = -1;
	/**
	 * Milliseconds value passed to DateFormat.format; 0 means no end date is known.
	 */
	private long expiredate = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.simplelist_layout);
		registered = prefs.getBoolean("registered", false);
		userstatus = prefs.getInt("userstatus", User.UserStatus.BASIC.getStatusCode());
		expiredate = prefs.getLong("expiredate", 0);

		mSave = (Button) findViewById(R.id.list_save);
		mSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// save() must run first: it moves the previously stored credentials into the
				// "old_" keys and writes the new ones, which is what the comparison below relies
				// on.
				save();
				String password = prefs.getString("password", "");
				String old_password = prefs.getString("old_password", "");
				String login = prefs.getString("username", "");
				String old_login = prefs.getString("old_username", "");
				boolean ischanged = false;
				if (password.equals(old_password) && login.equals(old_login))
					ischanged = false;
				else
					ischanged = true;
				// Only changed credentials trigger a network check; unchanged ones go directly to
				// the menu.
				if (ischanged)
					new ProgressTask().execute();
				else
					goToActivity(MENU_ACTIVITY);

			}
		});
        mDiscard=(Button)findViewById(R.id.list_discard);
        mDiscard.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				goToActivity(MENU_ACTIVITY);

				
			}
        });
		// The preference XML must be loaded before the findPreference calls below, or they would
		// find nothing to bind.
		addPreferencesFromResource(R.xml.sync_settings);

		mSyncState = (CheckBoxPreference) findPreference("temp_sync_active");
		mLogin = (EditTextPreference) findPreference("temp_username");
		mPassword = (EditTextPreference) findPreference("temp_password");
		mUserStatus = findPreference("temp_userstatus");
		init();
		// The dialog cannot be dismissed without choosing, so an unregistered user must pick login
		// or register.
		if (!registered) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sync_login)
					.setCancelable(false)
					.setPositiveButton(R.string.sync_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {

									mSyncState.setEnabled(true);
									goToActivity(LOGIN_ACTIVITY);
								}
							})
					.setNegativeButton(R.string.sync_no,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									goToActivity(REGISTER_ACTIVITY);
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		if (registered) {
			// These four statuses make the status entry clickable and lead to the purchase screen.
			if (userstatus == User.UserStatus.DEMO.getStatusCode()
					|| userstatus == User.UserStatus.BASIC.getStatusCode()
					|| userstatus == User.UserStatus.DEMOEXPIRED.getStatusCode()
					|| userstatus == User.UserStatus.PROVERSIONEXPIRED.getStatusCode()) {
				mUserStatus.setEnabled(true);
				mUserStatus
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

							public boolean onPreferenceClick(
									Preference preference) {
								goToActivity(PURCHASE_ACTIVITY);
								return true;
							}
						});
			} else if (userstatus == User.UserStatus.PROVERSION.getStatusCode()) {
				mUserStatus.setEnabled(false);
				mUserStatus.setTitle(R.string.sync_proaccount);
				mUserStatus.setSummary(R.string.sync_proaccount_summary);
				// Uses the device's date format settings to render the expiry.
				java.text.DateFormat df = android.text.format.DateFormat
						.getDateFormat(this);
				String proSummaryString = getResources().getString(
						R.string.sync_proaccount_summary);
				String proEnd = "";
				if (expiredate != 0) {
					proEnd = df.format(expiredate);
				}
				// The summary resource holds a format placeholder that receives the end date, or
				// an empty string when expiredate is 0.
				proSummaryString = String.format(proSummaryString, proEnd);
				mUserStatus.setSummary(proSummaryString);
			}

		}
	}

	/**
	 * Only the register, menu and purchase codes start an activity; any other code falls through
	 * the switch without starting one.
	 */
	private void goToActivity(int activity) {
		switch (activity) {
		case REGISTER_ACTIVITY:
			// Registration reports back through onActivityResult
			Intent serverIntent = new Intent(this, RegisterActivity.class);
			this.startActivityForResult(serverIntent, REGISTER_ACTIVITY);
			break;
		case MENU_ACTIVITY:
			serverIntent = new Intent(this, MenuActivity.class);
			startActivity(serverIntent);
			break;
		case PURCHASE_ACTIVITY:
			serverIntent = new Intent(this, PurchaseActivity.class);
			startActivity(serverIntent);
			break;

		}
	}

	/**
	 * Besides the credentials, marks the account as registered and writes back the expiredate held
	 * in this activity, which is either the loaded value or the one set by the last
	 * authentication.
	 */
	private void save() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sync_active", mSyncState.isChecked());
		editor.putBoolean("registered", true);
		editor.putString("old_username", prefs.getString("username", ""));
		editor.putString("old_password", prefs.getString("password", ""));
		editor.putString("username", mLogin.getText());
		editor.putString("password", mPassword.getText());
		editor.putLong("expiredate", expiredate);

		editor.commit();

	}

	private void init() {
		// Copies the stored real values into the temp widgets, so after a successful register or
		// login the screen reflects what was saved.
		mSyncState.setChecked(prefs.getBoolean("sync_active", false));
		mLogin.setText(prefs.getString("username", ""));
		mPassword.setText(prefs.getString("password", ""));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both register and login results set "registered" only on RESULT_OK; a cancelled or
		// failed result leaves the preferences unchanged.
		if (requestCode == REGISTER_ACTIVITY) {
			if (resultCode == this.RESULT_OK) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("registered", true);
				editor.commit();
				init();
			}
		} else if (requestCode == LOGIN_ACTIVITY) {
			if (resultCode == this.RESULT_OK) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("registered", true);
				editor.commit();
				init();
			}
		}

	}

	/**
	 * Runs the authentication in the background and hands its results to the UI thread through the
	 * outer fields result_chiamata and expiredate rather than through its return value.
	 */
	private class ProgressTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;

		protected Boolean doInBackground(final String... args) {
			// Element 0 is read as an Integer status code and element 1 as the expiry; appending
			// "" turns either type into a string before parsing, and a non-numeric value throws
			// NumberFormatException.
			Object[] result = performAuth();
			result_chiamata = (Integer) result[0];
			expiredate = Long.parseLong(result[1] + "");
			// The Boolean passed to onPostExecute is always null, so success is decided from
			// result_chiamata instead.
			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate dialog that the user cannot cancel while the request runs.
			progressDialog = ProgressDialog.show(SyncActivity.this, "", SyncActivity.this.getString(R.string.sync_auth), true, false);

		}

		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			progressDialog.dismiss();
			SharedPreferences.Editor editor = prefs.edit();
			// -1 means an authentication error and -2 a connection error; any other value is taken
			// as the user's status code.
			if (result_chiamata == -1) {
				Toast.makeText(SyncActivity.this, R.string.sync_error_auth,
						Toast.LENGTH_SHORT).show();
				editor.putInt("sync_status", SyncService.SYNC_ERROR_AUTH);
				editor.putString("sync_mess", getString(R.string.sync_error_auth));
			} else if (result_chiamata == -2) {
				Toast.makeText(SyncActivity.this, R.string.sync_error_conn,
						Toast.LENGTH_SHORT).show();
				editor.putInt("sync_status", SyncService.SYNC_ERROR_CONN);
				editor.putString("sync_mess", getString(R.string.sync_error_conn));
			} else {
				editor.putInt("sync_status", 0);
				editor.putString("sync_mess", getString(R.string.sync_ok));
				userstatus = result_chiamata;
				editor.putInt("userstatus", userstatus);
				editor.putLong("expiredate", expiredate);

				Toast.makeText(SyncActivity.this, R.string.sync_ok,
						Toast.LENGTH_SHORT).show();
				// Commits before leaving for the menu; the commit after the if-chain is what saves
				// the two error branches.
				editor.commit();
				goToActivity(MENU_ACTIVITY);
			}
			editor.commit();

		}

	}

	/**
	 * Reads the credentials from the widgets, which hold what was just edited on screen; it runs
	 * on the background thread of ProgressTask.
	 */
	private Object[] performAuth() {
		NetworkUtilities utilities = new NetworkUtilities();
		Object[] res = utilities.getUserStatus(mLogin.getText(), mPassword.getText());
		Log.d("Glucowave", "userstatus " + res);
		return res;

	}
}
