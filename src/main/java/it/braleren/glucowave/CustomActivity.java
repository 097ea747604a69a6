/*
 * Base activity for the screens. onCreate sets up a custom title bar and a TimeOfDay built from
 * the part_of_day strings. The options menu offers home, graphs and add-log entries, and
 * gotoAction maps an action code to the screen it opens. Subclasses call super.onCreate first and
 * then set their own content view, which replaces the main layout set here while the custom title
 * stays. The lifecycle overrides at the end only pass through to Activity.
 */
package it.braleren.glucowave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomActivity extends Activity {
    
    protected TextView title; 
    
    
    /**
     * Action codes accepted by gotoAction; each one starts a single activity.
     */
    protected final int ADD_LOG_ACTION = 0;
    protected final int LOG_DIARY_ACTION = 1;
    protected final int LOG_GRAPHS_ACTION = 2;
    protected final int MENU_ACTION = 3;
    protected final int SETTINGS_ACTION = 4;
    protected final int PROFILE_ACTION = 5;
    protected final int VISIT_ACTION = 6;
    protected final int PLACE_ACTION = 7;
    protected final int VISITLIST_ACTION = 8;
    protected final static int ALARM_ACTION = 9;
    protected final int SYNC_ACTION = 10;
    protected final int PLACELIST_ACTION = 11;
    protected final int REGISTER_ACTION = 12;
    protected final int PURCHASE_ACTION = 13;
    
    /**
     * Shared with subclasses; it is built in onCreate, so it is null until super.onCreate has run.
     */
    protected TimeOfDay tod;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView,
        // while the title layout itself is set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        // Kick off the custom title bar layout
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_layout);
        
        // Get the inherited layout that houses the title so we can manage the x and y padding/margin
        RelativeLayout customBar = (RelativeLayout) findViewById(R.id.custom_title_bar);
        ((View) customBar.getParent()).setPadding(0, 0, 0, 0);
        
        tod = TimeOfDay.getInstance(getResources().getStringArray(R.array.part_of_day));
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mainmenu, menu);
	    return true;
	}
    
	/* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch starts a screen and returns false, as does an unknown item, so the method
        // reports false in every case.
        switch (item.getItemId()) {
        case R.id.mainmenu_home:
        	  Intent serverIntent = new Intent(this, MenuActivity.class);
          	  startActivity(serverIntent);
                return false;
        case R.id.mainmenu_graphs:
        	  serverIntent = new Intent(this, ChartMenuActivity.class);
        	  startActivity(serverIntent);
              return false;
        case R.id.mainmenu_add_log:
        	  serverIntent = new Intent(this, LogFormActivity.class);
              startActivity(serverIntent);
              return false;
        }
        return false;
    }
    
    /**
     * Starts the screen for an action code; a code not listed does nothing. REGISTER_ACTION and
     * PURCHASE_ACTION use startActivityForResult with request code 0, so their results come back
     * to this activity's onActivityResult, while the other codes are plain starts.
     */
    protected void gotoAction(int ACTION) {
    	switch ( ACTION ) {
    		case ADD_LOG_ACTION:
	    	    Intent serverIntent = null;
	    	    serverIntent = new Intent(this, LogFormActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case LOG_DIARY_ACTION:
	    	    serverIntent = null;
	    	    serverIntent = new Intent(this, LogTableActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case LOG_GRAPHS_ACTION:
	    	    serverIntent = null;
	    	    serverIntent = new Intent(this, ChartMenuActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case MENU_ACTION:
	    	    serverIntent = null;
	    	    serverIntent = new Intent(this, MenuActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case SETTINGS_ACTION:
	    	    serverIntent = null;
	    	    serverIntent = new Intent(this, UserSettingsActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case PROFILE_ACTION:
	    	    serverIntent = new Intent(this, ProfileActivity.class);
	        	startActivity(serverIntent);
    			break;
    		case VISIT_ACTION:
    			serverIntent = null;
	    	    serverIntent = new Intent(this, VisitActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case PLACE_ACTION:
    			serverIntent = null;
	    	    serverIntent = new Intent(this, PlaceActivity.class);
	        	startActivity(serverIntent);	
    			
    			
    			break;
    		case VISITLIST_ACTION:
    			serverIntent = null;
	    	    serverIntent = new Intent(this, VisitListActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case ALARM_ACTION:
    			serverIntent = null;
	    	    serverIntent = new Intent(this, AlarmListActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case SYNC_ACTION:
    			serverIntent = null;
	    	    serverIntent = new Intent(this, SyncActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case PLACELIST_ACTION:
    			serverIntent = null;
	    	    serverIntent = new Intent(this, PlaceListActivity.class);
	        	startActivity(serverIntent);	
    			break;
    		case REGISTER_ACTION:
    			serverIntent = null;
	    	    serverIntent = new Intent(this, RegisterActivity.class);
	        	startActivityForResult(serverIntent, 0);	
    			break;
    		case PURCHASE_ACTION:
    			serverIntent = null;
	    	    serverIntent = new Intent(this, PurchaseActivity.class);
	        	startActivityForResult(serverIntent, 0);	
    			break;
    	}
    }
    
	/**
	 * These overrides add nothing beyond the Activity behaviour they call.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
