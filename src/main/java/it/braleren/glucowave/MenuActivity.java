/*
 * Shows the main menu, where each button passes a fixed action code to the inherited gotoAction,
 * and a status line that reports background sync. Sync state lives in the default shared
 * preferences. loadData reads it, and onResume, onPause and startSync each call loadData first.
 * startSync then uses the stored sync status and user status to choose one of three outcomes:
 * start SyncService, do nothing, or show an expiry text plus a one-time upgrade prompt. The
 * agreement check runs in onCreate before the first sync attempt. Agreeing can open first-run
 * setup.
 */
package it.braleren.glucowave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.braleren.glucowave.util.IabHelper;

public class MenuActivity extends CustomActivity implements Eula.OnEulaAgreedTo {

	IabHelper mHelper;
	
	/**
	 * Marks that the upgrade prompt has been offered. startSync stores it as true before showing
	 * the dialog, so later loads keep the prompt from coming back.
	 */
	private boolean upgrademsg_showed = false;

	boolean mSubscribedToInfiniteSync = false;

	/**
	 * Holds a User.UserStatus code. When none is stored, it defaults to NOTREGISTERED, which
	 * startSync handles the same way as DEMO and PROVERSION.
	 */
	private int userstatus;

	static final String SKU_INFINITE_SYNC = "glucowavepro";
	

	static final String TAG = "Glucowave";

	static final int RC_REQUEST = 10001;
	
	/**
	 * Text for mSyncState, read from the "sync_mess" preference. In the two expired cases,
	 * startSync replaces it and stores the new text.
	 */
	private String sync_msg;
	/**
	 * Fallback for sync_msg in loadData. It must be set before the first loadData call, which
	 * happens inside startSync at the end of onCreate.
	 */
	private String default_sync_msg;
	
	/**
	 * Compared by startSync against SyncService.SYNC_ERROR_CONN and SYNC_ERROR_AUTH. Those two
	 * checks come before any user-status rule.
	 */
	private int sync_status;
	
	/**
	 * Master switch: when false, startSync does nothing and the status line shows the not-active
	 * text.
	 */
	private boolean sync_active;
	private boolean eula_accepted;

	
	private Button mLogDiary;
	private Button mLogGraphs;
	private Button mVisit;
	private Button mAlarm;
	private Button mSync;
	private Button mSettings;
	private Button mAddLog;
	private Button mHbA1cCalc;

	private TextView mSyncState;

