/*
 * Robolectric tests for operator management. The main flow opens the operator list from the dialog
 * shown when Start is pressed on a connected main screen. It then adds, selects, edits and deletes
 * operators, checking the rows and the selectedOperatorPreference entry after each step. The open
 * helper consumes each started intent in turn, so screens must be opened in the order the app
 * starts them. Two smaller tests render one ManageOperatorArrayAdapter row and set up
 * OperatorSummary alone.
 */
package nz.co.zaldelor.welcaliper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nz.co.zaldelor.welcaliper.caliperservice.AppHost;
import nz.co.zaldelor.welcaliper.operatormanagement.AddOperator;
import nz.co.zaldelor.welcaliper.operatormanagement.ManageOperator;
import nz.co.zaldelor.welcaliper.operatormanagement.ManageOperatorArrayAdapter;
import nz.co.zaldelor.welcaliper.operatormanagement.OperatorSummary;

@RunWith(RobolectricTestRunner.class)
public class OperatorTest {

    /**
     * Default preferences where selectedOperatorPreference holds the id of the chosen operator.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Takes the next intent the source started, checks its target class, builds and sets up that
     * activity from it, then calls AppHost.idle. Each call uses up one started intent.
     */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        AppHost.idle();
        return activity;
    }

    /**
     * Opens AddOperator from the manager, fills in both names and saves. The form must finish once
     * it saves.
     */
    private void add(ManageOperator manage, String first, String last) {
        manage.findViewById(R.id.addOperatorbutton).performClick();
        AddOperator add = open(manage, AddOperator.class);
        ((EditText) add.findViewById(R.id.firstNameEditText)).setText(first);
        ((EditText) add.findViewById(R.id.lastNameEditText)).setText(last);
        add.findViewById(R.id.saveNewOperatorButton).performClick();
        assertTrue(add.isFinishing());
    }

    private String name(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void operatorsAreListedAddedSelectedEditedAndDeleted() {
        AppHost.pairCaliper(true);
        ActivityController<MainActivity> mainController = AppHost.launch();
        MainActivity main = mainController.get();
        AppHost.linkUp();
        // Pressing Start on a connected screen opens a dialog, and its Edit Operators button leads
        // to the manager.
        main.findViewById(R.id.startButton).performClick();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.editOperatorsButton).performClick();
        ManageOperator manage = open(main, ManageOperator.class);
        ListView list = (ListView) manage.findViewById(R.id.operatorListView);
        // Row 0 is the default operator, whose first name is Caliper.
        assertEquals("Caliper", name(AppHost.row(list, 0), R.id.operatorFirstName));

        add(manage, "Ann", "Lee");
        assertEquals("New Operator Saved", ShadowToast.getTextOfLatestToast());
        add(manage, "Bob", "Ray");
        // New operators are added at the end: Ann at row 1, Bob at row 2.
        assertEquals("Ray", name(AppHost.row(list, 2), R.id.operatorLastName));

        // A tap selects Ann for the next session.
        list.performItemClick(AppHost.row(list, 1), 1, list.getAdapter().getItemId(1));
        // Tapping Ann stores her id, 2, and closes the manager.
        assertEquals(2, preferences.getInt("selectedOperatorPreference", -1));
        assertTrue(manage.isFinishing());
        // Resuming the main screen makes the open dialog show the new selection.
        mainController.pause().resume();
        AppHost.idle();
        assertEquals("Ann Lee", ((TextView) dialog.findViewById(R.id.popupOperatorTextView)).getText().toString());
        // The selected operator's row is green and the others are white.
        assertEquals(Color.GREEN, ((ColorDrawable) AppHost.row(list, 1).findViewById(R.id.operatorFirstName).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) AppHost.row(list, 2).findViewById(R.id.operatorFirstName).getBackground()).getColor());

        // Edit Bob.
        AppHost.row(list, 2).findViewById(R.id.operatorEditButton).performClick();
        AddOperator edit = open(manage, AddOperator.class);
        assertEquals("Bob", ((EditText) edit.findViewById(R.id.firstNameEditText)).getText().toString());
        ((EditText) edit.findViewById(R.id.lastNameEditText)).setText("Brown");
        edit.findViewById(R.id.saveNewOperatorButton).performClick();
        assertEquals("Operator Updated", ShadowToast.getTextOfLatestToast());
        // The list shows the new last name only after it reloads, so the test waits for Brown.
        AppHost.waitFor(() -> name(AppHost.row(list, 2), R.id.operatorLastName).equals("Brown"));

        // Deleting the selected operator asks first and clears the selection.
        AppHost.row(list, 1).findViewById(R.id.operatorEditButton).performClick();
        AddOperator delete = open(manage, AddOperator.class);
        delete.findViewById(R.id.deleteOperatorButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this operator?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Deleting the selected operator sets the entry to -1. The check reads it with a default
        // of 0, so a removed key would fail.
        assertEquals(-1, preferences.getInt("selectedOperatorPreference", 0));
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        // With Ann gone, Bob moves up to row 1.
        assertEquals("Bob", name(AppHost.row(list, 1), R.id.operatorFirstName));

        // Operator 1 cannot be deleted.
        AppHost.row(list, 0).findViewById(R.id.operatorEditButton).performClick();
        // The form for operator 1, the default, opens with its delete button disabled.
        assertFalse(open(manage, AddOperator.class).findViewById(R.id.deleteOperatorButton).isEnabled());
    }

    @Test
    public void theOperatorArrayAdapterShowsTheFirstName() {
        Activity activity = Robolectric.setupActivity(OperatorSummary.class);
        // One operator in a one-item list, rendered with the real row layout.
        ManageOperatorArrayAdapter adapter = new ManageOperatorArrayAdapter(activity,
                R.layout.manage_operator_listview_item, new ArrayList<>(List.of(new Operator(2, "Ann", "Lee"))));
        View row = adapter.getView(0, null, new ListView(activity));
        assertEquals("Ann", ((TextView) row.findViewById(R.id.operatorFirstName)).getText().toString());
    }

    @Test
    public void theSummaryScreenOpensItsLayout() {
        // Only checks that setup puts a single child into the content frame.
        OperatorSummary summary = Robolectric.setupActivity(OperatorSummary.class);
        ViewGroup content = summary.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }
}
