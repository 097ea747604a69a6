/*
 * Drives the settings screens as a user would and checks what ends up stored. One test sets the
 * glucose range in both units through the settings list and reads it back, including in a diary
 * row. The other walks the first-run path from the profile form to the diabetes form. prefs reads
 * the default preferences, while those two forms write the separate GlucowavePreferences file.
 */
package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.next;
import static it.braleren.glucowave.Screens.tapPreference;
import static it.braleren.glucowave.Screens.toast;
import static it.braleren.glucowave.Screens.typePreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Default preferences of the test application, where the settings list and the agreement flag
     * are kept; Robolectric gives each test empty ones.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * The text a text preference row holds, which is the value the user sees and edits.
     */
    private static String field(UserSettingsActivity settings, String key) {
        return ((EditTextPreference) settings.findPreference(key)).getText();
    }

    /**
     * Each call opens a new settings list from the menu button, so it reads the stored values
     * afresh.
     */
    private UserSettingsActivity openSettings() {
        return Screens.fromMenu(R.id.menu_settings, UserSettingsActivity.class);
    }

    @Test
    public void rangeInBothUnitsIsValidatedAndStoredInMgdl() {
        UserSettingsActivity settings = openSettings();
        assertEquals("80", field(settings, "min_value_preference"));
        typePreference(settings, "min_value_preference", "70");
        typePreference(settings, "max_value_preference", "180");
        // Save stores both limits as whole mg/dL numbers and returns to the menu, which next()
        // checks.
        settings.findViewById(R.id.list_save).performClick();
        assertEquals(70, prefs.getInt("min_value_gb", 0));
        assertEquals(180, prefs.getInt("max_value_gb", 0));
        next(settings, MenuActivity.class);

        settings = openSettings();
        // A minimum of 5 and a maximum that is no number are both refused, and afterwards the
        // field and the stored range still hold 70 and 180.
        typePreference(settings, "min_value_preference", "5");
        settings.findViewById(R.id.list_save).performClick();
        assertEquals("Invalid range", toast());
        typePreference(settings, "max_value_preference", "abc");
        settings.findViewById(R.id.list_save).performClick();
        assertEquals("Invalid range", toast());
        assertEquals("70", field(settings, "min_value_preference"));
        assertEquals(70, prefs.getInt("min_value_gb", 0));
        assertEquals(180, prefs.getInt("max_value_gb", 0));

        // Picking the second unit converts the shown fields at once; Save stores unit 1 and the
        // range as the whole mg/dL numbers 79 and 118.
        tapPreference(settings, "measure_preference", 1);
        assertEquals("4.4", field(settings, "min_value_preference"));
        assertEquals("6.6", field(settings, "max_value_preference"));
        settings.findViewById(R.id.list_save).performClick();
        assertEquals(1, prefs.getInt("measure_unit", 0));
        assertEquals(79, prefs.getInt("min_value_gb", 0));
        assertEquals(118, prefs.getInt("max_value_gb", 0));

        // The diary now shows mmol/L and colours by the new range.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // A reading of 120 at 00:01 today is the diary's first row, shown as 6.7 mmol/L and red,
        // since 120 lies above the maximum of 118.
        Screens.addReading(app, 120, Screens.today(0, 1), 0, null);
        LogTableActivity diary = Robolectric.buildActivity(LogTableActivity.class).setup().get();
        Map<?, ?> row = (Map<?, ?>) ((ListView) diary.findViewById(R.id.dailylog_list_view)).getAdapter().getItem(0);
        assertEquals("6.7", row.get("glucose"));
        assertEquals("mmol/L", row.get("measureunit").toString());
        assertEquals(R.drawable.ic_list_red, row.get("image"));

        // Reopened in mmol/L, the range shows rounded; OK on each field, then Save, keeps it.
        settings = openSettings();
        assertEquals("4.4", field(settings, "min_value_preference"));
        assertEquals("6.6", field(settings, "max_value_preference"));
        // Confirming the rounded fields unchanged must not move the stored range away from 79 and
        // 118.
        for (String key : new String[] { "min_value_preference", "max_value_preference" })
            tapPreference(settings, key, -1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.findViewById(R.id.list_save).performClick();
        assertEquals(79, prefs.getInt("min_value_gb", 0));
        assertEquals(118, prefs.getInt("max_value_gb", 0));

        settings = openSettings();
        typePreference(settings, "min_value_preference", "3.9");
        // Discard drops the typed 3.9 and returns to the menu.
        settings.findViewById(R.id.list_discard).performClick();
        next(settings, MenuActivity.class);
        assertEquals(79, prefs.getInt("min_value_gb", 0));

        // A unit picked and then discarded is not the one that the reopened fields are read in.
        settings = openSettings();
        // Item 0 picks the other unit but is discarded; the next list must still read its fields
        // in unit 1, so its Save keeps the minimum at 79.
        tapPreference(settings, "measure_preference", 0);
        settings.findViewById(R.id.list_discard).performClick();
        next(settings, MenuActivity.class);
        settings = openSettings();
        settings.findViewById(R.id.list_save).performClick();
        next(settings, MenuActivity.class);
        assertEquals(1, prefs.getInt("measure_unit", 0));
        assertEquals(79, prefs.getInt("min_value_gb", 0));
    }

    @Test
    public void firstStartProfileThenDiabetesSettings() {
        // With the agreement marked accepted the menu skips its dialog and opens the profile form
        // at once.
        prefs.edit().putBoolean("eula.accepted", true).commit();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ProfileActivity profile = next(menu, ProfileActivity.class);
        // Each row gives first name, last name, mail and password, then the expected toast; each
        // row has one fault, the last only a missing gender, so no save starts a screen.
        String[][] steps = { { "", "Rossi", "anna@example.org", "secret123", "First Name non valida" },
                { "Anna", "", "anna@example.org", "secret123", "Last Name non valida" },
                { "Anna", "Rossi", "anna@", "secret123", "Mail non valida" },
                { "Anna", "Rossi", "anna@example.org", "short", "passwordnon valida" },
                { "Anna", "Rossi", "anna@example.org", "secret123", "Seleziona genere" } };
        int[] ids = { R.id.profile_firstname, R.id.profile_lastname, R.id.profile_email, R.id.profile_password };
        for (String[] step : steps) {
            for (int i = 0; i < ids.length; i++)
                ((EditText) profile.findViewById(ids[i])).setText(step[i]);
            profile.findViewById(R.id.profile_save).performClick();
            assertEquals(step[4], toast());
            assertNull(shadowOf(profile).getNextStartedActivity());
        }
        ((RadioGroup) profile.findViewById(R.id.profile_sex)).check(R.id.profile_female);
        profile.findViewById(R.id.profile_save).performClick();
        // The password is kept only as hex salt and SHA-256 hash in the form Utils.hashPassword
        // builds; the gender as the checked radio button's id.
        SharedPreferences stored = profile.getSharedPreferences("GlucowavePreferences", Context.MODE_PRIVATE);
        assertEquals("anna@example.org", stored.getString("email", ""));
        assertTrue(stored.getString("password", "").matches("[0-9a-f]{32}:[0-9a-f]{64}"));
        assertEquals(R.id.profile_female, stored.getInt("genre", 0));

        GlucoSettingsActivity gluco = next(profile, GlucoSettingsActivity.class);
        ((Spinner) gluco.findViewById(R.id.settings_diabetes_type)).setSelection(1);
        ((EditText) gluco.findViewById(R.id.settings_diagnosys_year)).setText("2010");
        ((RadioGroup) gluco.findViewById(R.id.settings_glucose_unit)).check(R.id.settings_unit_mmol);
        ((EditText) gluco.findViewById(R.id.settings_lower_limit)).setText("70");
        ((EditText) gluco.findViewById(R.id.settings_upper_limit)).setText("");
        // An empty upper limit is refused and the first-run flag stays set.
        gluco.findViewById(R.id.settings_save).performClick();
        assertEquals("Invalid range", toast());
        assertTrue(stored.getBoolean("isFirstTime", true));

        ((EditText) gluco.findViewById(R.id.settings_upper_limit)).setText("180");
        gluco.findViewById(R.id.settings_save).performClick();
        // With 180 the form saves and clears isFirstTime; the limits are stored as typed, with no
        // unit conversion.
        assertFalse(stored.getBoolean("isFirstTime", true));
        assertEquals(1, stored.getInt("diabetes_type", 0));
        assertEquals("2010", stored.getString("diagnosys_year", ""));
        assertEquals(R.id.settings_unit_mmol, stored.getInt("glucose_unit", 0));
        assertEquals(70, stored.getInt("lower_limit", 0));
        assertEquals(180, stored.getInt("upper_limit", 0));

        // A menu built now starts no screen: the first-run path is over.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
