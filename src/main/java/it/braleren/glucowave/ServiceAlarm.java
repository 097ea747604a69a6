/*
 * Registers a broadcast receiver each time the service is started, then turns every matching
 * broadcast into an alarm update and a user notification. On each start the receiver from any
 * earlier start is unregistered first, so only one stays active, and onDestroy removes it. When a
 * broadcast arrives, the receiver reads the alarm id, hands it to
 * AlarmNotificationManager.updateAlarm, and then posts a notification that opens LogFormActivity.
 */
package it.braleren.glucowave;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class ServiceAlarm extends Service {
	private static final String TAG = "ServiceAlarmGlucowave";
	/**
	 * Receiver from the latest start. It is kept so that the next start and onDestroy can
	 * unregister it from the same application context it was registered on.
	 */
	private BroadcastReceiver mReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so the service works only through start requests.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		Log.d(TAG, "onStart");
	
		BroadcastReceiver receiver = new BroadcastReceiver() {
			AlarmNotificationManager mNotificationManager;
	    	NotificationManager  mNM;
		    private void showNotification(Context context) {
		    
		        int icon = R.drawable.message;
		        CharSequence tickerText = context.getResources().getText(R.string.alarm_titlemsg);
		        long when = System.currentTimeMillis();
		        CharSequence contentTitle = context.getResources().getText(R.string.alarm_titlemsg);
		        CharSequence contentText = context.getResources().getText(R.string.alarm_textmsg);;
		        Intent notificationIntent = new Intent(context, LogFormActivity.class);
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		        Notification notification = new Notification(icon, tickerText, when);
		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		        notification.defaults |= Notification.DEFAULT_SOUND;
		        notification.defaults |= Notification.DEFAULT_LIGHTS;
		        notification.defaults |= Notification.DEFAULT_VIBRATE;
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        // The sound keeps repeating until the user reacts. Auto cancel removes the
		        // notification once it is tapped.
		        notification.flags |= Notification.FLAG_INSISTENT;
		        // Id 0 is fixed, so each new alarm replaces the notification still shown rather
		        // than adding a second one.
		        mNM.notify(0, notification); 
		    
		    }
		 
		 
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	// Is -1 when the broadcast carries no "id" extra. That value is passed to
		    	// updateAlarm unchanged.
		    	int id = intent.getIntExtra("id",-1);
		    	
		    	mNotificationManager = AlarmNotificationManager.getInstance(context); 
		    	mNotificationManager.updateAlarm(id,context);
		        // mNM must be set before showNotification runs, because showNotification posts
		        // through it.
		        mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    	showNotification(context);
		    }
		};
		
		// set intent scheme 
        IntentFilter filter = new IntentFilter(
        		"it.braleren.glucowave.AlarmNotificationService");
     
        // register receiver, in place of the one of an earlier start
        if (mReceiver != null) getApplicationContext().unregisterReceiver(mReceiver);
        mReceiver = receiver;
        getApplicationContext().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		if (mReceiver != null) getApplicationContext().unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
