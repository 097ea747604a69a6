/*
 * Exercises the sync account and the background sync against the SyncServer that TestServer holds.
 * Screens are reached through the menu as a user would; the network work runs in background tasks,
 * so results are awaited through what the app writes to the preferences, mainly sync_status and
 * sync_mess. The tests cover the login check, registering an account, and readings moving both
 * ways between the local database and the server account, up to the end of the demo period.
 */
package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.idle;
import static it.braleren.glucowave.Screens.next;
import static it.braleren.glucowave.Screens.tapPreference;
import static it.braleren.glucowave.Screens.toast;
import static it.braleren.glucowave.Screens.typePreference;
import static it.braleren.glucowave.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The stand-in, started before NetworkUtilities reads its address. */
    @Before
    public void startServer() {
        TestServer.get();
    }

    /**
     * The server that TestServer.get() returns, whose accounts the tests read and change directly.
     */
    private static SyncServer server() {
        return TestServer.get();
    }

    /** The sync screen from the menu, its "have an account?" question answered. */
    private SyncActivity openSync(int answer) {
        SyncActivity sync = Screens.fromMenu(R.id.menu_sync, SyncActivity.class);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sync.getString(R.string.sync_login), shadowOf(question).getMessage().toString());
        // answer is the dialog button to press: positive for an existing account, negative to
        // register one.
        question.getButton(answer).performClick();
        idle();
        return sync;
    }

    /**
     * Fills the login into the sync list's text preferences; Save then starts the check on the
     * server.
     */
    private void login(SyncActivity sync, String mail, String password) {
        typePreference(sync, "temp_username", mail);
        typePreference(sync, "temp_password", password);
        sync.findViewById(R.id.list_save).performClick();
    }

    @Test
    public void loginIsCheckedOnTheServer() {
        new NetworkUtilities().register("ugo@example.org", "password1", "Ugo");
        SyncActivity sync = openSync(DialogInterface.BUTTON_POSITIVE);
        // Tapping this row switches sync on, as the sync_active check below shows.
        tapPreference(sync, "temp_sync_active", -1);
        login(sync, "ugo@example.org", "wrongpass");
        // A wrong password gives status 5 and its message, yet sync stays switched on.
        await(() -> prefs.contains("sync_status"));
        assertEquals(5, prefs.getInt("sync_status", 0));
        assertEquals("Wrong login or password", prefs.getString("sync_mess", ""));
        assertTrue(prefs.getBoolean("sync_active", false));

        // While the server is down the same login ends with status 6.
        TestServer.whileDown(() -> {
            login(sync, "ugo@example.org", "password2");
            await(() -> prefs.getInt("sync_status", 0) == 6);
        });
        assertEquals("Server connection error", prefs.getString("sync_mess", ""));

        new NetworkUtilities().register("ugo@example.org", "password1", "Ugo");
        login(sync, "ugo@example.org", "password1");
        // The right password gives status 0 and a demo account whose expiry lies ahead; the screen
        // then returns to the menu.
        await(() -> prefs.getInt("sync_status", -1) == 0);
        assertEquals(User.UserStatus.DEMO.getStatusCode(), prefs.getInt("userstatus", 0));
        assertTrue(prefs.getLong("expiredate", 0) > System.currentTimeMillis());
        next(sync, MenuActivity.class);

        // Logged in here with no user id stored: the background sync still brings the account's readings.
        SyncServer.Reading held = reading(140, Screens.today(0, 10), "");
        // A reading put straight into the account comes down in the next background sync as
        // today's first local reading.
        server().accounts.get("ugo@example.org").readings.put(held.remoteId, held);
        syncFromMenu(SyncService.SYNC_LAST_SYNC);
        assertEquals(140, today().get(0).getGlucoLogValue().intValue());
    }

    @Test
    public void registerANewAccount() {
        // Answering no opens the register form, built here from the started intent.
        SyncActivity sync = openSync(DialogInterface.BUTTON_NEGATIVE);
        Intent started = shadowOf(sync).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), started.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        // Account count before the attempts, to show that an invalid form never reaches the
        // server.
        int accounts = server().accounts.size();

        ((EditText) register.findViewById(R.id.register_name)).setText("Eva");
        ((EditText) register.findViewById(R.id.register_email)).setText("eva.example.org");
        ((EditText) register.findViewById(R.id.register_password)).setText("password1");
        register.findViewById(R.id.register_save).performClick();
        assertEquals("Invalid mail", toast());
        assertEquals(accounts, server().accounts.size());

        ((EditText) register.findViewById(R.id.register_email)).setText("eva@example.org");
        // With a valid mail the account is made: login, password and the server's id are stored
        // and the form finishes with RESULT_OK.
        register.findViewById(R.id.register_save).performClick();
        await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        SyncServer.Account account = server().accounts.get("eva@example.org");
        assertEquals("eva@example.org", prefs.getString("username", ""));
        assertEquals("password1", prefs.getString("password", ""));
        assertEquals(String.valueOf(account.id), prefs.getString("user_id", ""));
        assertTrue(prefs.getBoolean("registered", false));
        // Handing the result back to the sync screen fills its login field with the new mail.
        shadowOf(sync).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("eva@example.org", ((android.preference.EditTextPreference) sync.findPreference("temp_username")).getText());

        // A second registration with the same mail is refused: the toast shows, the form stays
        // open and the server keeps the first password.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.register_name)).setText("Eva");
        ((EditText) again.findViewById(R.id.register_email)).setText("eva@example.org");
        ((EditText) again.findViewById(R.id.register_password)).setText("password2");
        again.findViewById(R.id.register_save).performClick();
        await(() -> "Registration refused".equals(toast()));
        assertFalse(again.isFinishing());
        assertEquals("password1", server().accounts.get("eva@example.org").password);
    }

    /** Starts the menu, which starts the sync service, and waits for the service's result. */
    private MenuActivity syncFromMenu(int expectedStatus) {
        // The old status is removed first; otherwise await could pass at once on the previous
        // sync's result.
        prefs.edit().remove("sync_status").commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The menu only asks for the service; the test builds it from that intent and runs one
        // start command itself.
        Intent service = shadowOf(menu).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
        await(() -> prefs.getInt("sync_status", 0) == expectedStatus);
        return menu;
    }

    /**
     * Today's readings in the local database; every reading these tests place falls on today.
     */
    private static List<GlucoLog> today() {
        GlucoWaveDB db = new GlucoWaveDB(RuntimeEnvironment.getApplication());
        List<GlucoLog> logs = db.getDailyGlucoLog(Calendar.getInstance());
        db.close();
        return logs;
    }

    /**
     * Builds a server reading in part of day 1 with a fresh remote id; it reaches an account only
     * when a test puts it there.
     */
    private static SyncServer.Reading reading(int value, Calendar time, String note) {
        SyncServer.Reading r = new SyncServer.Reading();
        r.remoteId = server().newReadingId();
        r.value = value;
        r.part = 1;
        r.time = time.getTimeInMillis();
        r.comments = note;
        return r;
    }

    @Test
    public void backgroundSyncBothWaysAndDemoExpiry() {
        // With no login stored the service stops with its message and syncs nothing.
        prefs.edit().putBoolean("eula.accepted", true).putBoolean("sync_active", true).commit();
        syncFromMenu(SyncService.SYNC_ERROR);
        assertEquals("Login missing: set it in the sync account", prefs.getString("sync_mess", ""));

        // reply[1] is the new account's id, stored below as user_id with the login.
        int[] reply = new NetworkUtilities().register("lia@example.org", "password1", "Lia");
        SyncServer.Account account = server().accounts.get("lia@example.org");
        // Two readings just after midnight today, so they count as today's; the second is also
        // queued among the account's pending changes.
        SyncServer.Reading first = reading(150, Screens.today(0, 10), "from the tablet");
        SyncServer.Reading second = reading(90, Screens.today(0, 20), "");
        account.readings.put(first.remoteId, first);
        account.readings.put(second.remoteId, second);
        account.pending.put(second.remoteId, new SyncServer.Change(0, second));
        prefs.edit().putBoolean("eula.accepted", true).putBoolean("sync_active", true)
                .putString("username", "lia@example.org").putString("password", "password1")
                .putString("user_id", String.valueOf(reply[1])).commit();

        // First sync: the server's readings come down.
        MenuActivity menu = syncFromMenu(SyncService.SYNC_LAST_SYNC);
        List<GlucoLog> local = today();
        assertEquals(2, local.size());
        assertEquals(150, local.get(0).getGlucoLogValue().intValue());
        assertEquals("from the tablet", local.get(0).getNotes());
        // The next sync does not add again the reading that was pending before the full download.
        syncFromMenu(SyncService.SYNC_LAST_SYNC);
        assertEquals(2, today().size());

        // Added, changed and deleted here: all reach the server.
        LogFormActivity form = Robolectric.buildActivity(LogFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.glucovalue)).setText("123");
        // A new reading of 123 is saved through the add form.
        form.findViewById(R.id.save).performClick();
        GlucoLog changed = local.get(0);
        // The edit form opens the first downloaded reading by its local id and changes it to 160;
        // the second is then deleted from the database directly.
        Intent edit = new Intent().putExtra("edit", true).putExtra("id", changed.getId())
                .putExtra("logvalue", 150).putExtra("tod", 1).putExtra("time", changed.getGlucoLogTime().getTimeInMillis());
        form = Robolectric.buildActivity(LogFormActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.glucovalue)).setText("160");
        form.findViewById(R.id.save).performClick();
        new GlucoWaveDB(menu).deleteGlucolog(local.get(1).getId());
        // This upload ends with SYNC_FINISHED: the server holds the changed first reading and the
        // new 123, and no longer the deleted second.
        menu = syncFromMenu(SyncService.SYNC_FINISHED);
        assertEquals(2, account.readings.size());
        assertEquals(160, account.readings.get(first.remoteId).value);
        assertFalse(account.readings.containsKey(second.remoteId));
        assertTrue(account.readings.values().stream().anyMatch(r -> r.value == 123));
        assertEquals(menu.getString(R.string.sync_finished), prefs.getString("sync_mess", ""));
        // A new menu reads the stored message into its sync state line.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("Sync finished", ((TextView) menu.findViewById(R.id.menu_sync_state)).getText().toString());

        // Another device changes one reading and adds one: they arrive and are confirmed.
        first.value = 170;
        // The first reading changed and a third one added on the server, both queued as pending
        // for this device.
        account.pending.put(first.remoteId, new SyncServer.Change(1, first));
        SyncServer.Reading third = reading(210, Screens.today(0, 30), "");
        account.readings.put(third.remoteId, third);
        account.pending.put(third.remoteId, new SyncServer.Change(0, third));
        // After the download today's list reads 170, 210, 123, the pending queue is empty and the
        // third reading carries the local id it got here.
        syncFromMenu(SyncService.SYNC_LAST_SYNC);
        local = today();
        assertEquals(List.of(170, 210, 123), List.of(local.get(0).getGlucoLogValue(), local.get(1).getGlucoLogValue(),
                local.get(2).getGlucoLogValue()));
        assertTrue(account.pending.isEmpty());
        assertEquals(local.get(1).getId(), third.localId);

        // The demo ends: the service stops with its message, the menu prompts to upgrade once.
        account.endDate = System.currentTimeMillis() - 1000;
        // An end date in the past stops the sync with SYNC_NOT_ENABLED and stores the expired-demo
        // status.
        syncFromMenu(SyncService.SYNC_NOT_ENABLED);
        assertEquals("Sync not enabled for this account", prefs.getString("sync_mess", ""));
        assertEquals(User.UserStatus.DEMOEXPIRED.getStatusCode(), prefs.getInt("userstatus", 0));
        ShadowAlertDialog.reset();
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("Demo period ended", ((TextView) menu.findViewById(R.id.menu_sync_state)).getText().toString());
        // The upgrade prompt's positive button opens the purchase screen; a later menu shows no
        // prompt.
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.upgrade_pro_msg), shadowOf(upgrade).getMessage().toString());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
