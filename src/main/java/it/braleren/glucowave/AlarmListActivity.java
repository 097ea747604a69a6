/*
 * Shows the stored alarms in a list and lets the user add, edit, delete and switch them on or off.
 * Adding and editing go through AlarmSettings, started for a result. onActivityResult writes the
 * returned values to AlarmDB, schedules them through AlarmNotificationManager and rebuilds the
 * list. updateList reloads mAlarms from the database, and every click handler uses a row's
 * position as an index into mAlarms. mSelectedAlarm holds the alarm a click chose until the edit
 * or delete it leads to runs.
 */
package it.braleren.glucowave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AlarmListActivity extends CustomActivity {

	private ImageView mAlarmClock;
	/**
	 * Event names, indexed by an alarm's eventCorrelated value when building the row text.
	 */
	private String [] alarm_events;
	private List<AlarmDAO> mAlarms;
	private AlarmDAO mSelectedAlarm;
	/**
	 * Reassigned by each database operation; onStop and onDestroy close whichever instance it
	 * holds last.
	 */
	private AlarmDB alarmDB;
	
	/**
	 * These values are also the request codes passed to startActivityForResult, and
	 * onActivityResult switches on them.
	 */
	private final int ADD_ALARM = 0;
	private final int EDIT_ALARM = 1;
	private final int DELETE_ALARM = 2;
	
	public final int MENU_NEW = Menu.FIRST;
	public final int MENU_EDIT = Menu.FIRST+1;
	public final int MENU_DELETE = Menu.FIRST+2;

	

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_layout);

        mAlarmClock = (ImageView) findViewById (R.id.alarm_add);  

        mAlarmClock.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick (View v) {
    	        	gotoAlarmAction(ADD_ALARM);
        		}
        });    
        
        alarm_events = getResources().getStringArray(R.array.alarm_event);
        updateList();
   }
  
	/**
	 * Rebuilds the list from the database. Each alarm becomes one map whose keys in from fill the
	 * row views in to, so mAlarms and the adapter rows keep the same order.
	 */
	private void updateList() {

		ArrayList<HashMap<String,Object>>data = new ArrayList<HashMap<String,Object>>();
		mAlarms = new ArrayList<AlarmDAO>();
		
		// DB operation
		alarmDB = new AlarmDB(this);
		mAlarms = alarmDB.getAllAlarm();
		
		String datetime;

		for(int i=0;i<mAlarms.size();i++){
        	AlarmDAO p = mAlarms.get(i);
   			HashMap<String,Object> logMap = new HashMap<String,Object>();
   			if (p.isEnabled()){
   				logMap.put("image",R.drawable.ic_list_alarm_on);
   			} else{
   				logMap.put("image",R.drawable.ic_list_alarm_off);
   			}
   			// Type 0 shows the time followed by " - " and the event, and type 1 shows it followed
   			// by " after " and the event. Any other type leaves datetime and pod unset for that
   			// row.
   			if (p.getType()==0){ 
   				datetime = Utils.pad(p.getHour())+":"+Utils.pad(p.getMinute());
   				String pod=" - "+alarm_events[p.getEventCorrelated()];
   				logMap.put("datetime", datetime);
   				logMap.put("pod",pod);
   			} else if (p.getType()==1){
   			   		datetime = Utils.pad(p.getHour())+":"+Utils.pad(p.getMinute());
   					String pod=" after "+alarm_events[p.getEventCorrelated()];
   			   		logMap.put("datetime", datetime);
   			   		logMap.put("pod",pod);
   			}
   			logMap.put("dayofweek",getDayOfWeekForView(p.getDayOfWeek()));
   			data.add(logMap);
        }
   		alarmDB.close();
   		
   		/*SHOW THE LIST OF ALARMS */
   		String [] from = {"image","datetime","pod", "dayofweek"};
   		int [] to = {R.id.alarm_list_clock,R.id.alarm_list_when,R.id.alarm_list_pod, R.id.alarm_list_day};
  	   	SimpleAdapter whatAlarm = new SimpleAdapter(this,data,R.layout.alarm_list,from,to);
   	    ListView listView = (ListView)findViewById(R.id.list_view);
   	    listView.setAdapter(whatAlarm);
   	    // Listeners are set again on each rebuild; arg2 is the row position, used as an index into
   	    // mAlarms.
   	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   	    	
   	    	@Override
   	    	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
   	    		mSelectedAlarm = mAlarms.get(arg2);
   	    		gotoAlarmAction(EDIT_ALARM);
   	    	}
		});
   	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				mSelectedAlarm = mAlarms.get(arg2);
				startLongClick();
				return true;	
			}
   	    });
		
	}

	/**
	 * Item 0 cancels and deletes the selected alarm, then rebuilds the list; item 1 opens the
	 * alarm for editing.
	 */
	private void startLongClick() {   
		CharSequence[] items = {getString(R.string.discard),getString(R.string.mod)};
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.alarm_title));
		b.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item==0){
					deleteAlarm(mSelectedAlarm.getId());
					updateList();
				} else {
					gotoAlarmAction(EDIT_ALARM);
				}
			}
		});
		AlertDialog alert = b.create();
		alert.show();
	}

    
    /**
     * Expects seven flags and a label array with day names at 0 to 6, the all-days label at 7 and
     * the no-days label at 8. With only the first and third flags set, the result is
     * label[0]-label[2]: each chosen day gets a trailing dash, and the last dash is cut off. All
     * seven set gives label[7]; none set gives label[8].
     */
    public String getDayOfWeekForView(boolean [] dayOfWeek){
    	
    	String result="";
    	String [] label= getResources().getStringArray(R.array.weekdays_everyday);
    	boolean alltrue=true;
    	for (int i=0;i<7;i++){
    		if (dayOfWeek[i]){
    			result = result.concat(label[i]+"-");
    		} else{
    			alltrue=false;
    		}
    	}
    	if (alltrue){
    		result = label[7];
    	} else if (result.length()!=0){ 
    		result = result.substring(0, result.length()-1);
    	} else {
    		result= label[8];
    	}
    	return result;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.simplemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.simplemenu_home:
            Intent serverIntent;
            serverIntent = new Intent(this, MenuActivity.class);
            startActivity(serverIntent);
        	
        }
        // Returns false on every path, including after starting MenuActivity.
        return false;
    }
    
    
	/**
	 * The extra keys must match the keys AlarmSettings returns, because onActivityResult reads
	 * them back.
	 */
	private void startEditAlarm(AlarmDAO alarm) {
		Intent i = new Intent(this,AlarmSettings.class);
		
		// flags of the alarm to be modified
		i.putExtra("enabled", alarm.isEnabled());
		i.putExtra("event", alarm.getEventCorrelated());
		i.putExtra("type", alarm.getType());
		i.putExtra("hour", alarm.getHour());
		i.putExtra("minute",alarm.getMinute());
		// days is passed as the boolean array, and id lets the result path update the existing row
		// instead of inserting one.
		i.putExtra("days",alarm.getDayOfWeek());
		i.putExtra("id", alarm.getId());
		startActivityForResult(i,EDIT_ALARM);
	}
    
  /**
   * Finds the row from the clicked view: v's parent is taken as the row RelativeLayout, and that
   * view's parent as the ListView, whose position for the row indexes mAlarms. The toggled state
   * is saved to the database and passed to AlarmNotificationManager. Only the icon in the row's
   * first child is then swapped, without rebuilding the list.
   */
  public void setEnableHandler(View v){

	  RelativeLayout vwParentRow = (RelativeLayout)v.getParent();
	  ListView lvItems = (ListView)vwParentRow.getParent();
	  int position = lvItems.getPositionForView(vwParentRow);
	 
	  mSelectedAlarm = mAlarms.get(position);
	  if (mSelectedAlarm.isEnabled()){
		  mSelectedAlarm.setEnabled(false);
	  } else{
		  mSelectedAlarm.setEnabled(true);
	  }
	  
	  alarmDB = new AlarmDB(this);
	  alarmDB.updateAlarmDAO(mSelectedAlarm);
	  alarmDB.close();
	  
	  AlarmNotificationManager nmg = AlarmNotificationManager.getInstance(getApplicationContext());
      nmg.updateAlarm(mSelectedAlarm, getApplicationContext()); 
	  
	  ImageView imageChild = (ImageView) vwParentRow.getChildAt(0);
	  if (mSelectedAlarm.isEnabled()){
		  imageChild.setImageResource(R.drawable.ic_list_alarm_on);
	  } else{
		  imageChild.setImageResource(R.drawable.ic_list_alarm_off);
	  }
	  vwParentRow.refreshDrawableState();
	  
  }
    /** Called when returning from the AlarmSettings Activity */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Calendar c = Calendar.getInstance();
        
        // A result other than RESULT_OK changes nothing and does not rebuild the list.
        if (resultCode == RESULT_OK) {
        	boolean enabled = data.getBooleanExtra("enabled", false);
        	int event=data.getIntExtra("event", 0);
        	int type = data.getIntExtra("type", 0);
            // A missing hour or minute falls back to the current time, and a missing id gives -1.
            int hour = data.getIntExtra("hour", c.get(Calendar.HOUR_OF_DAY));
            int minute = data.getIntExtra("minute", c.get(Calendar.MINUTE));
            boolean [] days = data.getBooleanArrayExtra("days");

            int id = data.getIntExtra("id", -1);
            
            /* For DB and AlarmManager creates the new alarm object */
            AlarmDAO newAlarm = new AlarmDAO();
            newAlarm.setEnabled(enabled);
            newAlarm.setEventCorrelated(event);
            newAlarm.setType(type);
            newAlarm.setHour(hour);
            newAlarm.setMinute(minute);
            newAlarm.setDayOfWeek(days);
        	switch (requestCode) {
        	case ADD_ALARM:
        		// A returned delete flag on a new alarm means nothing is stored or scheduled.
        		if (!data.getBooleanExtra("delete", false)){ //alarm's creation
        			// register the alarm in the DB
                	alarmDB = new AlarmDB(this);
        			// insertAlarmDAO sets the new id on newAlarm, which must happen before
        			// setAlarm schedules the alarm under that id.
        			alarmDB.insertAlarmDAO(newAlarm);
        			alarmDB.close();
        			// set the alarm in the AlarmManager 	     
        			AlarmNotificationManager nmg = AlarmNotificationManager.getInstance(getApplicationContext());
        	        nmg.setAlarm(newAlarm, getApplicationContext()); 
        		}
    	        break;
        	case EDIT_ALARM : 
        		// An edit result must carry the alarm's id; a value of -1 ends in a
        		// RuntimeException.
        		if (id!=-1){ // EDIT an already created alarm
        			if(!data.getBooleanExtra("delete", false)){
            			newAlarm.setId(id);
            			/* DB UPDATE operation */
	        			alarmDB = new AlarmDB(this);
        				alarmDB.updateAlarmDAO(newAlarm);
	        			alarmDB.close();
	        			/* AM UPDATE ALARM*/
	        			AlarmNotificationManager nmg = AlarmNotificationManager.getInstance(getApplicationContext());
	        	        nmg.setAlarm(newAlarm, getApplicationContext()); 
        			} else {
        				// Cancels the schedule and removes the row, using the returned id.
        				deleteAlarm(id);
        			}
        		} else{
        			throw new RuntimeException();
        		}
        		break; 
        	default:
        		break;
        	}
   
        	updateList();
        } 
    }
    
	protected void gotoAlarmAction(int ACTION){
		switch (ACTION){
			case ADD_ALARM:
				Intent i = new Intent(this,AlarmSettings.class);
				startActivityForResult(i,ADD_ALARM);
				break;
			case EDIT_ALARM:
				startEditAlarm(mSelectedAlarm);
				break;
			case DELETE_ALARM:
				// DELETE_ALARM only closes the current database helper; actual deletion goes
				// through deleteAlarm.
				alarmDB.close();
				break;
		}
	}
	
	private void deleteAlarm(int id) {
		AlarmNotificationManager nmg = AlarmNotificationManager.getInstance(getApplicationContext());
        // The scheduled alarm is cancelled by id before its row is removed.
        nmg.cancelAlarm(id, getApplicationContext()); 
		alarmDB = new AlarmDB(this);
		alarmDB.deleteAlarmDAO(id);
		alarmDB.close();		
	}
	
	@Override
    protected void onStop(){
    	// updateList assigns alarmDB during onCreate, so it holds an instance by the time the
    	// activity stops.
    	alarmDB.close();
    	super.onStop();
    }
    
    @Override
    protected void onDestroy(){
    	alarmDB.close();
    	super.onDestroy();
    }
   
    
}
