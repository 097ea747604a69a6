/*
 * Tests of upgrading a demo account through the purchase screen, which the upgrade row of the sync
 * settings opens. Before each test, a new account is registered with TestServer through
 * NetworkUtilities, and its credentials and DEMO status are written to the default preferences.
 * The unpaid test runs with IabHelper as it is: the screen finishes at once, cancelled, and
 * nothing changes. The paid test installs the PaidStore shadow, waits for the screen to finish,
 * and checks that the server account, the stored status and the sync screen all show a pro
 * account.
 */
package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.next;
import static it.braleren.glucowave.Screens.tapPreference;
import static it.braleren.glucowave.Screens.toast;
import static it.braleren.glucowave.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.braleren.glucowave.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets this handle to the
     * application's shared defaults.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** A store that takes the payment: only here, among the tests. */
    @Implements(IabHelper.class)
    public static class PaidStore {
        @Implementation
        protected void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                IabHelper.OnIabPurchaseFinishedListener listener) {
            listener.onIabPurchaseFinished(true, "token-1", System.currentTimeMillis());
        }
    }

    /**
     * The server-side record of the registered user; its pro and endDate fields are read directly
     * to see the upgrade.
     */
    private SyncServer.Account account;

    /** A registered demo account; the upgrade row of the sync screen opens the purchase. */
    @Before
    public void openPurchase() {
        TestServer.get();
        // nanoTime makes each test's address different, so register never meets an account left on
        // the same server by an earlier test.
        String mail = "pia" + System.nanoTime() + "@example.org";
        new NetworkUtilities().register(mail, "password1", "Pia");
        account = TestServer.get().accounts.get(mail);
        // commit writes synchronously, so the sync screen built later reads these credentials and
        // the DEMO status.
        prefs.edit().putBoolean("registered", true).putString("username", mail).putString("password", "password1")
                .putInt("userstatus", User.UserStatus.DEMO.getStatusCode()).commit();
    }

    private PurchaseActivity purchase() {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertTrue(sync.findPreference("temp_userstatus").isEnabled());
        // Item -1 only taps the row, which starts the purchase screen rather than a list dialog.
        tapPreference(sync, "temp_userstatus", -1);
        return next(sync, PurchaseActivity.class);
    }

    @Test
    public void unpaidPurchaseChangesNothing() {
        PurchaseActivity purchase = purchase();
        // With no shadow, the purchase screen has already finished during setup, cancelled and
        // showing a toast.
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertEquals("Purchase not completed", toast());
        assertFalse(account.pro);
        assertEquals(User.UserStatus.DEMO.getStatusCode(), prefs.getInt("userstatus", 0));
    }

    @Test
    @Config(shadows = PaidStore.class)
    public void paidPurchaseUpgradesTheAccount() {
        PurchaseActivity purchase = purchase();
        // The paid path finishes the screen only after later work, so the test waits for
        // isFinishing instead of checking straight after setup.
        await(purchase::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertTrue(account.pro);
        // The long literal keeps the arithmetic out of int range: 364 × 86,400,000 =
        // 31,449,600,000 ms, far above int's 2,147,483,647; the end date must lie more than 364
        // days ahead.
        assertTrue(account.endDate > System.currentTimeMillis() + 364L * 24 * 60 * 60 * 1000);
        assertEquals(User.UserStatus.PROVERSION.getStatusCode(), prefs.getInt("userstatus", 0));

        // A newly built sync screen reads the stored PROVERSION status, names the row Pro account
        // and disables it.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertEquals("Pro account", sync.findPreference("temp_userstatus").getTitle().toString());
        assertFalse(sync.findPreference("temp_userstatus").isEnabled());
    }
}
