/*
 * Stores blood-glucose readings in one SQLite table and serves them to charts, statistics and a
 * remote sync. Data methods open the database through the helper, work inside a transaction and
 * close the database in a finally block, so no connection stays open after a call. The db and
 * cursor fields are shared and reassigned by these methods rather than passed between them. Three
 * columns track sync: id_remote stays -1 until a remote id is stored, sync is 0 while a change is
 * unsent, and to_delete becomes 0 when a synced row is deleted locally, which hides it from most
 * readers through their to_delete != 0 filter. The getGlucoLogTo… readers select pending inserts,
 * updates and deletions, and setSynchronized and deleteGlucologList record the outcome.
 */
package it.braleren.glucowave;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlucoWaveDB extends SQLiteOpenHelper {

	private Context myContext;
	/**
	 * Reassigned at the start of each data method and closed at its end; the constructor leaves it
	 * open, which is the case close() handles.
	 */
	protected SQLiteDatabase db;
	/**
	 * Holds only the most recent query's cursor, so getStatistics must close it before each new
	 * query or the earlier cursor could no longer be reached.
	 */
	protected Cursor cursor;
	protected final static String TABLE_NAME = "glucolog";
	protected static final String DATABASE_NAME = "braleren";
	protected static final int DATABASE_VERSION = 2;
	/**
	 * Target folder for the imported file; checkDataBase works out the databases folder from the
	 * files directory instead of using this constant.
	 */
	private static String DB_PATH = "/data/data/it.braleren.glucowave/databases/";
	
	/** Dichiarazione del database **/
	private static final String MEASURE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "value" + " INTEGER"
			+ ","
			+ "logdatetime"
			+ " INTEGER"
			+ ","
			+ " part_of_day INTEGER" + ","
			+ "notes TEXT" + "," + "timestamp INTEGER" + ","
			+ "id_remote INTEGER" // -1 non impostato
			+ "," + "sync INTEGER" // 0 da sincronizzare 1 sincronizato
			// Serve per evitare di eliminare dati non sincronizzati
			+ "," + "to_delete INTEGER " + ");";
	
	
	/**
	 * Copies a file named braleren from the external storage root over the local database file,
	 * asking transferTo for the whole source size in one call. If the source is missing, the
	 * FileInputStream constructor throws before any folder is created, and the constructor of this
	 * class swallows that IOException.
	 */
	private void copyDbFromFreeApp() throws IOException{
		// TODO riscrivere il path
		FileChannel src = new FileInputStream(Environment.getExternalStorageDirectory()+"/braleren").getChannel();
		// On a fresh install the databases folder may not exist yet, and FileOutputStream would
		// fail without it.
		new File(DB_PATH).mkdirs();
		FileChannel dst = new FileOutputStream(DB_PATH + DATABASE_NAME).getChannel();
		try {
		    src.transferTo(0, src.size(), dst);
		} finally {
		    if (src != null) {
		        src.close();
		    }
		    if (dst != null) {
		        dst.close();
		    }
		}
		
	}
	
	
	/**
	 * Column names in table order; the indexes used throughout (1 value, 2 logdatetime, 3
	 * part_of_day, 6 id_remote, 7 sync, 8 to_delete) also serve as cursor column positions
	 * wherever the whole array is the projection.
	 */
	private String[] keys = { "id", "value", "logdatetime", "part_of_day",
			"notes", "timestamp", "id_remote", "sync", "to_delete" };

	/**
	 * Nothing is opened until getWritableDatabase, so a file copied by copyDbFromFreeApp is the
	 * one that gets opened. The explicit onCreate at the end creates the table even when the
	 * opened file already carries version 2 and the helper skips onCreate; IF NOT EXISTS makes the
	 * extra call harmless.
	 */
	protected GlucoWaveDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		myContext = context;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Inserisce nella memoria il fatto che è la prima
		if(checkDataBase()){
			// Only a database that predates the flag counts as synced; a set flag waits for the first sync.
			if (!sharedPref.contains("firstsync"))
				editor.putBoolean("firstsync", false);
		}else{
			// No local database file exists yet, so the first sync is marked as pending.
			editor.putBoolean("firstsync", true);
			// The older database is imported only while there is no local one, before it is opened.
			try {
				Log.d("debugwwwwwwwwwwwwwwwwwwww","debuwwwwwwwwwwwwwwwwwg");
				copyDbFromFreeApp();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// commit writes the flag synchronously, before the database is opened.
		editor.commit();
		db = getWritableDatabase();
		onCreate(db);
	}
	/**
	 * Checks only that the file exists, not its content. It turns the files path into the
	 * databases path by text replacement, e.g. <app dir>/files becomes <app
	 * dir>/databases/braleren.
	 */
	private boolean checkDataBase() {
		boolean checkDB = false;

		try {
			String myPath = myContext.getFilesDir().getAbsolutePath()
					.replace("files", "databases")
					+ File.separator + DATABASE_NAME;
			File dbfile = new File(myPath);
			checkDB = dbfile.exists();

		} catch (SQLiteException e) {

			Log.d("debug", "debug");

		}

		return checkDB;

	}	
	@Override
	public void onCreate(SQLiteDatabase arg0) {
		arg0.execSQL(MEASURE_TABLE_CREATE);
	}
	
	/**
	 * Empty, so an upgrade from an older version keeps the existing table unchanged; the
	 * constructor's onCreate call only adds the table when it is absent.
	 */
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
		
	}
	
	/**
	 * Closes the shared cursor before the database. When db is null or already closed, which is
	 * the state after any data method, nothing is closed, not even the cursor.
	 */
	@Override
	public void close() {
		if (db != null && db.isOpen()) {
			if (cursor != null && !cursor.isClosed()) {
				Log.d("debug", "cursore chiuso");
				cursor.close();
			}
			db.close();
		}

	}

	/** Metodi Basic **/
	public void insertGlucoLog(GlucoLog glucolog) {
		// Inserts one reading with id_remote forced to -1, so it counts as never sent until
		// setSynchronized. to_delete -1 keeps it visible to the readers. The new local id is only
		// logged, not returned.
		db = getWritableDatabase();
		db.beginTransaction();
		//CREO la classe che inserisce i dati
		Log.d("debug", "INSERT log");

		try {
			ContentValues content = new ContentValues();

			content.put(keys[1], glucolog.getGlucoLogValue());//VALORE
			content.put(keys[2], glucolog
					.getGlucoLogTime().getTimeInMillis());//ORA
			content.put(keys[3], glucolog.getSelectedPartOfDay());
			content.put(keys[4], glucolog.getNotes());
			content.put(keys[5], glucolog.getInsertTime().getTimeInMillis());
			
			content.put(keys[6], -1);
			content.put(keys[7], glucolog.isToSync());
			
			
			
			content.put(keys[8], -1);
			long local_id = db
					.insert(TABLE_NAME, null, content);
			Log.d(GlucoWaveDB.class.getSimpleName(),
					String.valueOf(local_id));

		} catch (Exception e) {

			Log.e(GlucoWaveDB.class.getSimpleName(), e.getMessage());

		}finally{
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}

	}
	/**
	 * Inserts many readings in one transaction and keeps each item's own remote id. It returns the
	 * local ids in input order; insert returns -1 for a row SQLite rejects, and that -1 is added
	 * too. An exception ends the loop early, so the list then covers only the items handled before
	 * it.
	 */
	public ArrayList<Integer> insertGlucoLogList(ArrayList<GlucoLog> glucolog) {
		ArrayList<Integer> ris = new ArrayList<Integer>();
		db = getWritableDatabase();
		db.beginTransaction();
		//CREO la classe che inserisce i dati
		Log.d("debug", "INSERT log");

		try {
			for (int i = 0; i < glucolog.size(); i++) {

				ContentValues content = new ContentValues();
				content.put(keys[1], glucolog.get(i).getGlucoLogValue()); // VALORE
				content.put(keys[2], glucolog.get(i).getGlucoLogTime()
						.getTimeInMillis()); // ORA
				content.put(keys[3], glucolog.get(i).getSelectedPartOfDay());
				content.put(keys[4], glucolog.get(i).getNotes());
				content.put(keys[5], glucolog.get(i).getInsertTime().getTimeInMillis());
				content.put(keys[6], glucolog.get(i).getIdRemote());
				content.put(keys[7], glucolog.get(i).isToSync());
				content.put(keys[8], -1);
				long local_id = db
						.insert(TABLE_NAME, null, content);
				// The long row id is narrowed to int, so an id above Integer.MAX_VALUE would wrap.
				ris.add(new Long(local_id).intValue());
				Log.d(GlucoWaveDB.class.getSimpleName(),
						String.valueOf(local_id));
			}
		} catch (Exception e) {

			Log.e(GlucoWaveDB.class.getSimpleName(), e.getMessage());

		}finally{
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
		return ris;

	}

	/**
	 * Inserts raw rows whose first four elements must be Strings (id, value, logdatetime,
	 * part_of_day); any other type throws ClassCastException. setTransactionSuccessful is reached
	 * only after the loop, so that exception rolls back every row. Ids are given explicitly, and a
	 * duplicate makes insert return -1 for that row without stopping the loop. INTEGER column
	 * affinity stores numeric text as integers.
	 */
	public void insertValue(ArrayList<Object[]> values) {
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < values.size(); i++) {
				ContentValues content = new ContentValues();
				Object v[] = values.get(i);
				content.put(keys[0], (String) v[0]);
				content.put(keys[1], (String) v[1]);
				content.put(keys[2], (String) v[2]);
				content.put(keys[3], (String) v[3]);
				db.insert(TABLE_NAME, null, content);
			}
			db.setTransactionSuccessful();
		} finally {
			if (cursor != null)
				cursor.close();
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Overwrites each row by local id with the item's fields and sync flag. It resets to_delete to
	 * -1, which cancels a pending deletion, and leaves id_remote untouched. The returned list
	 * holds every requested id whether or not a row matched; the update count is only logged.
	 */
	public ArrayList<Integer> updateGlucologList(ArrayList<GlucoLog> glucolog) {
		ArrayList<Integer> ris = new ArrayList<Integer>();
		db = getWritableDatabase();
		db.beginTransaction();

		try {
			for (int i = 0; i < glucolog.size(); i++){
				ContentValues values = new ContentValues();
				values.put(keys[1], glucolog.get(i).getGlucoLogValue());
				values.put(keys[2], glucolog.get(i).getGlucoLogTime()
						.getTimeInMillis());
				values.put(keys[3], glucolog.get(i).getSelectedPartOfDay());
				values.put(keys[4], glucolog.get(i).getNotes());
				values.put(keys[5], glucolog.get(i).getInsertTime()
						.getTimeInMillis());
				values.put(keys[7], glucolog.get(i).isToSync());
				values.put(keys[8], -1);
				int result = db.update(TABLE_NAME, values, keys[0] + "="
						+ glucolog.get(i).getId(), null);
				Log.d("debugrisssssssssssss","u"+result+" "+glucolog.get(i).getId());
				ris.add(glucolog.get(i).getId());
			}
		} catch (Exception e) {

			Log.e(GlucoWaveDB.class.getSimpleName(), e.getMessage());

		}finally{

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
		return ris;
	}
	/**
	 * Sets sync to 0 so the edited row is picked up again: by getGlucoLogToUpdate when it has a
	 * remote id, or by getGlucoLogToAdd while id_remote is still -1. to_delete -1 keeps the row
	 * visible.
	 */
	public void updateGlucolog(GlucoLog glucolog)  {
		db = getWritableDatabase();
		db.beginTransaction();
		

		try {
				ContentValues values = new ContentValues();
				values.put(keys[1], glucolog.getGlucoLogValue());
				values.put(keys[2], glucolog.getGlucoLogTime()
						.getTimeInMillis());
				values.put(keys[3], glucolog.getSelectedPartOfDay());
				values.put(keys[4], glucolog.getNotes());
				values.put(keys[5], glucolog.getInsertTime()
						.getTimeInMillis());
				values.put(keys[7], 0);
				values.put(keys[8], -1);
				 db.update(TABLE_NAME, values, keys[0] + "="
						+ glucolog.getId(), null);

		} catch (Exception e) {

			Log.e(GlucoWaveDB.class.getSimpleName(), e.getMessage());

		}finally{

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}

	/** Altri Metodi **/ 
	public void getAllValue(String table) {
		// Debug dump that prints the value column of every row in the named table to standard
		// output, including rows marked for deletion, and returns nothing.
		db = getReadableDatabase();
		Integer s;
		db.beginTransaction();
		try {
			cursor = db.query(table, keys, null, null, null, null, null);
			while (cursor.moveToNext()) {
				s = cursor.getInt(1);
				System.out.print(s);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();

		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Returns readings whose logdatetime lies in [start, stop], both ends inclusive, ordered by
	 * time. There is no to_delete filter, so rows waiting for remote deletion are included.
	 */
	public List<GlucoChartItem> getGlucoLog(Calendar StartDate, Calendar StopDate) {
		db = getReadableDatabase();
		GlucoChartItem item;
		ArrayList<GlucoChartItem> log = new ArrayList<GlucoChartItem>();
		
		db.beginTransaction();
		Calendar c = Calendar.getInstance();
		try {
			cursor = db.query(TABLE_NAME, keys, keys[2] + " BETWEEN "
					+ StartDate.getTimeInMillis() + " AND "
					+ StopDate.getTimeInMillis(), null, null, null,
					keys[2]);
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue(cursor.getInt(1));
				c.setTimeInMillis(cursor.getLong(2));
				item.setDatetime(c);
				log.add(item);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();

		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	/**
	 * Returns every visible reading, ordered by glucose value from lowest to highest rather than
	 * by time.
	 */
	public List<GlucoChartItem> getGlucoLog() {
		db = getReadableDatabase();
		GlucoChartItem item;
		ArrayList<GlucoChartItem> log = new ArrayList<GlucoChartItem>();
		db.beginTransaction();
		Calendar c = Calendar.getInstance();
		try {
			cursor = db.query(TABLE_NAME, keys, keys[8] + "!= " + 0, null,
					null, null, keys[1]);
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue(cursor.getInt(1));
				c.setTimeInMillis(cursor.getLong(2));
				item.setDatetime(c);
				Log.d("DEBUG","Item Glucovalue:" + item.getGlucovalue()+" - Time: "+item.getDatetime());
				log.add(item);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();

		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	/**Metodo per inserire sul grafico di questa giornata **/
	public List<GlucoChartItem> getDaylyLog() {
		// Returns today's visible readings, ordered by time. set() does not clear MILLISECOND, so
		// both bounds keep the current milliseconds: at 10:15:30.250 the window runs from
		// 00:00:00.250 to 23:59:59.250.
		db = getReadableDatabase();
		GlucoChartItem item;
		ArrayList<GlucoChartItem> log = new ArrayList<GlucoChartItem>();
		Calendar startTime = Calendar.getInstance();
		startTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 0, 0, 0);

		Calendar stopTime = Calendar.getInstance();
		// stopTime takes its date from startTime; both come from getInstance at almost the same
		// moment.
		stopTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 23,59,59);

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm");
		Log.d(GlucoWaveDB.class.getCanonicalName(), "stoptime " + format.format(stopTime.getTime()));
		Log.d(GlucoWaveDB.class.getCanonicalName(), "stoptime " + format
				.format(startTime.getTime()));

		db.beginTransaction();

		try {
			cursor = db.query(TABLE_NAME, keys, keys[8] + "!= " + 0 +" AND " +
					keys[2] + " BETWEEN " + startTime.getTimeInMillis() + " AND "
					+ stopTime.getTimeInMillis(), null, null, null,
					keys[2]+ " ASC");
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue(cursor.getInt(1));
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cursor.getLong(2));
				item.setDatetime(c);
				Log.d("DEBUG","Item Glucovalue:" + item.getGlucovalue()+" - Time: "+item.getDatetime().getTimeInMillis());
				log.add(item);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();

		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	/**
	 * Removes a row only when both its local id and its remote id match, so a row whose remote id
	 * has changed in the meantime is kept. Every requested id is returned whether or not a row was
	 * removed.
	 */
	public ArrayList<Integer> deleteGlucologList(ArrayList<GlucoLog> glucolog) {
		ArrayList<Integer> ris = new ArrayList<Integer>();
		db = getWritableDatabase();
		db.beginTransaction();
		Log.d("debug", "delete log");

		try {
			for (int i = 0; i < glucolog.size(); i++) {

				db.delete(TABLE_NAME, keys[0] + " = "
						+ glucolog.get(i).getId() + " AND " + keys[6]
						+ "= " + glucolog.get(i).getIdRemote(), null);
				ris.add(glucolog.get(i).getId());
			}
		} catch (Exception e) {

			Log.e(GlucoWaveDB.class.getSimpleName(), e.getMessage());

		}finally{
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}

		return ris;
	}
	/**
	 * A row never sent (id_remote -1) is deleted at once. Otherwise the delete returns 0 and the
	 * row is only flagged to_delete 0 and sync 0, which hides it from readers and lists it in
	 * getGlucoLogToDelete. An unknown id changes nothing in either step.
	 */
	public void deleteGlucolog(int id) {
		db = getWritableDatabase();
		db.beginTransaction();
		long result;
		try {
			Log.d(GlucoWaveDB.class.getCanonicalName(), id+"");
			 result = db.delete(TABLE_NAME, keys[0] + " = " + id
					+ " AND " + keys[6] + "= -1", null);
				// Il dato è già sul server: lo segna da eliminare e da sincronizzare
				if(result==0){
					ContentValues content = new ContentValues();
					content.put(keys[8], 0);
					content.put(keys[7], 0);
					db.update(TABLE_NAME, content, keys[0] + "="
							+ id + " AND " + keys[6] +"!=-1", null);
				}
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.getMessage();

		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Unlike deleteGlucolog, removes the row whatever its sync state, so getGlucoLogToDelete never
	 * reports it.
	 */
	public void removeGlucolog(int id) {
		db = getWritableDatabase();
		db.beginTransaction();

		try {
			Log.d(GlucoWaveDB.class.getCanonicalName(), id+"");
			db.delete(TABLE_NAME, keys[0] + " = " + id, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();

		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	
	
	/**
	 * Uses only the first row with this remote id ("==" is SQLite equality); rows marked for
	 * deletion also match. With no match, the returned GlucoLog is new and none of its fields are
	 * set here. Passing -1 matches any row that was never sent. Insert time reuses the
	 * reading-time Calendar, and the timestamp column is not read.
	 */
	public GlucoLog getGlucoLogByRemoteId(int id) {
		db = getReadableDatabase();
		
		GlucoLog item = new GlucoLog();
		db.beginTransaction();
		// dati
		cursor = db.query(TABLE_NAME, keys, keys[6] + "== " + id, null,
				null, null, null);
		try {
			if (cursor.moveToNext()) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cursor.getLong(2));
				item.setGlucoLogValue(cursor.getInt(1));
				item.setGlucoLogTime(c);
				item.setSelectedPartOfDay(cursor.getInt(3));
				item.setNotes(cursor.getString(4));
				item.setInsertTime(c);
				item.setId(cursor.getInt(0));

			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DEBUG", e.getMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return item;
	}
	/**
	 * Returns the visible readings of the given day, or of today when date is null, ordered by
	 * time. startTime, stopTime and date are one object, so the caller's Calendar is changed and
	 * ends at 23:59:59 of that day.
	 */
	public List<GlucoLog> getDailyGlucoLog (Calendar date) {
		GlucoLog item;
		db = getReadableDatabase();
		
		if(date == null)
			date = Calendar.getInstance();
		Calendar startTime = date;
		startTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 0, 0, 0);
		// The start must be read as millis here, before the same Calendar is moved to the end of
		// the day.
		long starttime = startTime.getTimeInMillis();
		Calendar stopTime = date;
		stopTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 23,59,59);
		long stoptime = stopTime.getTimeInMillis();
		ArrayList<GlucoLog> log = new ArrayList<GlucoLog>();
		db.beginTransaction();
		// dati
		cursor = db.query(TABLE_NAME, keys, keys[8] + "!= "+0 +" AND " +  keys[2] + " BETWEEN " + starttime + " AND "
					+ stoptime, null, null, null,
					keys[2] +" ASC");
		try {
			while (cursor.moveToNext()) {
				item = new GlucoLog();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cursor.getLong(2));
				item.setGlucoLogValue(cursor.getInt(1));
				item.setGlucoLogTime(c);
				item.setSelectedPartOfDay(cursor.getInt(3));
				item.setNotes(cursor.getString(4));
				item.setInsertTime(c);
				item.setId(cursor.getInt(0));
				log.add(item);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d("DEBUG", e.getMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}

	/**
	 * The window runs from local midnight seven days ago to 23:59:59 today, which is eight
	 * calendar days: on the 10th it spans the 3rd 00:00 to the 10th 23:59:59.
	 */
	public List<GlucoChartItem> getWeeklyLog() {
		db = getReadableDatabase();
		GlucoChartItem item;
		Calendar startTime = Calendar.getInstance();
		startTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 0, 0, 0);
		Calendar stopTime = Calendar.getInstance();
		// Calendar is lenient by default, so early in January a DAY_OF_YEAR below 1 rolls back
		// into the previous year.
		startTime.set(Calendar.DAY_OF_YEAR, startTime.get(Calendar.DAY_OF_YEAR) - 7);
		stopTime.set(Calendar.HOUR_OF_DAY, 23);
		stopTime.set(Calendar.MINUTE, 59);
		stopTime.set(Calendar.SECOND, 59);
		ArrayList<GlucoChartItem> log = new ArrayList<GlucoChartItem>();
		db.beginTransaction();
		Calendar c = Calendar.getInstance();
		try {
			cursor = db.query(TABLE_NAME, keys, keys[8] + "!= "+ 0 +" AND " +  keys[2] + " BETWEEN "
					+ startTime.getTimeInMillis() + " AND "
					+ stopTime.getTimeInMillis(), null, null, null,
					keys[2]);
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue(cursor.getInt(1));
				c.setTimeInMillis(cursor.getLong(2));
				item.setDatetime(c);
				Log.d("DEBUG","Item Glucovalue:" + item.getGlucovalue()+" - Time: "+item.getDatetime());
				log.add(item);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	/**
	 * Same scheme as getWeeklyLog but 30 days back, so on 31 January the window starts on 1
	 * January at 00:00.
	 */
	public List<GlucoChartItem> getMontlyLog() {
		db = getReadableDatabase();
		GlucoChartItem item;
		Calendar startTime = Calendar.getInstance();
		startTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 0, 0, 0);
		Calendar stopTime = Calendar.getInstance();
		startTime.set(Calendar.DAY_OF_YEAR, startTime.get(Calendar.DAY_OF_YEAR) - 30);
		stopTime.set(Calendar.HOUR_OF_DAY, 23);
		stopTime.set(Calendar.MINUTE, 59);
		stopTime.set(Calendar.SECOND, 59);
		ArrayList<GlucoChartItem> log = new ArrayList<GlucoChartItem>();
		db.beginTransaction();
		Calendar c = Calendar.getInstance();
		try {
			cursor = db.query(TABLE_NAME, keys, keys[8] + "!= "+0 +" AND " +  keys[2] + " BETWEEN "
					+ startTime.getTimeInMillis() + " AND "
					+ stopTime.getTimeInMillis(), null, null, null,
					keys[2]);
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue(cursor.getInt(1));
				c.setTimeInMillis(cursor.getLong(2));
				item.setDatetime(c);
				Log.d("DEBUG","Item Glucovalue:" + item.getGlucovalue()+" - Time: "+item.getDatetime());
				log.add(item);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.getMessage();
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	/**
	 * Returns visible readings in [start, stop], ordered by local clock time (hour and minute)
	 * regardless of date, so readings from several days interleave as if taken on one day. Values
	 * are read as float and truncated to int.
	 */
	public Map<Integer, GlucoChartItem> getHourPerHour(Calendar startdate, Calendar stopdate){
		db = getReadableDatabase();
		GlucoChartItem item;
		db.beginTransaction();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy 'at' HH:mm");
		Log.d(GlucoWaveDB.class.getCanonicalName(), "stoptime " + format.format(stopdate.getTime()));
		Log.d(GlucoWaveDB.class.getCanonicalName(), "starttime " + format.format
				(startdate.getTime()));
		Map<Integer, GlucoChartItem> log = new HashMap<Integer, GlucoChartItem>();
		try {
			String query = "Select "+keys[1]+", "+keys[2]+ " from "+TABLE_NAME
					+" WHERE "+keys[8]+"!= " + 0 +" AND " + keys[2] +" BETWEEN "
					+startdate.getTimeInMillis()+" AND " + stopdate.getTimeInMillis()
					+ "  order by strftime('%H-%M', datetime("+ keys[2] +"/1000,'unixepoch','localtime'));";
			cursor = db.rawQuery(query, null);
			Log.d("DEBUG",query);
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue((int)cursor.getFloat(0));
				Calendar c = Calendar.getInstance();				
				c.setTimeInMillis(cursor.getLong(1));
				item.setDatetime(c);
				Log.e("debug", item.getDatetime().get(Calendar.HOUR_OF_DAY)+" "+(int)cursor.getFloat(0));
				// Gli elementi sono identificati dal minuto del giorno; in caso di
				// collisione troviamo la prima chiave libera successiva
				if(log.get(item.getMinuteOfDay())!=null) {
					// Example: readings keyed 480, 480 and 481 end up at 480, 481 and 482. The
					// second takes 481, so the third, whose own key is now taken, moves on to 482.
					int i = item.getMinuteOfDay(); 
					while(log.get(i) != null){
						i++;
					}
					log.put(i, item);
				} else {
					log.put(item.getMinuteOfDay(), item);
				}
			}
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.d("DEBUG",e.getLocalizedMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	/**
	 * Averages visible readings per local weekday ('%w', where 0 is Sunday). logdatetime is not
	 * aggregated, so SQLite returns it from one row of each group, and only its weekday is used.
	 * The average is truncated: 123.7 becomes 123.
	 */
	public Map<Integer, GlucoChartItem> getPerDayOfWeek(Calendar startdate, Calendar stopdate)
	{
		db = getReadableDatabase();
		GlucoChartItem item;
		db.beginTransaction();
		Map<Integer, GlucoChartItem> log = new HashMap<Integer, GlucoChartItem>();
		try {
			String query = "Select AVG("+keys[1]+") , "+keys[2]+ " from "+TABLE_NAME
					+" WHERE "+keys[8]+"!= 0 AND "+keys[2] +" BETWEEN "
					+startdate.getTimeInMillis()+" AND " + stopdate.getTimeInMillis()
					+ "  group by strftime('%w', datetime("+ keys[2] +"/1000,'unixepoch','localtime'));";
			cursor = db.rawQuery(query, null);
			Log.d("DEBUG",query);
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue((int)cursor.getFloat(0));
				Calendar c = Calendar.getInstance();
				// The weekday is worked out again in Java from that sample time in the default
				// time zone, to match the 'localtime' grouping. Sunday gives DAY_OF_WEEK 1 and
				// therefore key 0, the same number '%w' uses.
				c.setTimeInMillis(cursor.getLong(1));
				item.setDatetime(c);
				Log.e("debug", item.getDatetime().get(Calendar.DAY_OF_WEEK)+"");
				// i giorni della settimana vanno da 1 a 7 quindi devo sottrarre
				log.put(c.get(Calendar.DAY_OF_WEEK) - 1, item);
			}
			db.setTransactionSuccessful();		
		} catch (Exception e) {
			Log.d("DEBUG",e.getLocalizedMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	/**
	 * Groups by day-of-month number only, so readings on 5 March and 5 April inside the range are
	 * averaged together. Keys run from 0 to 30 and come from the sample time in column 2; the day
	 * text in column 1 is only logged.
	 */
	public Map<Integer, GlucoChartItem> getPerDayOfMonth(Calendar startdate, Calendar stopdate)
	{
		db = getReadableDatabase();
		GlucoChartItem item;
		db.beginTransaction();
		Map<Integer, GlucoChartItem> log = new HashMap<Integer, GlucoChartItem>();
		try {
			String query = "Select AVG("+keys[1]+") , strftime('%d', datetime("+
					keys[2]+"/1000,'unixepoch','localtime'))," +keys[2]+ " from "+TABLE_NAME
					+" WHERE "+keys[8]+"!= 0 AND "+keys[2] +" BETWEEN "
					+startdate.getTimeInMillis()+" AND " + stopdate.getTimeInMillis()+
					"  group by strftime('%d', datetime("+ 
					keys[2] +"/1000,'unixepoch','localtime'));";
			cursor = db.rawQuery(query, null);
			Log.d("DEBUG",query);
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue((int)cursor.getFloat(0));
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cursor.getLong(2));
				item.setDatetime(c);
				Log.d("debug", c.get(Calendar.DAY_OF_MONTH)+" "+cursor.getLong(1)+" "+item.getGlucovalue());
				log.put(c.get(Calendar.DAY_OF_MONTH) - 1, item);
			}
			db.setTransactionSuccessful();		
		} catch (Exception e) {
			Log.d("DEBUG",e.getLocalizedMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	/**
	 * Averages visible readings per local hour ('%H'). Keys 0–23 come from HOUR_OF_DAY of a sample
	 * row, and hours with no readings get no key.
	 */
	public Map<Integer, GlucoChartItem> getAverageHourPerHour(Calendar startdate, Calendar stopdate){
		db = getReadableDatabase();
		GlucoChartItem item;
		db.beginTransaction();
		Map<Integer, GlucoChartItem> log = new HashMap<Integer, GlucoChartItem>();
		try {
			String query = "Select  AVG("+keys[1]+"), "+keys[2]+ " from "+TABLE_NAME
					+" WHERE "+keys[8]+"!= 0 AND "+keys[2] +" BETWEEN "
					+startdate.getTimeInMillis()+" AND " + stopdate.getTimeInMillis()+"  group by strftime('%H', datetime("+keys[2]+"/1000,'unixepoch','localtime'));";
			cursor = db.rawQuery(query, null);
			Log.d("DEBUG",query);
			while (cursor.moveToNext()) {
				item = new GlucoChartItem();
				item.setGlucovalue((int)cursor.getFloat(0));
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cursor.getLong(1));
				item.setDatetime(c);
				Log.d("debug", c.get(Calendar.HOUR_OF_DAY)+" "+(int)cursor.getFloat(0));
				log.put(c.get(Calendar.HOUR_OF_DAY), item);
			}
			db.setTransactionSuccessful();		
		} catch (Exception e) {
			Log.d("DEBUG",e.getLocalizedMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	/**
	 * Runs five queries over visible readings in [start, stop] inside one read transaction. min
	 * and max are exclusive limits: with min 70, a reading of exactly 70 is not counted as below
	 * range.
	 */
	public StatisticDao getStatistics(Calendar startdate, Calendar stopdate, int min, int max){
		db = getReadableDatabase();
		db.beginTransaction();
		StatisticDao log = new StatisticDao();
		try {
			// This aggregate without GROUP BY returns one row even when nothing matches, with a
			// COUNT of 0.
			String query = "Select  AVG("+keys[1]+"),  "+keys[2]+
						   ", MIN( "+keys[1]+"), MAX( "+keys[1]+")"+
						   ", COUNT(*) from "+TABLE_NAME+
					" WHERE "+keys[8]+"!= 0 AND "
					+keys[2] +" BETWEEN "
					+startdate.getTimeInMillis()+" AND " + stopdate.getTimeInMillis()+ ";";
			Log.d("DEBUG",query);
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				log.setAverage(cursor.getFloat(0));
				log.setMinValue(cursor.getFloat(2));
				log.setMaxValue(cursor.getFloat(3));
				log.setTotal(cursor.getInt(4));
			}
			// One group per part_of_day; each produces an average item tagged 7 and a count item
			// tagged 8, both filed under that part_of_day.
			query = "Select  AVG("+keys[1]+"), COUNT( "
							+keys[1] +"), "+keys[3]+" from "+TABLE_NAME+
							" WHERE "+keys[8]+"!= 0 AND "
							+keys[2] +" BETWEEN "
							+startdate.getTimeInMillis()+" AND " +
							stopdate.getTimeInMillis()+" group by "+keys[3]+";";
			Log.d("DEBUG",query);
			// Closed before the field is reassigned, because after reassignment the old cursor can
			// no longer be reached.
			cursor.close();
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				StatisticItem item = new StatisticItem();
				item.setValue(cursor.getFloat(0));
				item.setType(7);
				item.setReferOf(cursor.getInt(2));
				log.addAveragePartOfDay(cursor.getInt(2), item);
				
				StatisticItem item2 = new StatisticItem();
				item2.setValue(cursor.getFloat(1));
				item2.setType(8);
				item2.setReferOf(cursor.getInt(2));
				log.addCountPartOfDay(cursor.getInt(2), item2);
			}
			// Counts readings strictly below min.
			query = "Select  COUNT( "+keys[1]+") from "+TABLE_NAME+
					" WHERE "+keys[8]+"!= 0 AND "
					+keys[2] +" BETWEEN "
					+startdate.getTimeInMillis()+" AND " +
					stopdate.getTimeInMillis()+" AND " +
							keys[1]+"<"+min+";";
			Log.d("DEBUG",query);
			cursor.close();
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				Log.d("DEBUG",cursor.getInt(0)+"");
				log.setIpoNumber(cursor.getInt(0));
			}
			// Counts readings strictly above max.
			query = "Select  COUNT( "+keys[1]+") from "+TABLE_NAME+
					" WHERE "+keys[8]+"!= 0 AND "
					+keys[2] +" BETWEEN "
					+startdate.getTimeInMillis()+" AND " +
					stopdate.getTimeInMillis()+" AND " +
							keys[1]+">"+max+";";
			Log.d("DEBUG",query);
			cursor.close();
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				log.setIperNumber(cursor.getInt(0));
			}
			// One count per day-of-month group; setMeasurePerDayNumber is called once per group,
			// in the order SQLite returns the groups.
			query = "Select  COUNT( "+
					keys[1]+") from "+TABLE_NAME+" WHERE "+keys[8]+"!= 0 AND "
					+keys[2] +" BETWEEN "
					+startdate.getTimeInMillis()+" AND " +
					stopdate.getTimeInMillis()+
					" group by strftime('%d', datetime("+ 
					keys[2] +"/1000,'unixepoch','localtime'));";
			Log.d("DEBUG",query);
			cursor.close();
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				log.setMeasurePerDayNumber(cursor.getInt(0));
			}
			db.setTransactionSuccessful();		
		} catch (Exception e) {
			Log.d("DEBUG",e.getLocalizedMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	/**
	 * Selects readings never sent: sync 0, id_remote -1 and not marked for deletion. Only five
	 * columns are read, so idRemote is not filled here, and insert time repeats the reading time
	 * instead of reading the timestamp column. The ids set here are the local ids setSynchronized
	 * expects.
	 */
	public List<GlucoLog> getGlucoLogToAdd(){
		String query = "SELECT " + keys[0] + "," + keys[1] + "," + keys[2]
				+ "," + keys[3] + "," + keys[4] + " FROM " + TABLE_NAME
				+ " WHERE " + keys[8] + "!= " + 0 + " AND " + keys[7]  +"=0 AND"
				+ " " + keys[6] + "= -1" + ";";
		db = getReadableDatabase();
		GlucoLog item;
		ArrayList<GlucoLog> log = new ArrayList<GlucoLog>();
		db.beginTransaction();
		cursor = db.rawQuery(query, null);
		try {
			while (cursor.moveToNext()) {
				item = new GlucoLog();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cursor.getLong(2));
				item.setGlucoLogValue(cursor.getInt(1));
				item.setGlucoLogTime(c);
				item.setSelectedPartOfDay(cursor.getInt(3));
				item.setNotes(cursor.getString(4));
				item.setInsertTime(c);
				item.setId(cursor.getInt(0));
				log.add(item);
			}
			db.setTransactionSuccessful();		
		} catch (Exception e) {
			Log.d("DEBUG",e.getMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	
	/**
	 * Selects rows that already have a remote id and carry unsent changes; the remote id is filled
	 * in as well, unlike in getGlucoLogToAdd.
	 */
	public List<GlucoLog> getGlucoLogToUpdate(){
		String query = "SELECT " + keys[0] + "," + keys[1] + "," + keys[2]
				+ "," + keys[3] + "," + keys[4] + "," + keys[6]+ " FROM " + TABLE_NAME
				+ " WHERE " + keys[8] + "!= " + 0 + " AND " + keys[7]  +"=0 AND"
				+ " " + keys[6] + "!= -1" + ";";
		db = getReadableDatabase();
		GlucoLog item;
		ArrayList<GlucoLog> log = new ArrayList<GlucoLog>();
		db.beginTransaction();
		cursor = db.rawQuery(query, null);
		try {
			while (cursor.moveToNext()) {
				item = new GlucoLog();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cursor.getLong(2));
				item.setGlucoLogValue(cursor.getInt(1));
				item.setGlucoLogTime(c);
				item.setSelectedPartOfDay(cursor.getInt(3));
				item.setNotes(cursor.getString(4));
				item.setInsertTime(c);
				item.setId(cursor.getInt(0));
				item.setIdRemote(cursor.getInt(5));
				log.add(item);
			}
			db.setTransactionSuccessful();		
		} catch (Exception e) {
			Log.d("DEBUG",e.getMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}
	
	
	

	/**
	 * Selects synced rows deleted locally (to_delete 0, sync 0, remote id set), filling only the
	 * two ids that deleteGlucologList matches on.
	 */
	public List<GlucoLog> getGlucoLogToDelete(){
		String query = "SELECT " + keys[0] + "," + keys[6] + " FROM " + TABLE_NAME
				+ " WHERE " + keys[7]  +"=0 AND"
			+ " " + keys[6] + "!= -1  AND " + keys[8] + "=0";
		db = getReadableDatabase();
		GlucoLog item;
		ArrayList<GlucoLog> log = new ArrayList<GlucoLog>();
		db.beginTransaction();
		cursor = db.rawQuery(query, null);
		try {
			while (cursor.moveToNext()) {
				item = new GlucoLog();
				item.setIdRemote(cursor.getInt(1));
				item.setId(cursor.getInt(0));
				log.add(item);
			}
			db.setTransactionSuccessful();		
		} catch (Exception e) {
			Log.d("DEBUG",e.getMessage());
		} finally {
			cursor.close();
			db.endTransaction();
			db.close();
		}
		return log;
	}

	/**
	 * Pairs ids by position: the i-th local row gets the i-th remote id, sync 1 and to_delete -1.
	 * Empty lists or lists of different sizes leave the table untouched, and true is returned in
	 * every case. An exception in the loop rolls back the whole transaction and propagates, since
	 * there is no catch.
	 */
	public boolean setSynchronized(List<Integer> local_ids, List<Integer> remote_ids) {
		if (!(local_ids.size() == 0) && !(remote_ids.size() == 0) && local_ids.size()==remote_ids.size()){
			db = getWritableDatabase();
			db.beginTransaction();

			try {
				for (int i = 0; i < local_ids.size(); i++){
					Integer local_id = local_ids.get(i);
					Integer remote_id = remote_ids.get(i);
					Log.d(GlucoWaveDB.class.getCanonicalName(), local_id + " id locale");
					ContentValues content = new ContentValues();
					content.put(keys[7], 1);
					content.put(keys[6], remote_id);
					content.put(keys[8], -1);
					db.update(TABLE_NAME, content, keys[0] + "="
							+ local_id, null);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return true;
	}
	

}
