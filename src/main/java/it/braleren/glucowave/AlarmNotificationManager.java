package it.braleren.glucowave;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class AlarmNotificationManager {
	private static AlarmNotificationManager notificationInstance = null;
	
	/**
	* Gets an alarm sender which will be done when the {@link PendingIntent} is called by the {@link AlarmManager}.
	* @param id Alarm id
	* @param context Application Context
	* @return Alarm Sender {@link PendingIntent} 
	*/
	public PendingIntent getAlarmSender(int id, Context context) {
		Intent intent = new Intent(context, AlarmNotificationService.class);
		intent.putExtra("id", id);
		//Create a new PendingIntent for the alarm receiver
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);;
		return mAlarmSender;
	}

	/**
	* Sets an alarm
	* @param alarm Alarm to set
	* @param context Application Context
	*/
	public void setAlarm(AlarmDAO alarm, Context context) {
		
		String DATE_FORMAT = "dd/MM/yyyy '-' HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				
		if(alarm.isEnabled()){
			// Only type 0 is scheduled here. A disabled alarm only gets a toast; cancelling
			// happens in updateAlarm.
			if(alarm.getType()==0){//Fixed
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
				long intervals = calculateIntervalinMills(alarm);
				
				am.set(AlarmManager.RTC_WAKEUP, intervals, getAlarmSender(alarm.getId(), context));
				
				Calendar pos = Calendar.getInstance();
				pos.setTimeInMillis(intervals);
				
				Toast.makeText(context, R.string.alarm_on,Toast.LENGTH_SHORT).show();
				Toast.makeText(context, sdf.format(pos.getTime()),Toast.LENGTH_SHORT).show();
				
			}
		}
		else{//Nascondi l'allarme
			Toast.makeText(context, R.string.alarm_off,Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	* Update an existing alarm, read by id. Correlated alarms are skipped.
	* @param alarmid Alarm id
	* @param context Application Context
	*/
	public void updateAlarm(int alarmid, Context context) {
		AlarmDAO alarm = new AlarmDAO();
		
		AlarmDB alarmDB = new AlarmDB(context);
		
		alarm = alarmDB.getAlarmByID(alarmid);
		alarmDB.close();
		
		// Type 1 (correlated) alarms are not rescheduled when they ring, so each fires once.
		if(alarm == null || alarm.getType() == 1){
			Log.e("debug","nessun allarme periodico");
			return;
		}
		
		updateAlarm(alarm, context);
		
	}

	/**
	* Update an existing alarm. 
	* @param alarm Alarm to update
	* @param context Application Context
	*/
	public void updateAlarm(AlarmDAO alarm, Context context) {
		
		String DATE_FORMAT = "dd/MM/yyyy '-' HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		
		if(alarm.isEnabled()){
			//Ottieni l'intervallo dalla situazione attuale
			long intervals = calculateIntervalinMills(alarm);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			am.set(AlarmManager.RTC_WAKEUP, intervals, getAlarmSender(alarm.getId(), context));
		
			Calendar pos = Calendar.getInstance();
			pos.setTimeInMillis(intervals);
			
			Toast.makeText(context, R.string.alarm_on,Toast.LENGTH_LONG).show();
			Toast.makeText(context, sdf.format(pos.getTime()),Toast.LENGTH_LONG).show();
			
		}
		else{//Nascondi l'allarme
			
			Toast.makeText(context, R.string.alarm_off, Toast.LENGTH_SHORT).show();
			
			//Cancella l'allarme
			cancelAlarm(alarm.getId(), context);
		}
	}
	
	public void updateCorrelatedAlarms(Context context, int pod){
		AlarmDAO alarm = new AlarmDAO();
		AlarmDB alarmDB = new AlarmDB(context);
		
		List<AlarmDAO> alarms = alarmDB.getCorrelatedAlarmByPoD(pod);//PoD
		
		for (int i=0; i<alarms.size(); i++){
			alarm=alarms.get(i);
			
			updateCorrelatedAlarm(alarm, context);
		}
		
	}
	
	/**
	* Cancel an existing alarm
	* @param id Alarm id
	* @param context Application Context
	*/
	public void cancelAlarm(int id, Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getAlarmSender(id, context));
	}
	/**
	* Constructor
	* @param context Application Context
	*/
	private AlarmNotificationManager(Context context) {
	}

	/**
	* Calculate the next time the alarm has to ring, in milliseconds
	* @param alarm Alarm to schedule
	* @return Next alarm time in milliseconds
	*/
	private long calculateIntervalinMills( AlarmDAO alarm) {
		//create execution weekly time -- from bit to week day
		boolean[] selecteddays = alarm.getDayOfWeek();
		
		Calendar today = Calendar.getInstance();
		Calendar nexttime = Calendar.getInstance();
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). Subtracting 1 gives an index 0..6, so
		// getDayOfWeek() needs at least seven entries with Sunday at 0.
		int today_value=today.get(Calendar.DAY_OF_WEEK)-1;//today.DAY_OF_WEEK parte dalla domenica(0-base) e arriva al sabato(6-base-date up)
		int day_value=today_value+1;
		
		int delta=1;
		// se il giorno selezionato è impostato e l'allarme è successivo a quello attuale
		if(selecteddays[today_value] && (alarm.getHour()>today.get(Calendar.HOUR_OF_DAY)
				|| (alarm.getHour()==today.get(Calendar.HOUR_OF_DAY) && alarm.getMinute()>today.get(Calendar.MINUTE)))){
			
			nexttime.set(Calendar.HOUR_OF_DAY, alarm.getHour());
			nexttime.set(Calendar.MINUTE, alarm.getMinute());
			// Seconds are zeroed but milliseconds are not, so the trigger can be up to a second
			// past the minute.
			nexttime.set(Calendar.SECOND, 0);
			
		}else{//altro, cerco il giorno successivo
			
			// Walks forward from tomorrow until a selected day is found or it wraps back to today.
			// Example: Wednesday (3) with Friday (5) selected stops at 5 with delta 2. With no day
			// selected, delta ends at 7.
			while(today_value != (day_value)%7 && !selecteddays[day_value%7]){
				day_value++;
				delta++;
			}
			//sostituisco il nuovo giorno aggiungendo il delta
			nexttime.add(Calendar.DAY_OF_YEAR, delta);
			//il nuovo valore dell'ora
			nexttime.set(Calendar.HOUR_OF_DAY, alarm.getHour());
			nexttime.set(Calendar.MINUTE, alarm.getMinute());
			nexttime.set(Calendar.SECOND, 0);
			
		}
		// An absolute wall-clock time, as RTC_WAKEUP expects, not a duration.
		long intervals = nexttime.getTimeInMillis();
		
		return intervals;
	}
	
	
	/**
	 * Hour and minute are an offset from now. For example, 0:15 fires fifteen minutes after the
	 * call. If today is not selected, the trigger is the current time.
	 */
	private void updateCorrelatedAlarm(AlarmDAO alarm, Context context){

		if(alarm.isEnabled()){
			boolean[] selecteddays = alarm.getDayOfWeek();
		
			int today_day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		
			Calendar correlatedeventTime = Calendar.getInstance();
			
			if(selecteddays[today_day])
			{
				correlatedeventTime.add(Calendar.HOUR_OF_DAY, alarm.getHour());
				correlatedeventTime.add(Calendar.MINUTE, alarm.getMinute());
			}
		
			String DATE_FORMAT = "dd/MM/yyyy '-' HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			Toast.makeText(context, context.getString(R.string.alarm_on)+(sdf.format(correlatedeventTime.getTime())),Toast.LENGTH_SHORT).show();//Mostro un messaggio per debug
			
			long interval = correlatedeventTime.getTimeInMillis();
		
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, interval, getAlarmSender(alarm.getId(), context));
		}
		
	}

	/**
	* Returns an instance of AlarmNotificationManager class (Singleton Pattern)
	* @param context Application Context
	* @return Instance of AlarmNotificationManager class
	*/
	public static AlarmNotificationManager getInstance(Context context) {
		// Created lazily. The constructor ignores the context, so later contexts have no effect.
		if (notificationInstance == null) {
			notificationInstance = new AlarmNotificationManager(context);
		}
		return notificationInstance;
	}	
}
