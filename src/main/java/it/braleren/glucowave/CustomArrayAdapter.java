/*
 * Spinner adapter that hands the context, item layout and texts straight to ArrayAdapter and adds
 * nothing of its own.
 */
package it.braleren.glucowave;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Adapter of the part-of-day spinner.
 */
public class CustomArrayAdapter extends ArrayAdapter<CharSequence> {

	public CustomArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
		super(context, textViewResourceId, objects);
	}
}
