/*
 * Robolectric tests of alarms end to end: they are created and edited through AlarmListActivity
 * and AlarmSettings, saved to AlarmDB, and checked against what the shadow AlarmManager holds.
 * Helpers drive the time picker, pass the settings screen's result back to the list by hand, and
 * find a scheduled alarm by its PendingIntent's request code, which the tests expect to equal the
 * alarm id. The last two tests store alarms directly and fire the ring broadcast to check
 * notification and rescheduling.
 */
package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.fromMenu;
import static it.braleren.glucowave.Screens.idle;
import static it.braleren.glucowave.Screens.next;
import static it.braleren.glucowave.Screens.rows;
import static it.braleren.glucowave.Screens.tapPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** The trigger time of the alarm scheduled under {@code id}, or null. */
    private Long scheduled(int id) {
        // Walks every alarm the shadow holds and matches the PendingIntent's request code; the
        // first match wins, and null means nothing is scheduled for that id, as after a cancel.
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == id)
                return alarm.triggerAtTime;
        return null;
    }

    /** The next time at hour:minute on Monday or Wednesday, after now. */
    private static long nextMondayOrWednesday(int hour, int minute) {
        // Steps one day at a time until the moment is in the future and on Monday or Wednesday;
        // e.g. on a Tuesday at 09:00 with 07:30 asked, Tuesday 07:30 is past, so it stops at
        // Wednesday 07:30.
        Calendar c = Screens.today(hour, minute);
        while (c.getTimeInMillis() <= System.currentTimeMillis()
                || (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY))
            c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    private static void setTime(AlarmSettings settings, int hour, int minute) {
        // The picker is taken as the latest dialog, so no other dialog may open between this tap
        // and the next line.
        tapPreference(settings, "alarm_datetime", -1);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void saveBack(AlarmSettings settings, AlarmListActivity list) {
        settings.findViewById(R.id.alarmsetting_save).performClick();
        // The settings screen is not finished through a real framework, so its result code and
        // intent are handed to the list by hand.
        shadowOf(list).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    @Test
    public void fixedAndCorrelatedAlarmsFromTheList() {
        AlarmListActivity list = fromMenu(R.id.menu_alarm, AlarmListActivity.class);

        list.findViewById(R.id.alarm_add).performClick();
        AlarmSettings settings = next(list, AlarmSettings.class);
        // Opening the settings screen must start ServiceAlarm, the service that keeps the ring
        // receiver registered.
        assertEquals(ServiceAlarm.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        tapPreference(settings, "alarm_enabled", -1);
        setTime(settings, 7, 30);
        AlertDialog days = tapPreference(settings, "alarm_days", -1);
        // Positions 1 and 3 are Monday and Wednesday, since the days run from Sunday at 0.
        days.getListView().performItemClick(null, 1, 1);
        days.getListView().performItemClick(null, 3, 3);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Mon-Wed", settings.findPreference("alarm_days").getSummary().toString());
        saveBack(settings, list);
        assertEquals(List.of("07:30"), rows(list, R.id.list_view, "datetime"));
        assertEquals(List.of("Mon-Wed"), rows(list, R.id.list_view, "dayofweek"));
        // The first stored alarm gets id 1; the 1000 ms tolerance allows for the clock moving
        // between the two computations.
        assertEquals(nextMondayOrWednesday(7, 30), scheduled(1), 1000);

        list.findViewById(R.id.alarm_add).performClick();
        settings = next(list, AlarmSettings.class);
        tapPreference(settings, "alarm_enabled", -1);
        // Item 1 makes the alarm correlated, and its default offset then reads 00:15, so it rings
        // fifteen minutes after a reading.
        tapPreference(settings, "alarm_type", 1);
        assertEquals("00:15", settings.findPreference("alarm_datetime").getSummary().toString());
        // Part of day 4 is the same position 4 the reading below picks on its spinner, shown as
        // After Dinner in the row.
        tapPreference(settings, "alarm_timeofday", 4);
        AlertDialog everyDay = tapPreference(settings, "alarm_days", -1);
        for (int day = 0; day < 7; day++)
            everyDay.getListView().performItemClick(null, day, day);
        everyDay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Every day", settings.findPreference("alarm_days").getSummary().toString());
        saveBack(settings, list);
        assertEquals(List.of("07:30", "00:15"), rows(list, R.id.list_view, "datetime"));
        assertEquals(" after After Dinner", rows(list, R.id.list_view, "pod").get(1));
        // A correlated alarm is not put in the AlarmManager on save; it waits for a reading of its
        // event.
        assertNull(scheduled(2));

        // A reading after dinner starts the correlated alarm.
        LogFormActivity form = Robolectric.buildActivity(LogFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.glucovalue)).setText("130");
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(4);
        form.findViewById(R.id.save).performClick();
        // Saving the after-dinner reading schedules alarm 2 fifteen minutes from now; 5000 ms of
        // slack covers the time the save takes.
        assertEquals(System.currentTimeMillis() + 15 * 60 * 1000, scheduled(2), 5000);

        // Edit the fixed alarm's time.
        ListView rowsView = (ListView) list.findViewById(R.id.list_view);
        rowsView.performItemClick(null, 0, 0);
        settings = next(list, AlarmSettings.class);
        setTime(settings, 8, 45);
        saveBack(settings, list);
        assertEquals("08:45", rows(list, R.id.list_view, "datetime").get(0));
        assertEquals(nextMondayOrWednesday(8, 45), scheduled(1), 1000);

        // The row's clock icon turns it off and cancels it.
        RelativeLayout row = (RelativeLayout) rowsView.getChildAt(0);
        // The row's first child is the clock icon: one tap disables and cancels, a second tap
        // enables and reschedules at 08:45.
        row.getChildAt(0).performClick();
        assertNull(scheduled(1));
        AlarmDB db = new AlarmDB(app);
        assertFalse(db.getAlarmByID(1).isEnabled());
        row.getChildAt(0).performClick();
        assertEquals(nextMondayOrWednesday(8, 45), scheduled(1), 1000);

        // Delete the correlated alarm from its settings, the fixed one by long press.
        rowsView.performItemClick(null, 1, 1);
        settings = next(list, AlarmSettings.class);
        settings.findViewById(R.id.alarmsetting_discard).performClick();
        // The result is again passed by hand before checking that alarm 2 is gone from both the
        // schedule and the list.
        shadowOf(list).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertNull(scheduled(2));
        assertEquals(List.of("08:45"), rows(list, R.id.list_view, "datetime"));
        Screens.longPress(list, rowsView, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(scheduled(1));
        assertTrue(rows(list, R.id.list_view, "datetime").isEmpty());
    }

    /**
     * Stores an enabled alarm for 06:00 on all seven days straight in AlarmDB and returns the id
     * that insertAlarmDAO sets on the object.
     */
    private int storeAlarm(int type) {
        AlarmDAO alarm = new AlarmDAO();
        alarm.setEnabled(true);
        alarm.setType(type);
        alarm.setHour(6);
        alarm.setDayOfWeek(new boolean[] { true, true, true, true, true, true, true });
        AlarmDB db = new AlarmDB(app);
        db.insertAlarmDAO(alarm);
        return alarm.getId();
    }

    private Notification ringAndGetNotification(Intent ring, int id) {
        // The alarm id travels as the extra named id; notification 0 must then open
        // LogFormActivity.
        app.sendBroadcast(ring.putExtra("id", id));
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals(LogFormActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    @Test
    public void ringingFixedAlarmIsRescheduledAndNotified() {
        int fixed = storeAlarm(0);
        int correlated = storeAlarm(1);
        ringAndGetNotification(new Intent(app, AlarmNotificationService.class), fixed);
        // A fixed alarm that rang is expected at 06:00 today if that is still ahead, else
        // tomorrow, since every day is checked.
        Calendar next = Screens.today(6, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis())
            next.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(next.getTimeInMillis(), scheduled(fixed), 1000);

        ringAndGetNotification(new Intent(app, AlarmNotificationService.class), correlated);
        // The correlated alarm notifies too but gets no new schedule; it waits for the next
        // reading.
        assertNull(scheduled(correlated));
    }

    @Test
    public void serviceAlarmRegistersTheSameHandling() {
        int fixed = storeAlarm(0);
        // Each alarm screen starts the service again: one receiver stays registered.
        Robolectric.buildService(ServiceAlarm.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("it.braleren.glucowave.AlarmNotificationService")).size());
        ringAndGetNotification(new Intent("it.braleren.glucowave.AlarmNotificationService"), fixed);
        // Through the receiver the service registered, the ring still reschedules the fixed alarm
        // into the future.
        assertTrue(scheduled(fixed) > System.currentTimeMillis());
    }
}
