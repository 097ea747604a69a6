/*
 * Lists every stored place and leads the user to add, edit or delete them. updateList reloads all
 * places from VisitDB into mPlaces and builds one row per place in the same order, so a row
 * position indexes mPlaces directly. A tap opens the place form in edit mode, a long tap offers
 * delete or edit, and the add icon opens an empty form. A form returning RESULT_OK, and every
 * resume, trigger a reload. mPlace holds the last picked place and is shared by the click
 * handlers, the dialog and gotoAction.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaceListActivity extends CustomActivity {
	
	/**
	 * Used both as request codes and as the codes gotoAction switches on. Only ADD_PLACE and
	 * EDIT_PLACE have a case there.
	 */
	private static final int ADD_PLACE = 0;
	private static final int EDIT_PLACE = 1;
	private static final int DELETE_PLACE = 2;
	
	private EditText mName; 
	private EditText mAddress; 
	private ImageView mDiscard ;
	private ImageView mAdd ;
	
	private VisitDB visitDB;
	/**
	 * Replaced on every updateList call. It must stay in the same order as the adapter rows.
	 */
	private List<PlaceDAO> mPlaces;
	private PlaceDAO mPlace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placelist_layout);

		mAdd = (ImageView) findViewById(R.id.placelist_add);
		
		mAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				gotoAction(ADD_PLACE);
			}
		});
		// onResume also calls updateList, so the list loads twice when the screen first opens.
		updateList();
	} 

	private void updateList() {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		mPlaces = new ArrayList<PlaceDAO>();
		visitDB = new VisitDB(this);
		mPlaces = visitDB.getAllPlace();
		visitDB.close();
		for (int i = 0; i < mPlaces.size(); i++) {
			PlaceDAO place = mPlaces.get(i);
			HashMap<String, Object> logMap = new HashMap<String, Object>();
			logMap.put("name", place.getName());
			// Builds "street - city". For example, street "S" and city "C" give "S - C". An empty
			// street gives just "C". An empty city with a street gives "S - ".
			String address = "";
			address = address.concat(place.getStreet());
			if(address.length()!=0) {
				address =address.concat(" - ");
			}
			address =address.concat(place.getCity());
			logMap.put("address", address);
			data.add(logMap);
		}
		String[] from = { "name", "address" };
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.placeview_list, from, new int[] {
				R.id.placeview_name, R.id.placeview_address });
		ListView listView = (ListView) findViewById(R.id.placelist_listview);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the row position, which matches mPlaces because both were built in the
				// same loop.
				mPlace = mPlaces.get(arg2);
				startEditVisit(mPlace);
			}	
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				mPlace = mPlaces.get(arg2);
				startLongClick();
				return true;
			}
		});
	}
	
	private void startLongClick() {
		
		// Index 0 is discard and index 1 is modify. The onClick below relies on this order.
		final CharSequence[] items = { getString(R.string.discard),
				getString(R.string.mod) };

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.alarm_title));

		b.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if(item==0) {
					// Discard place
					deletePlace(mPlace.getId());
					// Reloads whether or not the delete went through.
					updateList();
				} else { 
					// Modify place
					startEditVisit(mPlace);
					
				}				
			}
		});

		AlertDialog alert = b.create();
		alert.show();
	}
	
	
	private boolean deletePlace(int id) {
		visitDB = new VisitDB(this);
		// A place already chosen by a visit is kept, as in the place form.
		if (visitDB.isPlaceSelected(id)) {
			visitDB.close();
			Toast.makeText(getApplicationContext(), R.string.place_error_delete, Toast.LENGTH_LONG).show();
			return false;
		}
		visitDB.deletePlaceDAO(id);
		visitDB.close();
		return true;
	}

	
	
	private void startEditVisit(PlaceDAO place) {
		Intent i = new Intent(PlaceListActivity.this,
				PlaceActivity.class);
		// PlaceActivity reads only "id" and loads every field from the database itself.
		i.putExtra("id",  place.getId());
		i.putExtra("name",  place.getId());
		i.putExtra("street",  place.getId());
		i.putExtra("phone",  place.getId());
		i.putExtra("fax",  place.getId());
		i.putExtra("email",  place.getId());
		
		// Equal to Intent.ACTION_EDIT, which PlaceActivity checks to enter edit mode.
		i.setAction("android.intent.action.EDIT");
		startActivityForResult(i, EDIT_PLACE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled form leaves the list unchanged here. onResume reloads it anyway.
		if (resultCode == RESULT_OK) {
			updateList();
		}

	}

	@Override
	protected void gotoAction(int ACTION) {
		Log.d("debug", "action" + ACTION);
		Intent i;
		switch (ACTION) {
		case ADD_PLACE: {
			i = new Intent(this, PlaceActivity.class);
			startActivityForResult(i, ADD_PLACE);
			break;
		}
		case EDIT_PLACE: {
			startEditVisit(mPlace);
		}
		}

	}		
		
	@Override
	protected void onResume() {
		
		super.onResume();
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
		switch(item.getItemId())
		{
		case R.id.visitmenu_home:
			serverIntent = new Intent(this, MenuActivity.class);
			startActivity(serverIntent);
							
			break;

		case R.id.visitmenu_place_list:
			// Opens the visit list and also changes this screen's title.
			serverIntent = new Intent(this, VisitListActivity.class);
			setTitle(R.string.visit_list); 
			startActivity(serverIntent);
			break;
		}
		return false;

	}
}