	static final int UPGRADE_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);

		mAddLog = (Button) findViewById(R.id.menu_addlog);
		mLogGraphs = (Button) findViewById(R.id.menu_graphs);
		mLogDiary = (Button) findViewById(R.id.menu_log_diary);
		mVisit = (Button) findViewById(R.id.menu_visit);
		mAlarm = (Button) findViewById(R.id.menu_alarm);
		mSync = (Button) findViewById(R.id.menu_sync);
		mSettings = (Button) findViewById(R.id.menu_settings);
		
		mSyncState = (TextView) findViewById(R.id.menu_sync_state);
		// Must come before startSync below, because loadData uses this string as the default
		// message.
		default_sync_msg = getString(R.string.sync_started);
		

		// The listeners pass fixed codes that gotoAction in CustomActivity switches on. A new
		// button needs a code that method handles.
		mAddLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("debug", "clicj");
				gotoAction(0);
			}
		});

		mLogDiary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAction(1);
			}
		});

		mLogGraphs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAction(2);
			}
		});


		mVisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAction(8);
			}
		});

		mAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAction(9);
			}
		});

		mSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAction(10);
			}
		});
		
		mSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAction(4);
			}
		});

		// startSync reloads all state itself, so nothing has to be loaded before this call.
		eula();
		startSync();
	}

	/**
	 * Writes to getPreferences, the activity-private file. loadData reads the default preferences
	 * instead, so values written here are not what loadData returns.
	 */
	void saveData() {
		SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
		spe.putInt("userstatus", userstatus);
		spe.putBoolean("sync_active", sync_active);
		spe.putBoolean("upgrademsg_showed", upgrademsg_showed);
		spe.commit();
		Log.d("Glucowave", "Saved data:  sync_active = " + sync_active
				+ " sync_msg = " + sync_msg + " sync_status =" + sync_status);
	}

	void loadData() {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// When no status is stored, SYNC_NOT_ENABLED is used. It is neither error status, so startSync()
		// goes on to the user-status checks.
		sync_status = sp.getInt("sync_status", SyncService.SYNC_NOT_ENABLED);
		sync_active = sp.getBoolean("sync_active", false);
		sync_msg = sp.getString("sync_mess",default_sync_msg );
		upgrademsg_showed = sp.getBoolean("upgrademsg_showed", false);
		userstatus = sp.getInt("userstatus",
				User.UserStatus.NOTREGISTERED.getStatusCode());
		
		
		Log.d("Glucowave", "Loaded data: sync_active = " + sync_active
				+ " sync_msg = " + sync_msg + " sync_status =" + userstatus);
		
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		loadData();
	
		// Same refresh as onResume: reload the state, then either show the stored message and
		// rerun startSync, or show the not-active text.
		if (sync_active) {
			mSyncState.setText(sync_msg);
			startSync();

		} else {
			mSyncState.setText(getString(R.string.sync_no_active));

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
		// With sync on, the stored message is shown first. startSync may then replace it with an
		// expiry text.
		if (sync_active) {
			mSyncState.setText(sync_msg);
			startSync();

		} else {
			mSyncState.setText(getString(R.string.sync_no_active));

		}
	}

	/**
	 * Nothing happens unless sync_active is true. The checks run in a fixed order. A connection
	 * error always retries the service, whatever the user status. An authentication error
	 * stops here. Only after those two are the user-status rules applied.
	 */
	private void startSync() {
		// Reloading here makes the decision independent of whatever the caller has already loaded.
		loadData();

		Log.d("debug", "sync_active flag " + sync_active + "sync_status"
				+ sync_status  + "userstatus" + userstatus);
	
		
		
		// Only the two expired branches use this editor. They commit after each change, so the
		// flag and the message are stored before any dialog opens.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (sync_active) {
			Intent svc = null;
			
			if(sync_status == SyncService.SYNC_ERROR_CONN) {
				Log.d("Glucowave","Sync   server connection error  --> retry");
				svc = new Intent(this, SyncService.class);
    		    startService(svc);
			} else 
			if (sync_status == SyncService.SYNC_ERROR_AUTH) {
				Log.d("Glucowave","Authentication error  --> nothing to do");
			} else
			if (userstatus == User.UserStatus.DEMO.getStatusCode()
					|| userstatus == User.UserStatus.PROVERSION.getStatusCode() || userstatus == User.UserStatus.NOTREGISTERED.getStatusCode() ) {
				// TO START SERVICE
				Log.d("debug", "Service started");
				svc = new Intent(this, SyncService.class);
				startService(svc);

			} else if (userstatus == User.UserStatus.DEMOEXPIRED.getStatusCode()) {
				Log.d("debug", "Demo or Pro Version expired");
				String demo_expired= getString(R.string.sync_demo_ended);
				sync_msg = demo_expired;
				editor.putString("sync_mess", demo_expired);
				editor.commit();
				// This upgrademsg_showed value was loaded at the top of the method. The stored
				// flag is set to true before the alert, so the next resume skips it.
				if (!upgrademsg_showed) {
					Log.d("debug", "Demo Version expired");
					editor.putBoolean("upgrademsg_showed", true);
					editor.commit();

					alert(getString(R.string.upgrade_pro_msg));
				}

			} else if (userstatus == User.UserStatus.PROVERSIONEXPIRED.getStatusCode()) {
				Log.d("debug", "Pro Version expired");
				
				// Same pattern as the demo case, with its own status text and prompt.
				String pro_expired= getString(R.string.sync_pro_ended);
				sync_msg = pro_expired;
				editor.putString("sync_mess", pro_expired);
				editor.commit();
				if (!upgrademsg_showed) {
					Log.d("debug", " Pro Version expired");
					editor.putBoolean("upgrademsg_showed", true);
					editor.commit();			
					alert(getString(R.string.proexpired_msg));
				}


			}

			// Runs for every active case. For the retry, auth-error and start branches, this shows
			// the message loaded from preferences unchanged.
			mSyncState.setText(sync_msg);

		}
	}
	
	/**
	 * "Yes" passes action code 13 to gotoAction. "No" only cancels the dialog. Both labels are
	 * fixed strings rather than resources.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				gotoAction(13);
			}
		}).setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Action for 'NO' Button
						dialog.cancel();
					}
				});
		Log.d("Glucowave", "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Empty body: no result from a started activity is acted on here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private void eula() {
		
		// When Eula.show returns true, the first-run check runs at once.
		if (Eula.show(this))
			onEulaAgreedTo();
	}

	/**
	 * Once the agreement is accepted, the first-run setup (profile, then diabetes settings) opens
	 * until GlucoSettings ends it.
	 */
	@Override
	public void onEulaAgreedTo() {
		// The flag defaults to true, so with nothing stored, profile setup opens.
		if (getSharedPreferences("GlucowavePreferences", MODE_PRIVATE).getBoolean("isFirstTime", true))
			gotoAction(PROFILE_ACTION);
	}

}
