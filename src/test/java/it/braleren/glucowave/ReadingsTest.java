/*
 * Tests of the add-reading form, opened from the main menu. One test fills the value, part of day,
 * date and time pickers and the note dialog, then finds exactly one stored reading and the diary
 * opened. Other tests show that a value typed in mmol/L is stored in mg/dL, and that bad values
 * are refused with a toast. The last test shows that saving schedules the alarms stored in AlarmDB
 * that match the reading. readingsOf reads a day back through a new GlucoWaveDB, passing it a
 * clone so the query cannot change the caller's Calendar.
 */
package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.idle;
import static it.braleren.glucowave.Screens.next;
import static it.braleren.glucowave.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {

    private LogFormActivity openAddForm() {
        return Screens.fromMenu(R.id.menu_addlog, LogFormActivity.class);
    }

    private List<GlucoLog> readingsOf(Calendar day) {
        GlucoWaveDB db = new GlucoWaveDB(RuntimeEnvironment.getApplication());
        List<GlucoLog> logs = db.getDailyGlucoLog((Calendar) day.clone());
        db.close();
        return logs;
    }

    @Test
    public void addReadingWithPickersAndNoteStoresItAndOpensDiary() {
        LogFormActivity form = openAddForm();
        // With no measure_unit preference set, the unit label shows mg/dL.
        assertEquals("mg/dL", ((TextView) form.findViewById(R.id.add_meausure_unit)).getText().toString());
        ((EditText) form.findViewById(R.id.glucovalue)).setText("110");
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(2);

        Calendar yesterday = Screens.daysAgo(1, 0, 0);
        form.findViewById(R.id.pickDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only the date of this midnight Calendar is used; the time comes from the separate time
        // picker.
        date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.pickTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(12, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper before the time label is read.
        idle();
        assertEquals("12:30", ((TextView) form.findViewById(R.id.pickTime)).getText().toString());

        form.findViewById(R.id.comment).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("after pasta");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        form.findViewById(R.id.save).performClick();
        assertTrue(form.isFinishing());
        // After saving, the form finishes and starts the diary; next() asserts the started class.
        next(form, LogTableActivity.class);
        List<GlucoLog> logs = readingsOf(yesterday);
        assertEquals(1, logs.size());
        GlucoLog log = logs.get(0);
        assertEquals(110, log.getGlucoLogValue().intValue());
        assertEquals(2, log.getSelectedPartOfDay());
        assertEquals("after pasta", log.getNotes());
        // The stored time joins the picked day (yesterday) with the picked 12:30.
        assertEquals(12, log.getGlucoLogTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, log.getGlucoLogTime().get(Calendar.MINUTE));
    }

    @Test
    public void mmolReadingIsStoredInMgdl() {
        // measure_unit 1 switches the form to mmol/L; commit makes the value visible before the
        // form is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("measure_unit", 1).commit();
        LogFormActivity form = openAddForm();
        assertEquals("mmol/L", ((TextView) form.findViewById(R.id.add_meausure_unit)).getText().toString());
        ((EditText) form.findViewById(R.id.glucovalue)).setText("5,5");
        form.findViewById(R.id.save).performClick();
        List<GlucoLog> logs = readingsOf(Calendar.getInstance());
        assertEquals(1, logs.size());
        assertEquals(99, logs.get(0).getGlucoLogValue().intValue());
    }

    @Test
    public void emptyNonNumericAndOutOfRangeValuesAreRefused() {
        LogFormActivity form = openAddForm();
        // The same form is reused for each case, so after every refusal it must stay open, show
        // the toast and start no screen.
        for (String value : new String[] { "", "abc", "5", "500", "110.5" }) {
            ((EditText) form.findViewById(R.id.glucovalue)).setText(value);
            form.findViewById(R.id.save).performClick();
            // The first argument is the message, naming the value that failed.
            assertEquals(value, "Invalid value", toast());
            assertNull(shadowOf(form).getNextStartedActivity());
        }
        assertTrue(readingsOf(Calendar.getInstance()).isEmpty());
    }

    @Test
    public void savingSchedulesCorrelatedAndHypoglycaemiaAlarms() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmDB alarms = new AlarmDB(app);
        // Three enabled alarms, one for each correlated event, each 15 minutes ahead and set for
        // all seven days.
        int[] events = { 2, 5, AlarmDAO.IPOGLICEMIA };
        for (int event : events) {
            AlarmDAO alarm = new AlarmDAO();
            alarm.setEnabled(true);
            alarm.setType(1);
            alarm.setEventCorrelated(event);
            alarm.setMinute(15);
            alarm.setDayOfWeek(new boolean[] { true, true, true, true, true, true, true });
            alarms.insertAlarmDAO(alarm);
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        LogFormActivity form = openAddForm();
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.glucovalue)).setText("120");
        form.findViewById(R.id.save).performClick();
        // A 120 reading with part 2 schedules exactly one of the three alarms, and its
        // PendingIntent has request code 1.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(1, shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getRequestCode());

        form = openAddForm();
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.glucovalue)).setText("60");
        // The low 60 reading adds one more alarm; the earliest one is due about 15 minutes
        // (900,000 ms) from now, with 5 seconds of slack for time spent in the test.
        form.findViewById(R.id.save).performClick();
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        long inFifteen = System.currentTimeMillis() + 15 * 60 * 1000;
        assertTrue(Math.abs(shadowOf(am).getNextScheduledAlarm().triggerAtTime - inFifteen) < 5000);
    }
}
