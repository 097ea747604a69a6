/*
 * Checks the licence agreement on the first start of the menu: the menu appears behind the dialog,
 * accepting stores the flag and moves on to the profile form, refusing closes the menu. Each test
 * starts with empty preferences, so the dialog shows every time.
 */
package it.braleren.glucowave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsMenuAndAgreementAcceptIsStoredAndOpensProfile() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("Diary", ((Button) menu.findViewById(R.id.menu_log_diary)).getText().toString());
        assertEquals(menu.getString(R.string.sync_no_active),
                ((TextView) menu.findViewById(R.id.menu_sync_state)).getText().toString());

        // Until the agreement is answered, no screen is started.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(menu.getString(R.string.eula_text), shadowOf(eula).getMessage().toString());
        assertNull(shadowOf(menu).getNextStartedActivity());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler work runs through the main looper, so it is drained before the
        // stored flag and the started screen are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("eula.accepted", false));
        assertFalse(menu.isFinishing());
        assertEquals(ProfileActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // A second menu finds the stored flag and shows no dialog.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingTheAgreementClosesTheMenuAndOpensNothing() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Refusing finishes the menu without opening anything and without storing the flag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("eula.accepted", false));
    }
}
