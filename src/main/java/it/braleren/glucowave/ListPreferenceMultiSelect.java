/*
 * Multi-choice list preference: the dialog edits a copy of the committed checks, and only OK makes
 * that copy the new state and reports it to the change listener, so cancelling keeps the old
 * checks.
 */
package it.braleren.glucowave;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose dialog lets several entries be checked. The checked entries are read
 * with getValues(); OK hands them to the change listener.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private boolean[] mValues;
	private boolean[] mChecking;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One flag per entry, all unchecked, so the entries must already be set from the XML
		// attributes when this runs.
		mValues = new boolean[getEntries().length];
	}

	public void setDefault(boolean[] values) {
		mValues = values.clone();
	}

	public boolean[] getValues() {
		return mValues.clone();
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		// A fresh copy each time the dialog opens, so ticks made in a cancelled dialog are
		// dropped.
		mChecking = mValues.clone();
		builder.setMultiChoiceItems(getEntries(), mChecking,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mChecking[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			mValues = mChecking;
			callChangeListener(getValues());
		}
	}
}
