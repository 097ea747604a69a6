/*
 * Robolectric tests of the daily diary screen, opened from the main menu. Readings are stored
 * straight into the database with Screens.addReading, and the results are read back with
 * Screens.rows, which takes one key from each row map of the list adapter. The first test checks
 * row order, icons, note previews, labels, and moving between days by arrows and by the date
 * picker. The second opens rows into the form, saves or deletes, and then hands the form's result
 * back to the diary by hand with receiveResult. It then checks the reloaded rows and the
 * database's sync queues.
 */
package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.addReading;
import static it.braleren.glucowave.Screens.idle;
import static it.braleren.glucowave.Screens.next;
import static it.braleren.glucowave.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    private LogTableActivity openDiary() {
        return Screens.fromMenu(R.id.menu_log_diary, LogTableActivity.class);
    }

    @Test
    public void dayListColoursNotesAndNavigation() {
        // The built but never started Activity only serves as a Context for the database helper;
        // readings go in before the diary opens, so its first load sees them.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // Inserted out of time order (13:00 before 07:05), so the expected lists show the diary
        // sorts by time rather than by insertion; the reading dated yesterday stays off today's
        // list.
        addReading(app, 200, Screens.today(13, 0), 3, null);
        addReading(app, 60, Screens.today(7, 5), 0, "before breakfast walk");
        addReading(app, 100, Screens.today(9, 30), 1, "");
        addReading(app, 130, Screens.daysAgo(1, 20, 0), 4, null);

        LogTableActivity diary = openDiary();
        // Only the 07:05 row carries note text, shown as its first word and " .."; the empty note
        // at 09:30 and the null note at 13:00 add nothing to the time.
        assertEquals(List.of("07:05-before .." , "09:30", "13:00"), rows(diary, R.id.dailylog_list_view, "datetime"));
        // Icons follow the values 60, 100 and 200 in turn; rows turns each map value into text
        // with String.valueOf, so the drawable ids are compared as strings.
        assertEquals(List.of("" + R.drawable.ic_list_yellow, "" + R.drawable.ic_list_green, "" + R.drawable.ic_list_red),
                rows(diary, R.id.dailylog_list_view, "image"));
        assertEquals(List.of("60", "100", "200"), rows(diary, R.id.dailylog_list_view, "glucose"));
        // The part-of-day indexes 0, 1 and 3 given to addReading come back as these labels.
        assertEquals(List.of("Before Breakfast", "After Breakfast", "After Lunch"), rows(diary, R.id.dailylog_list_view, "timeofday"));
        // No measure_unit preference is set here, so the diary shows the default unit.
        assertEquals("mg/dL", rows(diary, R.id.dailylog_list_view, "measureunit").get(0));

        // Left moves to yesterday and its single 130 reading; the two right clicks then land on
        // tomorrow, which has no readings.
        diary.findViewById(R.id.dailylog_navigate_left).performClick();
        assertEquals(List.of("130"), rows(diary, R.id.dailylog_list_view, "glucose"));
        diary.findViewById(R.id.dailylog_navigate_righ).performClick();
        diary.findViewById(R.id.dailylog_navigate_righ).performClick();
        assertTrue(rows(diary, R.id.dailylog_list_view, "glucose").isEmpty());

        // Only the date fields of this Calendar are used; choosing yesterday in the dialog must
        // give the same list as the left arrow did.
        Calendar yesterday = Screens.daysAgo(1, 0, 0);
        diary.findViewById(R.id.dailylog_pickdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the dialog's OK set off before the list and label are
        // read.
        idle();
        assertEquals(List.of("130"), rows(diary, R.id.dailylog_list_view, "glucose"));
        // Only the label's prefix, the day of month followed by a dash, is checked.
        assertTrue(((TextView) diary.findViewById(R.id.dailylog_pickdate)).getText().toString()
                .startsWith(yesterday.get(Calendar.DAY_OF_MONTH) + "-"));
    }

    @Test
    public void tapEditsAndTitleIconDeletes() {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // Both readings are today and share part of day 1, so time decides the order: 09:30 (100)
        // first, 11:00 (150) second.
        addReading(app, 100, Screens.today(9, 30), 1, "note");
        addReading(app, 150, Screens.today(11, 0), 1, null);
        LogTableActivity diary = openDiary();
        ListView list = (ListView) diary.findViewById(R.id.dailylog_list_view);

        // Position 0 is the 100 reading; next() takes the form intent that the click started from
        // the diary.
        list.performItemClick(null, 0, 0);
        LogFormActivity form = next(diary, LogFormActivity.class);
        EditText value = (EditText) form.findViewById(R.id.glucovalue);
        assertEquals("100", value.getText().toString());
        value.setText("105");
        form.findViewById(R.id.save).performClick();
        // Robolectric does not pass a finished form's result back to its caller, so it is
        // delivered here; the 105 shows that the diary reloads even on RESULT_CANCELED.
        shadowOf(diary).receiveResult(new Intent(diary, LogFormActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("105", "150"), rows(diary, R.id.dailylog_list_view, "glucose"));

        // The second reading is already on the server: deleting it only marks it for the sync.
        GlucoWaveDB db = new GlucoWaveDB(diary);
        // Index 1 is the 11:00 reading, second in time order.
        int serverId = db.getDailyGlucoLog(Calendar.getInstance()).get(1).getId();
        // Ties the local id to remote id 77, which the delete queue must report once the reading
        // is removed.
        db.setSynchronized(List.of(serverId), List.of(77));
        list.performItemClick(null, 1, 1);
        form = next(diary, LogFormActivity.class);
        // The form's second top-bar icon deletes the reading and finishes the form with RESULT_OK.
        form.findViewById(R.id.topbar_icon2).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(diary).receiveResult(new Intent(diary, LogFormActivity.class), Activity.RESULT_OK, null);
        assertEquals(List.of("105"), rows(diary, R.id.dailylog_list_view, "glucose"));
        // A fresh helper reads what the form and diary wrote through their own connections.
        db = new GlucoWaveDB(diary);
        assertEquals(77, db.getGlucoLogToDelete().get(0).getIdRemote());

        // longPress also asserts that no screen opened, so the long press only brings up the
        // choice dialog.
        Screens.longPress(diary, list, 0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard", choice.getListView().getAdapter().getItem(0).toString());
        shadowOf(choice).clickOnItem(0);
        // The 105 reading was never given a remote id; discarding it removes the row, and nothing
        // is left waiting in the add queue.
        assertTrue(rows(diary, R.id.dailylog_list_view, "glucose").isEmpty());
        db = new GlucoWaveDB(diary);
        assertTrue(db.getGlucoLogToAdd().isEmpty());
    }
}
