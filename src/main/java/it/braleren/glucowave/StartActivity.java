/*
 * Activity that only shows profile_layout, inheriting the rest from CustomActivity.
 */
package it.braleren.glucowave;

import android.os.Bundle;

public class StartActivity extends CustomActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.profile_layout);
	}
	
}
