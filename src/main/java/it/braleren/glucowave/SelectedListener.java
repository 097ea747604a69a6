package it.braleren.glucowave;

import android.view.View;
import android.widget.AdapterView;

/**
 * Spinner listener of the forms. The selection is read from the spinner when the form is saved,
 * so nothing has to happen here.
 */
public class SelectedListener implements AdapterView.OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
