/*
 * Robolectric test of the session management screens, run against two sessions recorded through
 * the service. The sessions are read back through the content provider, the session list, the edit
 * screen's grid, and the CSV files written to export and emailtemp folders on external storage.
 * The steps depend on order: export and email need a checked session, and the final delete removes
 * only the checked one before the screen finishes. The files and sessionIds helpers wait for files
 * and query the provider, since these results appear after the click returns.
 */
package nz.co.zaldelor.welcaliper;

import static nz.co.zaldelor.welcaliper.caliperservice.AppHost.caliperSends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nz.co.zaldelor.managesession.EditSessionActivity;
import nz.co.zaldelor.managesession.ManageSessionActivity;
import nz.co.zaldelor.welcaliper.caliperservice.AppHost;
import nz.co.zaldelor.welcaliper.caliperservice.CaliperIntentService;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;

@RunWith(RobolectricTestRunner.class)
public class ManageSessionTest {

    /**
     * Root holding the welcaliper folders that exports, mail files and backups are written into.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Waits until the folder exists and holds exactly count files, then returns them. listFiles
     * gives null for a missing folder, which the check treats as not ready.
     */
    private File[] files(String folder, int count) {
        File dir = new File(storage, "welcaliper/" + folder);
        AppHost.waitFor(() -> dir.listFiles() != null && dir.listFiles().length == count);
        return dir.listFiles();
    }

    private List<Integer> sessionIds() {
        List<Integer> ids = new ArrayList<>();
        // Reads session ids through the content provider, sorted by _id. try-with-resources closes
        // the cursor even if a read fails.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                SQLiteDatabaseAccessContentProvider.CONTENT_URI_SESSION, new String[]{"_id"}, null, null, "_id")) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    @Test
    public void sessionsAreListedEditedExportedEmailedAndDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.pairCaliper(true);
        MainActivity main = AppHost.launch().get();
        AppHost.linkUp();
        CaliperIntentService service = AppHost.service.get();
        // Two sessions: LOG-1 with note first and three readings, then LOG-2 with note second and
        // one reading. activityClosed is called after each, before the next one starts.
        service.startRecording("LOG-1", "first");
        caliperSends("1.50\r\n2.50\r\n3.50\r\n");
        service.activityClosed();
        service.startRecording("LOG-2", "second");
        caliperSends("4.50\r\n");
        service.activityClosed();

        shadowOf(main).clickMenuItem(R.id.action_data);
        ManageSessionActivity sessions = Robolectric.buildActivity(ManageSessionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) sessions.findViewById(R.id.sessionManagementListView);
        // The list fills after setup, so the test waits for both session rows.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        String shown = ((TextView) AppHost.row(list, 0).findViewById(R.id.sessionManagementDateTime)).getText().toString();
        // Start time format: four-digit year, two-digit month, day and 12-hour time, with AM or
        // PM.
        assertTrue(shown, shown.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d (AM|PM)"));

        // Nothing checked yet.
        sessions.findViewById(R.id.exportAllSessionButton).performClick();
        assertEquals("Select a session to export.", ShadowToast.getTextOfLatestToast());

        // Edit shows that session's grid.
        AppHost.row(list, 0).findViewById(R.id.sessionManagementEditButton).performClick();
        EditSessionActivity edit = Robolectric.buildActivity(EditSessionActivity.class,
                shadowOf(sessions).getNextStartedActivity()).setup().get();
        assertEquals(shown, ((TextView) edit.findViewById(R.id.editSessionDateTimeTextView)).getText().toString());
        GridView grid = (GridView) edit.findViewById(R.id.editSessionMaindataGridView);
        // The grid shows five cells for LOG-1, and cell 4 holds its third reading, 3.50.
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 5);
        assertEquals("3.50", ((TextView) grid.getAdapter().getView(4, null, grid)).getText().toString());

        View checked = AppHost.row(list, 0);
        checked.findViewById(R.id.sessionManagementCheckBox).performClick();
        // The row, reused for an unchecked session, leaves the first one checked.
        list.getAdapter().getView(1, checked, list);
        // The checkbox state is kept by the list, not by the reused view.
        assertTrue(((CheckBox) AppHost.row(list, 0).findViewById(R.id.sessionManagementCheckBox)).isChecked());
        sessions.findViewById(R.id.exportAllSessionButton).performClick();
        // Export shows a progress dialog and closes it when the file is written, so the file is
        // read only after it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !progress.isShowing());
        List<String> csv = Files.readAllLines(files("export", 1)[0].toPath());
        // The first line ends with the operator's name and the log name. Next comes the note, then
        // the readings two per line, so an odd last reading leaves "3.50", with a trailing comma.
        assertTrue(csv.get(0), csv.get(0).endsWith(",\"Caliper User\",\"LOG-1\","));
        assertEquals(List.of("\"first\"", "\"1.50\",\"2.50\"", "\"3.50\","), csv.subList(1, 4));

        // Email writes one file to emailtemp and opens a chooser wrapping ACTION_SEND_MULTIPLE,
        // with that file as a content URI under the app's provider.
        sessions.findViewById(R.id.emailAllButton).performClick();
        AppHost.waitFor(() -> shadowOf(sessions).peekNextStartedActivity() != null);
        File[] mailed = files("emailtemp", 1);
        Intent chooser = shadowOf(sessions).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://nz.co.zaldelor.welcaliper.nz.co.zaldelor.provider/emailtemp/" + mailed[0].getName()),
                attached.get(0));
        // A file that can't be written is left out of the mail.
        mailed[0].delete();
        // A folder with the file's name blocks the write, so the next mail goes out with an empty
        // attachment list.
        mailed[0].mkdir();
        sessions.findViewById(R.id.emailAllButton).performClick();
        AppHost.waitFor(() -> shadowOf(sessions).peekNextStartedActivity() != null);
        mail = shadowOf(sessions).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Without storage nothing is deleted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        sessions.findViewById(R.id.deleteAllButton).performClick();
        assertEquals("Insert SD Card", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, Delete asks for confirmation. Only the checked session, id 1, is
        // removed, so id 2 is left.
        sessions.findViewById(R.id.deleteAllButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(List.of(2), sessionIds());
        // The backup holds every session; sessions started in the same second share one file.
        StringBuilder backup = new StringBuilder();
        // Every export file is read and joined, since sessions started in the same second share
        // one file.
        for (File file : new File(storage, "welcaliper/export").listFiles()) {
            backup.append(Files.readString(file.toPath()));
        }
        assertTrue(backup.toString(), backup.toString().contains("LOG-2"));
        // After deleting, the screen finishes.
        assertTrue(sessions.isFinishing());
    }
}
