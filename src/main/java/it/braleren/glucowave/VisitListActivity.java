/*
 * Lists the stored visits and sends the user to the screens that add, edit or delete visits and
 * add places. updateList reads visits through VisitDB, turns each into an icon, a main line and a
 * second line, and rebuilds the adapter and click listeners. It runs on create, on every resume,
 * after a deletion and after each activity result except a successful place addition. Request
 * codes equal the action constants, so onActivityResult can spot the add-place screen and go
 * straight on to adding a visit. mVisit holds the row last tapped or long-pressed.
 */
package it.braleren.glucowave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VisitListActivity extends CustomActivity {
	
	/**
	 * These values double as request codes for startActivityForResult, so they must stay distinct.
	 */
	private final int ADD_VISIT = 0;
	private final int EDIT_VISIT = 1;
	private final int DELETE_VISIT = 2;
	private final int ADD_PLACE = 3;

	private String[] stateNames;
	private String[] typeName;
	
	private VisitDB visitDB;
	private List<VisitDAO> mVisits;
	private VisitDAO mVisit;

	private ImageView mAdd;



	protected SimpleAdapter adapter;
	 
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);		
			setContentView(R.layout.visitlist_layout);
			
			stateNames  = getResources().getStringArray(R.array.visit_state);
			typeName  = getResources().getStringArray(R.array.visit_type);
			mAdd = (ImageView)findViewById(R.id.visitlist_add);
			// A visit needs a place, so with no places stored the user adds one first;
			// onActivityResult then opens the visit screen.
			mAdd.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					visitDB = new VisitDB(getApplicationContext());
					List<PlaceDAO> list = visitDB.getAllPlace();
					visitDB.close();
					if(list.size() == 0){
						gotoAction(ADD_PLACE);
					}
					else gotoAction(ADD_VISIT);
				}
			});
			
			updateList();
	    }
	    
	    private void updateList(){
	        ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
	        mVisits = new ArrayList<VisitDAO>();
	        visitDB = new VisitDB(this);
	        // Only states 0, 1 and 2 are fetched, with no type or date filter; these are the three
	        // states the row builder below handles.
	        mVisits = visitDB.getAllVisit(new int[]{0,1,2},null, null, null);
			visitDB.close();
			
			// Example: a visit on 5 March at 14:30 is shown as "05/03 at 14:30".
			String DATE_FORMAT="dd/MM 'at' HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			
			String[] visitType = getResources().getStringArray(R.array.visit_type);
			for(int i=0;i<mVisits.size();i++){
				VisitDAO visit = mVisits.get(i);
				HashMap<String, Object> logMap = new HashMap<String, Object>();
				
				String where = "";
				if(visit.getPlace()!=null && visit.getPlace().getName()!=null)
					where = visit.getPlace().getName();
				
				String when = "--";
				String notes = "--";
				if(visit.getDatetime()!=null)
					when = sdf.format(visit.getDatetime().getTime());
				
				// Notes are cut to their first 10 characters: "Bring lab results" becomes "Bring
				// lab ".
				if(visit.getNotes().length()>0) {
					String temp = visit.getNotes();
					notes = temp.substring(0, Math.min(10, temp.length()));
				}
					
				// Call
				if(visit.getState() == 0){
					logMap.put("state", R.drawable.ic_list_to_call);
					
					// getType() indexes the visit_type array, so it must lie within that array's
					// bounds.
					String main = visitType[visit.getType()];
					if(where.length()>0) main = main.concat(" - "+where);
					logMap.put("second", notes);
					logMap.put("main", main);
				} 
				// Reserved
				else if(visit.getState() == 1){
					logMap.put("state", R.drawable.ic_list_reserved);

					// Reserved and done rows both start with the formatted time and show the place
					// name, or an empty string, below it.
					String main = when+ " - "+visitType[visit.getType()];
					logMap.put("second", where);
					logMap.put("main", main);
				} 
				// Done
				else if(visit.getState() == 2){
					logMap.put("state", R.drawable.ic_list_done);
					
					String main = when+ " - "+visitType[visit.getType()];
					logMap.put("second", where);
					logMap.put("main", main);
				}
				// Each visit adds a row, even one with an unhandled state (an empty map), so list
				// positions match mVisits indexes for the click handlers.
				data.add(logMap);
				
			}

	        // Create an array to specify the fields we want to display in the list
	        String[] from = new String[]{"state","main","second"};		
			// and an array of the fields we want to bind those fields to
	        int[] to = new int[]{R.id.visit_listview_state, R.id.visit_listview_main,  R.id.visit_listview_second};		
	
	        // Now create a simple adapter and set it to display
	        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.visitlistview_list, from, to);
	        ListView listView = (ListView) findViewById(R.id.visitlist_listview);
	        listView.setAdapter(adapter);		 
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mVisit = mVisits.get(position);
					 startEditVisit(mVisit);
				}
			});
			
	        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					mVisit = mVisits.get(position);
					startLongClick();
					return true;
				}
			});
			
	    }
	    
	    private void startLongClick() {

			CharSequence[] items = {getString(R.string.discard), getString(R.string.mod)};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.visit));
			// Item 0 deletes the selected visit and refreshes the list at once; item 1 opens it
			// for editing.
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			         if(item == 0){
			        	 deleteVisit(mVisit.getId());
			        	 updateList();
			         }
			         else{
			        	 startEditVisit(mVisit);
			         }
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
	    
	    private boolean deleteVisit(int id) {
		visitDB = new VisitDB(this);
		visitDB.deleteVisitDAO(id);
		visitDB.close();
		
		return true;
	}

		/**
		 * Passes the visit's fields as extras; place name and time are added only when present,
		 * time in epoch milliseconds. The EDIT action and EDIT_VISIT code mark this as changing an
		 * existing visit.
		 */
		private void startEditVisit(VisitDAO visit){
			Intent intent = new Intent(this, VisitActivity.class);
			intent.putExtra("id", visit.getId());
			intent.putExtra("state", visit.getState());
			intent.putExtra("type", visit.getType());
			intent.putExtra("notes", visit.getNotes());
			if(visit.getPlace()!=null && visit.getPlace().getName() != null){
				intent.putExtra("place", visit.getPlace().getName());
			}
			if(visit.getDatetime() != null ){
				intent.putExtra("time", visit.getDatetime().getTimeInMillis()); 
			}
			intent.setAction("android.intent.action.EDIT");		
			startActivityForResult(intent, EDIT_VISIT);
		}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only a successful place addition chains into adding a visit; every other result,
			// cancelled ones included, just reloads the list.
			if(requestCode == ADD_PLACE && resultCode == RESULT_OK){
				// After adding place -> add visit
				gotoAction(ADD_VISIT);
			}
			else{
				updateList();
			}
				
		}

		@Override
	    protected void gotoAction(int action) {
			Log.d("debug", "action"+action);
	       switch (action) {
		    	case ADD_PLACE:
		    		Intent intent = new Intent(this, PlaceActivity.class);				
		    		startActivityForResult(intent, ADD_PLACE);
		    	break;
		    	case ADD_VISIT:
					Intent intent2 = new Intent(this, VisitActivity.class);				
					startActivityForResult(intent2, ADD_VISIT);
				break;
		    	case  EDIT_VISIT:
		    		startEditVisit(mVisit);
				break;	    	
		    }
	    }

		@Override
		protected void onResume() {
			super.onResume();
			// Reloading on each resume shows changes made in other screens.
			updateList();
			
		}
		
		@Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.visitmenu, menu);
	        return true;
	    }
		
		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        Intent serverIntent = null;
	        
	        switch (item.getItemId()) {
	        case R.id.visitmenu_home:
	        	serverIntent = new Intent(this, MenuActivity.class);
				startActivity(serverIntent);
				 break;
	        case R.id.visitmenu_place_add:
				serverIntent = new Intent(this, PlaceActivity.class);
				startActivity(serverIntent);
				break;
	         
	        case R.id.visitmenu_place_list:
				serverIntent = new Intent(this, PlaceListActivity.class);
				startActivity(serverIntent);
				break;
	        }
	        return false;
		}

}
