/*
 * Screen tests of places and visits, reached from the main menu's visit list. Robolectric does not
 * return a finished activity's result to the screen that started it, so back() copies the result
 * code and data into the opener with receiveResult; every list check after a form depends on that
 * step. The first test adds, edits and deletes places, and shows that a visit form with no place
 * stored first asks for one. The second test requires a place before the first visit, then stores
 * visits in three states. It checks their rows and the new-visit defaults, shows that a place in
 * use cannot be deleted, and edits and deletes a visit.
 */
package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.idle;
import static it.braleren.glucowave.Screens.next;
import static it.braleren.glucowave.Screens.rows;
import static it.braleren.glucowave.Screens.tapPreference;
import static it.braleren.glucowave.Screens.toast;
import static it.braleren.glucowave.Screens.typePreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlacesVisitsTest {

    /**
     * Types the three fields and presses save, with no check that the form closed, so the
     * empty-name case below can use it too.
     */
    private static void fillPlace(PlaceActivity form, String name, String street, String city) {
        ((EditText) form.findViewById(R.id.place_name)).setText(name);
        ((EditText) form.findViewById(R.id.place_street)).setText(street);
        ((EditText) form.findViewById(R.id.place_city)).setText(city);
        form.findViewById(R.id.place_save).performClick();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void back(Activity from, Activity to) {
        // The form's own start intent is what goes back as the request intent; the code and data
        // are whatever the form set before finishing.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private VisitListActivity openVisits() {
        return Screens.fromMenu(R.id.menu_visit, VisitListActivity.class);
    }

    @Test
    public void addEditAndDeletePlaces() {
        VisitListActivity visits = openVisits();
        // The place list is reached only through the visit screen's options menu.
        shadowOf(visits).clickMenuItem(R.id.visitmenu_place_list);
        PlaceListActivity places = next(visits, PlaceListActivity.class);

        places.findViewById(R.id.placelist_add).performClick();
        PlaceActivity form = next(places, PlaceActivity.class);
        fillPlace(form, "Clinic", "Via Roma 1", "Milano");
        back(form, places);
        places.findViewById(R.id.placelist_add).performClick();
        form = next(places, PlaceActivity.class);
        fillPlace(form, "Lab", "", "Pavia");
        back(form, places);
        assertEquals(List.of("Clinic", "Lab"), rows(places, R.id.placelist_listview, "name"));
        assertEquals(List.of("Via Roma 1 - Milano", "Pavia"), rows(places, R.id.placelist_listview, "address"));

        ListView list = (ListView) places.findViewById(R.id.placelist_listview);
        // Opening row 0 fills the form with the stored place; saving it again keeps two rows, so
        // the edit replaces the place rather than adding one.
        list.performItemClick(null, 0, 0);
        form = next(places, PlaceActivity.class);
        assertEquals("Via Roma 1", ((EditText) form.findViewById(R.id.place_street)).getText().toString());
        fillPlace(form, "Hospital", "Via Roma 1", "Milano");
        back(form, places);
        assertEquals(List.of("Hospital", "Lab"), rows(places, R.id.placelist_listview, "name"));

        // Deleting Lab (position 1) and then Hospital (position 0) leaves no places; item 0 of the
        // long-press dialog deletes, which succeeds here because neither place has a visit.
        Screens.longPress(places, list, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(List.of("Hospital"), rows(places, R.id.placelist_listview, "name"));
        Screens.longPress(places, list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // A visit form opened with no place left asks for one, then shows itself with it.
        ActivityController<VisitActivity> visit = Robolectric.buildActivity(VisitActivity.class).setup();
        form = next(visit.get(), PlaceActivity.class);
        fillPlace(form, "Lab", "", "Pavia");
        back(form, visit.get());
        idle();
        // After the place comes back and the looper runs, the visit_place list offers it as its
        // first entry.
        assertEquals("Lab", ((ListPreference) visit.get().findPreference("visit_place")).getEntries()[0]);
    }

    @Test
    public void visitsInTheirStatesWithAPlaceFirst() {
        VisitListActivity visits = openVisits();
        visits.findViewById(R.id.visitlist_add).performClick();
        PlaceActivity place = next(visits, PlaceActivity.class);
        // With no name the form stays open and stores nothing; a typed name goes on to the visit.
        fillPlace(place, "", "Via Roma 1", "Milano");
        assertEquals("Inserire nome", toast());
        assertFalse(place.isFinishing());
        assertTrue(new VisitDB(place).getAllPlace().isEmpty());
        fillPlace(place, "Clinic", "Via Roma 1", "Milano");
        // The saved place returns to the visit list, which then opens the visit form itself; that
        // is why the loop clicks add only when visit[0] is above 0.
        back(place, visits);

        // Each row holds a state index, a type index and an hour; for example, { 1, 2, 10 } is
        // state 1, type 2, saved at 10:15.
        int[][] stateTypeHour = { { 0, 0, 9 }, { 1, 2, 10 }, { 2, 3, 11 } };
        for (int[] visit : stateTypeHour) {
            if (visit[0] > 0)
                visits.findViewById(R.id.visitlist_add).performClick();
            VisitActivity form = next(visits, VisitActivity.class);
            tapPreference(form, "visit_state", visit[0]);
            tapPreference(form, "visit_type", visit[1]);
            tapPreference(form, "visit_place", 0);
            // Item -1 only taps the row; the date and hour rows open picker dialogs instead of
            // lists.
            tapPreference(form, "visit_date", -1);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Months are zero-based, so 2 is March, shown in the rows as 05/03.
            date.updateDate(2026, 2, 5);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            tapPreference(form, "visit_hour", -1);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(visit[2], 15);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            typePreference(form, "visit_notes", "Bring blood test results");
            form.findViewById(R.id.list_save).performClick();
            assertTrue(form.isFinishing());
            back(form, visits);
        }
        // One icon for each state index 0, 1 and 2, in the order the visits were stored.
        assertEquals(List.of("" + R.drawable.ic_list_to_call, "" + R.drawable.ic_list_reserved, "" + R.drawable.ic_list_done),
                rows(visits, R.id.visitlist_listview, "state"));
        // A state 0 row shows type and place with no date, and its second line is the notes cut to
        // ten characters; the other rows show date and time before the type, with the place on the
        // second line.
        assertEquals(List.of("Diabetologist - Clinic", "05/03 at 10:15 - Blood test", "05/03 at 11:15 - Eye exam"),
                rows(visits, R.id.visitlist_listview, "main"));
        assertEquals(List.of("Bring bloo", "Clinic", "Clinic"), rows(visits, R.id.visitlist_listview, "second"));

        // A new visit starts from the first state and type, not from the last visit's.
        visits.findViewById(R.id.visitlist_add).performClick();
        // A new form's state and type lists start at value "0", whatever the last saved visit
        // used.
        VisitActivity fresh = next(visits, VisitActivity.class);
        assertEquals("0", ((ListPreference) fresh.findPreference("visit_state")).getValue());
        assertEquals("0", ((ListPreference) fresh.findPreference("visit_type")).getValue());

        // The clinic now has visits: its form refuses to delete it.
        shadowOf(visits).clickMenuItem(R.id.visitmenu_place_list);
        PlaceListActivity places = next(visits, PlaceListActivity.class);
        ((ListView) places.findViewById(R.id.placelist_listview)).performItemClick(null, 0, 0);
        place = next(places, PlaceActivity.class);
        // Both ways of deleting, from the form and from the list's long press, are refused while
        // Clinic has visits; the form ends RESULT_CANCELED, and the list keeps the place.
        place.findViewById(R.id.place_discard).performClick();
        assertEquals(place.getString(R.string.place_error_delete), toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(place).getResultCode());
        assertEquals(List.of("Clinic"), rows(places, R.id.placelist_listview, "name"));
        Screens.longPress(places, (ListView) places.findViewById(R.id.placelist_listview), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(place.getString(R.string.place_error_delete), toast());
        assertEquals(List.of("Clinic"), rows(places, R.id.placelist_listview, "name"));

        ListView list = (ListView) visits.findViewById(R.id.visitlist_listview);
        list.performItemClick(null, 0, 0);
        VisitActivity edit = next(visits, VisitActivity.class);
        // Moving the state 0 visit to state 2 changes its icon and row layout, so the type now
        // ends the main text.
        tapPreference(edit, "visit_state", 2);
        edit.findViewById(R.id.list_save).performClick();
        back(edit, visits);
        assertEquals("" + R.drawable.ic_list_done, rows(visits, R.id.visitlist_listview, "state").get(0));
        assertTrue(rows(visits, R.id.visitlist_listview, "main").get(0).endsWith(" - Diabetologist"));

        // Deleting row 1, the Blood test, leaves two rows, and Eye exam moves up to the second.
        Screens.longPress(visits, list, 1);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        assertEquals(2, rows(visits, R.id.visitlist_listview, "main").size());
        assertTrue(rows(visits, R.id.visitlist_listview, "main").get(1).endsWith("Eye exam"));
    }
}
