package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.addReading;
import static it.braleren.glucowave.Screens.idle;
import static it.braleren.glucowave.Screens.next;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    private static List<String> rows(Activity diary, String key) {
        ListView list = (ListView) diary.findViewById(R.id.dailylog_list_view);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            values.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
        return values;
    }

    private LogTableActivity openDiary() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(menu).getNextStartedActivity(); // the first-run profile
        menu.findViewById(R.id.menu_log_diary).performClick();
        return next(menu, LogTableActivity.class);
    }

    @Test
    public void dayListColoursNotesAndNavigation() {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        addReading(app, 200, Screens.today(13, 0), 3, null);
        addReading(app, 60, Screens.today(7, 5), 0, "before breakfast walk");
        addReading(app, 100, Screens.today(9, 30), 1, "");
        addReading(app, 130, Screens.daysAgo(1, 20, 0), 4, null);

        LogTableActivity diary = openDiary();
        assertEquals(List.of("07:05-before .." , "09:30", "13:00"), rows(diary, "datetime"));
        assertEquals(List.of("" + R.drawable.ic_list_yellow, "" + R.drawable.ic_list_green, "" + R.drawable.ic_list_red),
                rows(diary, "image"));
        assertEquals(List.of("60", "100", "200"), rows(diary, "glucose"));
        assertEquals(List.of("Before Breakfast", "After Breakfast", "After Lunch"), rows(diary, "timeofday"));
        assertEquals("mg/dL", rows(diary, "measureunit").get(0));

        diary.findViewById(R.id.dailylog_navigate_left).performClick();
        assertEquals(List.of("130"), rows(diary, "glucose"));
        diary.findViewById(R.id.dailylog_navigate_righ).performClick();
        diary.findViewById(R.id.dailylog_navigate_righ).performClick();
        assertTrue(rows(diary, "glucose").isEmpty());

        Calendar yesterday = Screens.daysAgo(1, 0, 0);
        diary.findViewById(R.id.dailylog_pickdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("130"), rows(diary, "glucose"));
        assertTrue(((TextView) diary.findViewById(R.id.dailylog_pickdate)).getText().toString()
                .startsWith(yesterday.get(Calendar.DAY_OF_MONTH) + "-"));
    }

    @Test
    public void tapEditsAndTitleIconDeletes() {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        addReading(app, 100, Screens.today(9, 30), 1, "note");
        addReading(app, 150, Screens.today(11, 0), 1, null);
        LogTableActivity diary = openDiary();
        ListView list = (ListView) diary.findViewById(R.id.dailylog_list_view);

        list.performItemClick(null, 0, 0);
        LogFormActivity form = next(diary, LogFormActivity.class);
        EditText value = (EditText) form.findViewById(R.id.glucovalue);
        assertEquals("100", value.getText().toString());
        value.setText("105");
        form.findViewById(R.id.save).performClick();
        shadowOf(diary).receiveResult(new Intent(diary, LogFormActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("105", "150"), rows(diary, "glucose"));

        // The second reading is already on the server: deleting it only marks it for the sync.
        GlucoWaveDB db = new GlucoWaveDB(diary);
        int serverId = db.getDailyGlucoLog(Calendar.getInstance()).get(1).getId();
        db.setSynchronized(List.of(serverId), List.of(77));
        list.performItemClick(null, 1, 1);
        form = next(diary, LogFormActivity.class);
        form.findViewById(R.id.topbar_icon2).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(diary).receiveResult(new Intent(diary, LogFormActivity.class), Activity.RESULT_OK, null);
        assertEquals(List.of("105"), rows(diary, "glucose"));
        db = new GlucoWaveDB(diary);
        assertEquals(77, db.getGlucoLogToDelete().get(0).getIdRemote());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard", choice.getListView().getAdapter().getItem(0).toString());
        shadowOf(choice).clickOnItem(0);
        assertTrue(rows(diary, "glucose").isEmpty());
        db = new GlucoWaveDB(diary);
        assertTrue(db.getGlucoLogToAdd().isEmpty());
    }
}
