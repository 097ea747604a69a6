package it.braleren.glucowave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the screen tests: follow a started screen, read toasts, store readings. */
final class Screens {
    private Screens() {
    }

    /** The screen that {@code from} started last, checked to be {@code cls}, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen that the main menu's button {@code buttonId} opens (the first-run profile set aside). */
    static <T extends Activity> T fromMenu(int buttonId, Class<T> cls) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(menu).getNextStartedActivity();
        menu.findViewById(buttonId).performClick();
        return next(menu, cls);
    }

    /** The {@code key} value of each row of the list {@code listId}. */
    static List<String> rows(Activity screen, int listId, String key) {
        ListView list = (ListView) screen.findViewById(listId);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            values.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
        return values;
    }

    /** Holds a finger on row {@code position} past the long-press time and lifts it: no screen opens. */
    static void longPress(Activity screen, ListView list, int position) {
        idle();
        while (shadowOf(screen).getNextStartedActivity() != null)
            ; // screens opened before the press
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Runs the main looper, a frame on, so that views shown by now are attached. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a preference row as the user does; a list preference's dialog then gets item {@code item}. */
    static AlertDialog tapPreference(PreferenceActivity screen, String key, int item) {
        ShadowAlertDialog.reset();
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        if (item >= 0)
            dialog.getListView().performItemClick(null, item, item);
        idle();
        return dialog;
    }

    /** Types {@code text} into a text preference's dialog and presses OK. */
    static void typePreference(PreferenceActivity screen, String key, String text) {
        AlertDialog dialog = tapPreference(screen, key, -1);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Calendar today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static Calendar daysAgo(int days, int hour, int minute) {
        Calendar c = today(hour, minute);
        c.add(Calendar.DAY_OF_YEAR, -days);
        return c;
    }

    /** Stores a reading as the add form does. */
    static void addReading(Activity context, int value, Calendar time, int part, String note) {
        GlucoLog log = new GlucoLog();
        log.setGlucoLogValue(value);
        log.setGlucoLogTime(time);
        log.setInsertTime(time);
        log.setSelectedPartOfDay(part);
        log.setNotes(note);
        GlucoWaveDB db = new GlucoWaveDB(context);
        db.insertGlucoLog(log);
        db.close();
    }
}
