/*
 * Runs one background synchronization of glucose log entries between the local GlucoWaveDB and a
 * remote server, and reports its progress only through shared preferences. onCreate reads the
 * stored credentials and, if both are present, schedules synchronize once on the Timer thread.
 * synchronize first refreshes the account status. It then calls getLog to pull remote additions,
 * updates and deletions into the database, and pushes local pending additions, updates and
 * deletions through NetworkUtilities. Its runs end in stopService, which records a sync_status
 * code and a sync_mess text together with the account status and expiry, then stops the service.
 */
package it.braleren.glucowave;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service {
	/**
	 * Single timer whose background thread runs synchronize; onDestroy cancels it, so a run that
	 * has not started yet never starts.
	 */
	private Timer timer = new Timer();
	/**
	 * Account status code and expiry from the last getUserStatus call; stopService writes both
	 * back to preferences on every stop.
	 */
	private long expiredate;
	private int userstatus;
	/**
	 * Codes stored under the sync_status preference key; onCreate writes SYNC_STARTED and
	 * stopService writes the rest.
	 */
	public static final int SYNC_STARTED=0;
	public static final int SYNC_FINISHED=1;
	public static final int SYNC_STOPPED=2;
	public static final int SYNC_ERROR=3;
	public static final int SYNC_LAST_SYNC=4;
	public static final int SYNC_ERROR_AUTH=5;
	public static final int SYNC_ERROR_CONN=6;
    public static final int SYNC_NOT_ENABLED=7;
    public static final int DEMO_EXPIRED=8;
    public static final int PROVERSION_EXPIRED=9;
	/**
	 * Server-side user id from the user_id preference, -1 when absent, passed to getlog with every
	 * pull.
	 */
	private int web_user_id;
	
	private GlucoWaveDB db;

	private String username;
	private String password;

	// 30 minutes
	private static final long UPDATE_INTERVAL = 1000 * 60 *30;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns null, so callers start the service and read its outcome from
		// preferences.
		return null;
	}

	// starts the service and, once the login is read, schedules a single sync run
	@Override
	public void onCreate() {
		super.onCreate();
		db = new GlucoWaveDB(this);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		// userstatus defaults to the NOTREGISTERED code until synchronize refreshes it from the
		// server.
		userstatus = preferences.getInt("userstatus", User.UserStatus.NOTREGISTERED.getStatusCode());
		web_user_id = Integer.parseInt(preferences.getString("user_id", "-1"));
		// Without both credentials no request is made: the error is recorded and the service stops
		// before the timer is ever scheduled.
		if (username.length() == 0 || password.length() == 0) {
			editor.putInt("sync_status", SYNC_ERROR);
			editor.putString("sync_mess", getString(R.string.sync_login_error));
			editor.commit();
			stopSelf();
			return;
		}

		// Writing SYNC_STARTED before scheduling lets readers see the run as in progress until
		// stopService overwrites the status.
		editor.putInt("sync_status", SYNC_STARTED);
		editor.putString("sync_mess", getString(R.string.sync_started));
		editor.commit();
		startService();
	}

	@Override
	public void onDestroy() {
		// Cancelling discards a run not yet started; Timer.cancel does not interrupt a run that is
		// already executing.
		timer.cancel();
		super.onDestroy();
	}

	private void startService() {
		// Delay 0 and no period: synchronize runs exactly once, on the Timer's own thread rather
		// than the main thread.
		timer.schedule(new TimerTask() {
			public void run() {
				synchronize();
			}
		}, 0);
	}

	/**
	 * Pulls the server change log and applies it to the local database. It re-reads the
	 * credentials into the fields first. It returns the server code, or -1 for a connection
	 * failure or a null reply; synchronize treats 1 as a login error and any other value as
	 * success. mode 0, used on the first sync, only applies the changes, while mode 1 also sends
	 * each batch's remote and local ids back through utilities.sync.
	 */
	public int getLog(NetworkUtilities utilities, int mode) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		// getting the last updates on the server, in case of first sync is
		// mandatory
		Object[] o = utilities.getlog(username, password, web_user_id, mode);
		if (o != null) {
			// Element 0 is the result code; elements 1 and 3 to 7 are parallel lists of strings,
			// one entry per remote change, read together at index i.
			if ((Integer) o[0] == -1) {
				// connection error
				stopSelf();
				return -1;
			} else {
				ArrayList<GlucoLog> gls_add = new ArrayList<GlucoLog>();
				ArrayList<GlucoLog> gls_delete = new ArrayList<GlucoLog>();
				ArrayList<GlucoLog> gls_update = new ArrayList<GlucoLog>();

				ArrayList<Integer> remotes_add = new ArrayList<Integer>();
				ArrayList<Integer> remotes_delete= new ArrayList<Integer>();
				ArrayList<Integer> remotes_update = new ArrayList<Integer>();
				ArrayList Ids = (ArrayList) o[1];
				ArrayList actions = (ArrayList) o[3];
				ArrayList values = (ArrayList) o[4];
				ArrayList parts = (ArrayList) o[5];
				ArrayList times = (ArrayList) o[6];
				ArrayList notes = (ArrayList) o[7];
				
				Calendar t=Calendar.getInstance();
				
				if (Ids != null) {
					for (int i = 0; i < Ids.size(); i++) {
						GlucoLog gl = null;
						int id_remote = new Integer((String) Ids.get(i));
						int action = new Integer((String) actions.get(i));
						// An add builds a fresh entry; update and delete instead load the existing
						// local entry by its remote id, and the setters below overwrite its
						// fields.
						if (action == SyncItem.ADD_ACTION) {
							gl = new GlucoLog();
						} else {
							gl = db.getGlucoLogByRemoteId(id_remote);
						}
						gl.setIdRemote(id_remote);
						int glucoLogValue = new Integer((String) values.get(i));
						gl.setGlucoLogValue(glucoLogValue);

						int selectedPartOfDay = new Integer((String) parts.get(i));
						gl.setSelectedPartOfDay(selectedPartOfDay);
						
						long time = new Long((String) times.get(i));
						gl.setToSync(true);
						t.setTimeInMillis(time);
						// Insert time is the moment of this pull, while the reading time comes
						// from the server timestamp in milliseconds.
						gl.setInsertTime(Calendar.getInstance());
						gl.setGlucoLogTime(t);
						String note=((String) notes.get(i));
						gl.setNotes(note);
						// The action code picks one of three batches; an entry with any other code
						// is built but not added to any batch.
						if (action == SyncItem.ADD_ACTION) {
							gls_add.add(gl);
							remotes_add.add(id_remote);
						}
						if (action == SyncItem.DELETE_ACTION) {
							gls_delete.add(gl); 
							remotes_delete.add(id_remote);
						}
						if (action == SyncItem.UPDATE_ACTION) {
							gls_update.add(gl);
							remotes_update.add(id_remote);
						}
					}
				}

				// Batches run in a fixed order: add, update, delete. The last argument of sync
				// uses the same action codes.
				if(gls_add.size()!=0){
					// insertGlucoLogList returns the new local ids, which are sent alongside
					// remotes_add in mode 1.
					ArrayList<Integer> idlocales = db.insertGlucoLogList(gls_add);
					// sync new insert	
					if (mode==1)
					utilities.sync(username, password,remotes_add,idlocales,SyncItem.ADD_ACTION);
				}
				
				if(gls_update.size()!=0){
					// run update
					ArrayList<Integer> idlocales_update = db.updateGlucologList(gls_update);
					if (mode==1)
						utilities.sync(username, password,remotes_update,idlocales_update,SyncItem.UPDATE_ACTION);	
				}
				
				if(gls_delete.size()!=0){
					// run delete
					ArrayList<Integer> idlocales_delete = db.deleteGlucologList(gls_delete);
					if (mode==1)
						utilities.sync(username, password,remotes_delete,idlocales_delete,SyncItem.DELETE_ACTION);	
				}
			
				// On success the server code is returned unchanged, so synchronize can tell an
				// auth failure from success.
				return (Integer) o[0];	
			}
		}
		return -1;
	}

	/**
	 * Does the whole run on the timer thread: account check, then a pull through getLog, then a
	 * push of pending local changes, ending in stopService with the outcome code. A failing push
	 * stage returns early, so the stages after it are skipped while those before it stay applied.
	 */
	private void synchronize() {

		//get active  account
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		
		Log.d("debug","sync started");
		int ris_get = -1;
		// firstsync defaults to true, so the first run after install pulls in mode 0.
		boolean firstsync = preferences.getBoolean("firstsync", true);
		
		NetworkUtilities utilities=new NetworkUtilities();
		
		//update users status
		Object[] result = utilities.getUserStatus(username,password);
		// result[0] is the status code; result[1] is turned into its string form and parsed as a
		// long expiry value.
		userstatus = (Integer) result[0];
		expiredate = Long.parseLong(""+result[1]);
		Log.d("debug","userstatus "+userstatus);
		// Only DEMO and PROVERSION accounts sync; the two expired states and any other status stop
		// the service with a matching code.
		if (userstatus==User.UserStatus.DEMOEXPIRED.getStatusCode())
			stopService(DEMO_EXPIRED);	
		else if (userstatus==User.UserStatus.PROVERSIONEXPIRED.getStatusCode())
			stopService(PROVERSION_EXPIRED);
		else if (userstatus!=User.UserStatus.DEMO.getStatusCode() && userstatus!=User.UserStatus.PROVERSION.getStatusCode())
			stopService(SYNC_NOT_ENABLED);
		else{
			if (firstsync){
				Log.d("debug","first sync all");
				// The flag is committed as false before the pull runs, so the next run uses mode 1
				// whatever this pull returns.
				editor.putBoolean("firstsync", false);
				editor.commit();		
				ris_get = getLog(utilities,0);
	
			}else{
				Log.d("debug","false no first sync all");
				ris_get = getLog(utilities,1);
			}			
			
			
			// getLog returns -1 both for a connection failure and for a null reply.
			if(ris_get == -1){
				stopService(SYNC_ERROR);
			}else if(ris_get == 1){//login error
				stopService(SYNC_ERROR_AUTH);
			}else{
				
				List<GlucoLog> logs = db.getGlucoLogToAdd();
				List<GlucoLog> logsToUpdate = db.getGlucoLogToUpdate();
				List<GlucoLog> logsToDelete = db.getGlucoLogToDelete();
				
				// With nothing pending the run ends as SYNC_LAST_SYNC, which leaves the last
				// finished time unchanged and reports it.
				if (logs.size() == 0 && logsToUpdate.size() == 0 && logsToDelete.size() == 0) {
					stopService(SYNC_LAST_SYNC);
				} else {				
					try {				 					
						//ADD LOGS
						if (logs.size() != 0) {
							// Parallel arrays with one slot per pending entry, so index i
							// describes the same log in each array.
							int[] localid = new int[logs.size()];
							int[] values = new int[logs.size()];
							int[] pods = new int[logs.size()];
							String[] notes = new String[logs.size()];
							Calendar[] timestamps = new Calendar[logs.size()];
							for (int i = 0; i < logs.size(); i++) {
								GlucoLog log = logs.get(i);
												localid[i]= log.getId();
												 values[i]= log.getGlucoLogValue();
												 pods[i]= log.getSelectedPartOfDay();
												 timestamps[i]=log.getGlucoLogTime();
												 notes[i]=log.getNotes();					 	
							}
			
							// On success res[1] holds the new remote ids and res[2] the local ids
							// they belong to; setSynchronized links them in the database.
							Object[] res = utilities.addlog(username, password, localid, values, pods, timestamps, notes);
							Integer rescode = (Integer) res[0];
							// Codes follow getLog: -1 for a connection failure, 1 for bad
							// credentials; either one ends the run before updates and deletions.
							if (rescode == -1) {
								stopService(SYNC_ERROR);
								return;
							} else if (rescode == 1) {
								stopService(SYNC_ERROR_AUTH);
								return;
							}
							ArrayList<Integer> local_ids = (ArrayList<Integer>) res[2];
							ArrayList<Integer> remote_ids = (ArrayList<Integer>) res[1];
							db.setSynchronized(local_ids, remote_ids);
						}
			
						//UPDATE LOGS
						if (logsToUpdate.size() > 0) {
							// updating in case of update in local
							int[] remoteid = new int[logsToUpdate.size()];
							// Updates are addressed by remote id, while additions send local ids.
							int[] values = new int[logsToUpdate.size()];
							int[] pods = new int[logsToUpdate.size()];
							String[] notes = new String[logsToUpdate.size()];
							Calendar[] timestamps = new Calendar[logsToUpdate.size()];
			
							for (int i = 0; i < logsToUpdate.size(); i++) {
								GlucoLog log = logsToUpdate.get(i);
								remoteid[i] = log.getIdRemote();
								values[i]= log.getGlucoLogValue();
								 pods[i]= log.getSelectedPartOfDay();
								 timestamps[i]=log.getGlucoLogTime();
								 notes[i]=log.getNotes();
							}
			
							// The reply is read like addlog's: the code in res[0], remote ids in
							// res[1], local ids in res[2].
							Object[] res = utilities.uploadlog(username,password,remoteid,values,pods,timestamps,notes);
							Integer rescode = (Integer) res[0];
							if (rescode == -1) {
								Log.d("debug","errorr");
								stopService(SYNC_ERROR);
								return;
							} else if (rescode == 1) {
								stopService(SYNC_ERROR_AUTH);
								return;
							}
							ArrayList<Integer> local_ids = (ArrayList<Integer>) res[2];
							ArrayList<Integer> remote_ids = (ArrayList<Integer>) res[1];
							db.setSynchronized(local_ids, remote_ids);
			
						}
						//DELETE LOGS
						if (logsToDelete.size() > 0) {
							// Local ids are collected alongside the remote ones so the rows can be
							// removed from the database after the server confirms.
							int[] localid = new int[logsToDelete.size()];
							int[] remoteid = new int[logsToDelete.size()];
			
							
							for (int i = 0; i < logsToDelete.size(); i++) {
								GlucoLog log = logsToDelete.get(i);
								remoteid[i] = log.getIdRemote();
								localid[i] = log.getId();
							}
			
							// Only remote ids go to the server; the local rows are removed only
							// after a success code, so a failed delete leaves them in the
							// database.
							Object[] res = utilities.deletelog(username,password,remoteid);
							Integer rescode = (Integer) res[0];
							if (rescode == -1) {
								Log.d("debug","error");
								stopService(SYNC_ERROR);
								return;
							} else if (rescode == 1) {
								stopService(SYNC_ERROR_AUTH);
								return;
							}
			
							for (int i = 0; i < localid.length; i++) {
								db.removeGlucolog(localid[i]);
							}
			
						}
			
					} catch (Exception e) {
						stopService(SYNC_ERROR);
						return;
					}
					// Reached only when each non-empty stage got a success code.
					stopService(SYNC_FINISHED);
				}
			}
		}
	}
	


	// when all is finish we have to stop our service
	private void stopService(int SYNC_STATE) {
		// In every state userstatus and expiredate are saved and stopSelf is called; a state
		// without its own case still gets those writes but keeps the previous sync_status and
		// sync_mess.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		Log.d("debug","sync stopping");
		
		SharedPreferences.Editor editor = preferences.edit();

		switch (SYNC_STATE) {
		case SYNC_FINISHED:
			editor.putInt("sync_status", SYNC_FINISHED);
			// A finished run stamps sync_last_sinc_timestamp and sync_last_time with the current
			// time; a later SYNC_LAST_SYNC message is built from sync_last_time.
			editor.putLong("sync_last_sinc_timestamp", Calendar.getInstance()
					.getTimeInMillis());
			editor.putLong("sync_last_time", Calendar.getInstance()
					.getTimeInMillis());
			editor.putString("sync_mess", getString(R.string.sync_finished));
			
			break;
		case SYNC_ERROR:
			editor.putInt("sync_status", SYNC_ERROR);
			editor.putString("sync_mess", getString(R.string.sync_error));
			break;
		case SYNC_LAST_SYNC:
			Calendar last_sync_time = Calendar.getInstance();
			editor.putInt("sync_status", SYNC_LAST_SYNC);
			String last_sync = getString(R.string.sync_last_sync);
			// Falls back to the current time if no run has finished yet; the pattern gives the
			// day, a short month name and a 24-hour time.
			long last_sync_timestamp = preferences.getLong("sync_last_time",
					last_sync_time.getTimeInMillis());
			Format formatter = new java.text.SimpleDateFormat("dd MMM, HH:mm");
			String date = formatter.format(new Date(last_sync_timestamp));
			last_sync = last_sync.concat(" " + date);
			editor.putString("sync_mess", last_sync);
			break;
		case SYNC_ERROR_AUTH:
			editor.putInt("sync_status", SYNC_ERROR_AUTH);
			editor.putString("sync_mess", getString(R.string.sync_error_auth));
			break;
		case SYNC_ERROR_CONN:
			editor.putInt("sync_status", SYNC_ERROR_CONN);
			editor.putString("sync_mess", getString(R.string.sync_login_error));
			break;
		// These three cases have no break between them, so each one ends by storing
		// SYNC_NOT_ENABLED with the sync_not_enabled text.
		case SYNC_NOT_ENABLED:
			editor.putInt("sync_status", SYNC_NOT_ENABLED);
            editor.putString("sync_mess", "demo version");
		case DEMO_EXPIRED:
			String demo_expired = getString(R.string.sync_not_enabled);
			editor.putInt("sync_status", SYNC_NOT_ENABLED);
			editor.putString("sync_mess", demo_expired);
		case PROVERSION_EXPIRED:
			String proversion_expired = getString(R.string.sync_not_enabled);
			editor.putInt("sync_status", SYNC_NOT_ENABLED);
			editor.putString("sync_mess", proversion_expired);
				break;

		default:
			break;
		}
		editor.putInt("userstatus", userstatus);
		editor.putLong("expiredate", expiredate);
		editor.commit();
		stopSelf();
	}
}
