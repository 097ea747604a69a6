package it.braleren.glucowave;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* Receives the intents sent by the {@link android.app.AlarmManager}, reschedules the alarm
* and shows a notification through the {@link NotificationManager}
*/
public class AlarmNotificationService extends BroadcastReceiver {
	NotificationManager mNM;
	AlarmNotificationManager mNotificationManager;
	
	/**
	* Method for showing the notification in the status bar
	* @param context Application Context
	*/
	private void showNotification(Context context) {
		//Set the Icon for Notification
		int icon = R.drawable.message;
		//Set the first line of text in the platform notification template
		CharSequence titletext = context.getResources().getText(R.string.alarm_titlemsg);
		//Set the second line of text in the platform notification template
		CharSequence subtitletext = context.getResources().getText(R.string.alarm_textmsg);
		//Set the "ticker" text shown in the status bar
		CharSequence tickerText = context.getResources().getText(R.string.alarm_titlemsg);
		//Set the time that the event occurred
		long when = System.currentTimeMillis();
		//Create Notification Instance
		Intent notificationIntent = new Intent(context, LogFormActivity.class);
		
		// Request code 0 and no flags, so every notification shares one content intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		// Posted with id 0, so each alarm replaces the previous notification instead of adding
		// another.
		Notification notification = new Notification(icon, tickerText, when);
		//Set the info for the views that show in the notification panel
		notification.setLatestEventInfo(context, titletext, subtitletext, contentIntent);
		//Set default sound for notification
		notification.defaults |= Notification.DEFAULT_SOUND;
		//Set default vibrate for notification
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		//Set default light for notification
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		//Remove the notification when the user clicks it
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		//Repeat the sound until the user responds
		notification.flags |= Notification.FLAG_INSISTENT;
		//Send the notification to the Notification Manager
		mNM.notify(0, notification);
		
	}
	
	/**
	* Receive intent from Alarm Manager
	* @param context Application Context
	* @param intent Intent package
	*/
	@Override
	public void onReceive(Context context, Intent intent) {

		// Defaults to -1 when the extra is missing; updateAlarm returns early if no alarm is
		// found.
		int id = intent.getIntExtra("id", -1);
			
		//update alarm -> in case of alarm fixed update it for next time
		mNotificationManager = AlarmNotificationManager.getInstance(context);
		// Rescheduling happens before the notification, so a fixed alarm already has its next
		// occurrence set when the user sees it.
		mNotificationManager.updateAlarm(id, context);

		// Must be assigned before showNotification, which uses mNM.
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		showNotification(context);//show notification in status bar
		
	}
		
}
