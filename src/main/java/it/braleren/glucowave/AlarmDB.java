/*
 * Stores alarms in the SQLite table alarm and converts rows to and from AlarmDAO objects. Each
 * method opens the database itself and works inside a transaction that commits only once
 * setTransactionSuccessful is reached. It then ends the transaction and closes the database in a
 * finally block, so callers need not open or close anything first. Writes map AlarmDAO getters to
 * columns, and the three readers map cursor columns back by position in the order of alarmkeys.
 * The enabled flag is stored inverted and read back inverted.
 */
package it.braleren.glucowave;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AlarmDB extends GlucoWaveDB{

	private static final String ALARM_TABLE_NAME = "alarm";
	/**
	 * Column order matters: the readers request columns in this order and read them with getInt
	 * and getString by index 0 to 6, so reordering this array shifts every field. The timestamp
	 * column is selected, but no write here fills it and no reader reads index 7.
	 */
	private String [] alarmkeys = {"id","enabled","time_of_day","alarm_type","hour","minute","day_of_week","timestamp"};
	private static final String ALARM_TABLE_CREATE =
		"CREATE TABLE IF NOT EXISTS " + ALARM_TABLE_NAME + " ("+
		"id INTEGER PRIMARY KEY AUTOINCREMENT,"+ 
		"enabled INTEGER," +
		"time_of_day INTEGER," +
		" " +
		" alarm_type INTEGER, " +
		"hour INTEGER," + 
		"minute INTEGER," +
		"day_of_week TEXT," +
		"timestamp INTEGER" +
		");" ;
	
	protected AlarmDB(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS leaves an existing alarm table and its rows untouched.
		db.execSQL(ALARM_TABLE_CREATE);	
	}

	
	/**
	 * Overwrites every column except timestamp in the row whose id equals alarm.getId(). If no
	 * such row exists, update changes nothing and no row is added.
	 */
	public void updateAlarmDAO(AlarmDAO alarm){

		db = this.getWritableDatabase();				// Open the database for writing
		db.beginTransaction();
		try{
			ContentValues content = new ContentValues();	// Create a container for the data
			content.put(alarmkeys[0], alarm.getId());
			// "enabled" is stored inverted: 0 = enabled, 1 = disabled
			content.put(alarmkeys[1], (alarm.isEnabled()?0:1));
			content.put(alarmkeys[2], alarm.getEventCorrelated());
			content.put(alarmkeys[3], alarm.getType());
			content.put(alarmkeys[4], alarm.getHour());
			content.put(alarmkeys[5], alarm.getMinute());
			content.put(alarmkeys[6],alarm.getDayOfWeekForDB());
			db.update(ALARM_TABLE_NAME, content,alarmkeys[0]+"="+alarm.getId(),null);
			db.setTransactionSuccessful();			// Set a commit flag	
		} finally{
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Writes the same full set of columns as updateAlarmDAO, not only the enabled flag, so every
	 * field of the passed alarm replaces the stored one.
	 */
	public void updateEnabledAlarmDAO(AlarmDAO alarm){

		db = this.getWritableDatabase();				// Open the database for writing
		db.beginTransaction();
		try{
			ContentValues content = new ContentValues();	// Create a container for the data
			content.put(alarmkeys[0], alarm.getId());
			content.put(alarmkeys[1], (alarm.isEnabled()?0:1));
			content.put(alarmkeys[2], alarm.getEventCorrelated());
			content.put(alarmkeys[3], alarm.getType());
			content.put(alarmkeys[4], alarm.getHour());
			content.put(alarmkeys[5], alarm.getMinute());
			content.put(alarmkeys[6],alarm.getDayOfWeekForDB());
			db.update(ALARM_TABLE_NAME, content,alarmkeys[0]+"="+alarm.getId(),null);
			db.setTransactionSuccessful();			// Set a commit flag	
		} finally{
			db.endTransaction();
			db.close();
		}
	}
	
	
	/**
	 * The id column is left out, so AUTOINCREMENT assigns it. The alarm object takes that id, which
	 * the AlarmManager schedules it under.
	 */
	public void insertAlarmDAO(AlarmDAO alarm){

		db = this.getWritableDatabase();				// Open the database for writing
		db.beginTransaction();
		try{
			ContentValues content = new ContentValues();	// Create a container for the data
			content.put(alarmkeys[1], (alarm.isEnabled()?0:1));
			content.put(alarmkeys[2], alarm.getEventCorrelated());
			content.put(alarmkeys[3], alarm.getType());
			content.put(alarmkeys[4], alarm.getHour());
			content.put(alarmkeys[5], alarm.getMinute());
			content.put(alarmkeys[6],alarm.getDayOfWeekForDB());
			// insert returns -1 when the row cannot be added, and the cast stores that -1 as the
			// alarm's id.
			alarm.setId((int) db.insert(ALARM_TABLE_NAME, null,content));
			db.setTransactionSuccessful();			// Set a commit flag	
		} finally{
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Selects every alarm with a statement built from alarmkeys; for the eight keys the loop adds
	 * seven commas, giving Select id,enabled,...,timestamp from alarm.
	 */
	public List<AlarmDAO> getAllAlarm(){

		String stmt="";
		
		for (int i=0;i<alarmkeys.length;i++){
			stmt =stmt.concat(alarmkeys[i]);
			if (i!=alarmkeys.length-1){
				stmt=stmt.concat(",");
			}
		}
		stmt= "Select "+ stmt +" from "+ALARM_TABLE_NAME;

		// Uses a local database variable rather than the db field that the other methods assign.
		SQLiteDatabase db = this.getReadableDatabase();	
		db.beginTransaction();
		AlarmDAO alarm;
		List <AlarmDAO> alarmList =new ArrayList<AlarmDAO>();
		stmt = stmt.concat(";");
		try{
			cursor = db.rawQuery(stmt,null);
			while (cursor.moveToNext()) {
				
				alarm = new AlarmDAO();
				
				alarm.setId(cursor.getInt(0));
				cursor.getInt(1);
				// Undoes the inverted storage: 0 reads as enabled, and any other value reads as
				// disabled.
				if (cursor.getInt(1)==0){
					alarm.setEnabled(true);
				}else{
					alarm.setEnabled(false);
				}
				alarm.setEventCorrelated(cursor.getInt(2));
				alarm.setType(cursor.getInt(3));
				alarm.setHour(cursor.getInt(4));
				alarm.setMinute(cursor.getInt(5));
				alarm.setDayOfWeekFromDB(cursor.getString(6));
				
				alarmList.add(alarm);
			}
			db.setTransactionSuccessful();
		} catch(Exception e){
			Log.d("DEBUG",e.getMessage()+"");
		}
		finally{ cursor.close(); db.endTransaction(); db.close();}
		return alarmList;
	}
	
	/**
	 * Matches only rows with alarm_type 1 whose time_of_day equals pod; with pod 2 the selection
	 * is time_of_day = 2 AND alarm_type=1.
	 */
	public List<AlarmDAO> getCorrelatedAlarmByPoD (int pod){

		db = this.getReadableDatabase();	
		AlarmDAO alarm;
		List <AlarmDAO> alarmList =new ArrayList<AlarmDAO>();
		
		db.beginTransaction();
		try{
			cursor = db.query(ALARM_TABLE_NAME,
					alarmkeys, 
					alarmkeys[2]+" = "+pod +" AND "+alarmkeys[3]+"="+1,
					null, null, null, null,null);
			while (cursor.moveToNext()) {
				
				alarm = new AlarmDAO();
				
				alarm.setId(cursor.getInt(0));
				cursor.getInt(1);
				if (cursor.getInt(1)==0){
					alarm.setEnabled(true);
				}else{
					alarm.setEnabled(false);
				}
				alarm.setEventCorrelated(cursor.getInt(2));
				alarm.setType(cursor.getInt(3));
				alarm.setHour(cursor.getInt(4));
				alarm.setMinute(cursor.getInt(5));
				alarm.setDayOfWeekFromDB(cursor.getString(6));
				
				alarmList.add(alarm);
			}
			db.setTransactionSuccessful();
		} catch(Exception e){
			Log.d("DEBUG",e.getMessage()+"");
		}
		finally{ cursor.close(); db.endTransaction(); db.close();}
		return alarmList;
	}
	
	public AlarmDAO getAlarmByID(int id){

		db = this.getReadableDatabase();	
		// Stays null when no row has this id, so callers get null rather than an empty alarm.
		AlarmDAO alarm=null;
		
		db.beginTransaction();
		try{
			cursor = db.query(ALARM_TABLE_NAME,
					alarmkeys, 
					alarmkeys[0]+" = "+id ,
					null, null, null, null,null);
			// id is the primary key, so at most one row matches and the loop runs once or not at
			// all.
			while (cursor.moveToNext()) {
				
				alarm = new AlarmDAO();
				
				alarm.setId(cursor.getInt(0));
				cursor.getInt(1);
				if (cursor.getInt(1)==0){
					alarm.setEnabled(true);
				}else{
					alarm.setEnabled(false);
				}
				alarm.setEventCorrelated(cursor.getInt(2));
				alarm.setType(cursor.getInt(3));
				alarm.setHour(cursor.getInt(4));
				alarm.setMinute(cursor.getInt(5));
				alarm.setDayOfWeekFromDB(cursor.getString(6));
			}
			db.setTransactionSuccessful();
		} catch(Exception e){
			Log.d("DEBUG",e.getMessage()+"");
		}
		finally{ cursor.close(); db.endTransaction(); db.close();}
		return alarm;
	}
	
	
	/**
	 * Deleting an id that has no row removes nothing and raises no error.
	 */
	public void deleteAlarmDAO (int id){

		db = this.getWritableDatabase();				// Open the database for writing
		db.beginTransaction();
		try{
			db.delete(ALARM_TABLE_NAME, alarmkeys[0]+" = " +id,null);
			db.setTransactionSuccessful();			// Set a commit flag	
		} finally{
			db.endTransaction();
			db.close();
		}

	}

}
