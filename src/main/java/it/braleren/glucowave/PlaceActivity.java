/*
 * Edits one place record (name, street, city, phone, fax, email) stored through VisitDB. The
 * intent action picks the mode. EDIT loads the row named by the "id" extra and sets discard to
 * delete it, or to refuse when a visit uses it. DELETE removes the row whose id comes as a string
 * extra. Any other action starts an empty form. Save first runs checkForm, which copies the form
 * into mPlace, then inserts or updates and finishes with RESULT_OK.
 */
package it.braleren.glucowave;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PlaceActivity extends CustomActivity {
	/**
	 * Shared buffer filled by checkForm. insertPlace and updatePlace both write from it.
	 */
	private PlaceDAO mPlace;
	private EditText mName ;
	private EditText mStreet; 
	private EditText mCity; 
	private EditText mPhone; 	 
	private EditText mFax; 
	private EditText mEmail ;
	private Button mDiscard;
	private Button mSave;
	/**
	 * Each helper opens a fresh VisitDB here and closes it before returning.
	 */
	private VisitDB visitDB;
	/**
	 * Set only in edit mode, just before isPlaceUsed reads it.
	 */
	private int mPlaceID; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String action = intent.getAction();
		setContentView(R.layout.placesearch_layout);
		mPlace=new PlaceDAO();

		mName = (EditText) findViewById(R.id.place_name);
		mStreet = (EditText)findViewById(R.id.place_street);
		mCity = (EditText)findViewById(R.id.place_city); 

		mPhone = (EditText)findViewById(R.id.place_phone); 	
		mFax = (EditText) findViewById(R.id.place_fax); 
		mEmail = (EditText) findViewById(R.id.place_email);

		mDiscard = (Button) findViewById(R.id.place_discard);
		mSave = (Button) findViewById(R.id.place_save);

		
		mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 	
				// Edit updates the row named by the "id" extra. Any other action inserts a new
				// row. The form stays open while the name is missing.
				if (Intent.ACTION_EDIT.equals(action)) {
					if (updatePlace(intent.getIntExtra("id",-1)))
						exitWithResult(true);
				}
				else { 			  			
					if (insertPlace())
						exitWithResult(true);
				}
			}
		});
		
		
		// If start for edit an existing Place, populate fields,
		// otherwise start configure for new.
		
		if (Intent.ACTION_EDIT.equals(action)) {
			// A missing extra gives -1. If the lookup returns null, the form stays empty and
			// discard gets no listener.
			PlaceDAO place = getPlaceById(intent.getIntExtra("id",-1));
			if (place != null) {			
				mName.setText(new StringBuilder(place.getName()));
				mStreet.setText(new StringBuilder(place.getStreet()));
				mCity.setText(new StringBuilder(place.getCity()));
				mPhone.setText(new StringBuilder(place.getPhone()));
				mFax.setText(new StringBuilder(place.getFax()));
				mEmail.setText(new StringBuilder(place.getEmail()));

				mPlaceID = intent.getIntExtra("id", -1);
				
				// While a visit still has this place selected, discard shows an error and returns
				// RESULT_CANCELED instead of deleting.
				if(isPlaceUsed()) {
					mDiscard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						Toast.makeText(getApplicationContext(),R.string.place_error_delete, Toast.LENGTH_LONG).show();
						exitWithResult(false);
					}
				});
				} else {
					mDiscard.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) { 
							deletePlace(intent.getIntExtra("id", -1));
							exitWithResult(true);
						}
					});
					
				}
				
			}
		}
		else if(Intent.ACTION_DELETE.equals(action)) {		
			// Here the id arrives as a String and is parsed, so a non-numeric value throws
			// NumberFormatException.
			deletePlace(Integer.parseInt(intent.getStringExtra("id")));
		} else {
			// A new place has nothing to discard yet.
			mDiscard.setClickable(false);
		}
	} 

	// insert sql place obejct
	private boolean insertPlace() {
		visitDB = new VisitDB(this);
		// name field is mandatory
		if(!checkForm()) return false;
		visitDB.insertPlaceDAO(mPlace);
		visitDB.close(); 			
		return true;
	}

	private boolean isPlaceUsed() {
		visitDB = new VisitDB(this);
		boolean result = visitDB.isPlaceSelected(mPlaceID);
		visitDB.close();
		return result;
	}


	
	private PlaceDAO getPlaceById(int id) {
		visitDB = new VisitDB(this);
		PlaceDAO place = new PlaceDAO();
		// The empty PlaceDAO is replaced by whatever VisitDB returns for this id.
		place = visitDB.getPlaceDAO(id);
		visitDB.close();
		return place;
	}

	// delete sql place obejct
	private boolean deletePlace(int id) {
		visitDB = new VisitDB(this);
		visitDB.deletePlaceDAO(id);
		visitDB.close(); 			
		return true;
	}

	// edit sql place obejct
	private boolean updatePlace(int id) {
		// -1 means the "id" extra was missing. Nothing is written, and the form stays open because
		// the caller gets false.
		if(id != -1) { 
			visitDB = new VisitDB(this);
			if(checkForm()) {
				// checkForm never sets the id, so it is set here for the update to find its row.
				mPlace.setId(id);
				visitDB.updatePlaceDAO(mPlace);
				visitDB.close(); 
				return true;
			}
		}
		return false;
	}


	//check name filed for visit
	private boolean checkForm() {
		String name= mName.getText().toString();		
		// Only an empty name fails. Nothing is trimmed, so a name made only of spaces passes.
		if(name == null || name.length()==0) { 
			Toast.makeText(getApplicationContext(),"Inserire nome", Toast.LENGTH_SHORT).show();		
			// field is mandatory
			return false;
		}
		// The other fields are copied exactly as typed, empty strings included.
		mPlace.setName(name);
		mPlace.setStreet(mStreet.getText().toString());
		mPlace.setCity(mCity.getText().toString()); 
		mPlace.setPhone(mPhone.getText().toString());
		mPlace.setFax(mFax.getText().toString());

		mPlace.setEmail(mEmail.getText().toString());
		return true;
	}
	
	private void exitWithResult(boolean r) {
		// Create intent to deliver some kind of result data
		Intent result = new Intent();
		// The result intent carries no extras. PlaceListActivity only checks for RESULT_OK to
		// reload its list.
		if(r) {
			setResult(RESULT_OK, result);			
		} else {
			setResult(RESULT_CANCELED, result);	
		}
	finish();
	}
	
	// Menu Bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.placemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item starts a new activity without finishing this form.
		switch(item.getItemId())
		{
		case R.id.placemenu_home:
			Intent serverIntent = null;
			serverIntent = new Intent(this, MenuActivity.class);
			startActivity(serverIntent);
			break;

		case R.id.placemenu_visit_list:
			serverIntent = new Intent(this, VisitListActivity.class);
			startActivity(serverIntent);
			break;
		}
		return false;

	}

}
