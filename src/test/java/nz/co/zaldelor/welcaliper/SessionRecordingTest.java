/*
 * Runs the whole recording flow from the main screen to stored readings. Each test starts with
 * Bluetooth on and the caliper saved as the chosen device. The test launches MainActivity, waits
 * for the serial link, presses Start, fills the session dialog and follows the resulting intent
 * into CaliperGridActivity. It then feeds caliper text and checks the content provider's reading
 * and session rows, the grid cells, speech and the GPS icons. The helpers share the main field:
 * start, or a direct AppHost.launch, must run before pressStart or record. tearDown destroys the
 * service so the next test builds its own.
 */
package nz.co.zaldelor.welcaliper;

import static nz.co.zaldelor.welcaliper.caliperservice.AppHost.caliperSends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nz.co.zaldelor.welcaliper.caliperservice.AppHost;
import nz.co.zaldelor.welcaliper.grid.CaliperGridActivity;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;

@RunWith(RobolectricTestRunner.class)
public class SessionRecordingTest {

    /**
     * JUnit makes a new instance for every test, so these are taken afresh from Robolectric's
     * application each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Set by start or by a direct launch, and read by pressStart and record. It is null until one
     * of those runs.
     */
    private MainActivity main;

    @Before
    public void connect() {
        // Runs before every test, so the saved caliper is in place before any launch reads the
        // preferences.
        AppHost.pairCaliper(true);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void start() {
        // linkUp waits until the service's serial connector has an output stream, so caliperSends
        // can later reach a connected socket.
        main = AppHost.launch().get();
        AppHost.linkUp();
    }

    private AlertDialog pressStart() {
        main.findViewById(R.id.startButton).performClick();
        // Runs the click's queued main-thread work so that any dialog is shown before the latest
        // one is read. In the GPS test this returns the no-lock alert, not the session dialog.
        AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills and confirms the session dialog, then builds the grid that MainActivity asked for.
     * Robolectric records started activities but does not run them, so the grid is created here
     * from the captured intent.
     */
    private CaliperGridActivity record(String logId, String comment) {
        AlertDialog dialog = pressStart();
        ((EditText) dialog.findViewById(R.id.popupLogIDEditText)).setText(logId);
        ((EditText) dialog.findViewById(R.id.popupCommentEditText)).setText(comment);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CaliperGridActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume with the app's own intent. The idle that follows
        // lets queued work from those steps finish before the grid is checked.
        CaliperGridActivity grid = Robolectric.buildActivity(CaliperGridActivity.class, next).setup().get();
        AppHost.idle();
        return grid;
    }

    /**
     * Returns one column of every stored reading, ordered by _id, so the list is in storage order.
     * The cursor is closed by the try block.
     */
    private List<String> readings(String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(SQLiteDatabaseAccessContentProvider.CONTENT_URI,
                new String[]{column}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    private Cursor sessions() {
        return resolver.query(SQLiteDatabaseAccessContentProvider.CONTENT_URI_SESSION, null, null, null, "_id");
    }

    /**
     * The grid fills its adapter after the readings arrive, so this waits for the expected count.
     * The count includes one ID cell per started row: for example, 3 readings in 2 columns make 2
     * rows and 5 cells.
     */
    private GridView cells(CaliperGridActivity grid, int count) {
        GridView cells = (GridView) grid.findViewById(R.id.maindataGridView);
        AppHost.waitFor(() -> cells.getAdapter().getCount() == count);
        return cells;
    }

    private int image(Activity activity, int id) {
        // Gives the drawable's source resource id, so tests can compare it against R.drawable
        // constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aSessionStoresReadingsWithinTheLimitsAndShowsThemInTheGrid() throws Exception {
        // Both speech options are on, so the service speaks the rejection below and the grid
        // speaks the row number.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("speak_measurement", true).putBoolean("speak_ID", true).commit();
        start();
        // This first dialog only checks the operator name shown and is dismissed, so no session is
        // created by it.
        AlertDialog dialog = pressStart();
        assertEquals("Caliper User",
                ((TextView) dialog.findViewById(R.id.popupOperatorTextView)).getText().toString());
        dialog.dismiss();

        CaliperGridActivity grid = record("LOG-1", "north block");
        try (Cursor session = sessions()) {
            // One session row exists, with 2 columns from the default column setting and
            // recordedGPS 0 because GPS measurement is off.
            assertEquals(1, session.getCount());
            session.moveToFirst();
            assertEquals(1, session.getInt(session.getColumnIndex("frgnoperatorid")));
            assertEquals(2, session.getInt(session.getColumnIndex("sessionColumnAmount")));
            assertEquals("LOG-1", session.getString(session.getColumnIndex("sessionIdentifier")));
            assertEquals("north block", session.getString(session.getColumnIndex("sessionComment")));
            assertEquals(0, session.getInt(session.getColumnIndex("recordedGPS")));
        }

        // Two lines in one write are stored as two readings.
        caliperSends("1.50\r\n2.50\r\n");
        // 2000 is above the default maximum of 1000, so it is spoken as invalid and not stored.
        caliperSends("2000\r\n");
        assertEquals("Invalid Reading", shadowOf(AppHost.speech()).getLastSpokenText());
        caliperSends("3.50\r\n");
        assertEquals(List.of("1.50", "2.50", "3.50"), readings("measurement"));

        // Three readings in 2 columns give rows [1, 1.50, 2.50] and [2, 3.50]. That is 5 cells,
        // with cell 3 holding the ID "2" and cell 4 holding "3.50".
        GridView cells = cells(grid, 5);
        assertEquals("ID", ((GridView) grid.findViewById(R.id.menuGridView)).getAdapter().getItem(0));
        // The header has the ID column plus the two reading columns.
        assertEquals(3, ((GridView) grid.findViewById(R.id.menuGridView)).getAdapter().getCount());
        assertEquals("2", ((TextView) cells.getAdapter().getView(3, null, cells)).getText().toString());
        assertEquals("3.50", ((TextView) cells.getAdapter().getView(4, null, cells)).getText().toString());
        assertEquals("3.50", ((TextView) grid.findViewById(R.id.gridViewLargeMeasurementTextView)).getText().toString());
        TextToSpeech gridSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The grid's own speech engine, the last one created, spoke the new row's number because
        // speak_ID is on.
        assertEquals("2", shadowOf(gridSpeech).getLastSpokenText());

        // Back ends the recording: later readings are not stored.
        grid.onBackPressed();
        caliperSends("4.50\r\n");
        assertEquals(3, readings("measurement").size());

        // A session left with no readings is deleted.
        record("LOG-2", "").onBackPressed();
        // The count stays at 1 because the empty LOG-2 session was removed.
        try (Cursor session = sessions()) {
            assertEquals(1, session.getCount());
        }
    }

    @Test
    public void theGridCopesWithStatusAndBackBeforeItsServiceConnects() {
        start();
        CaliperGridActivity grid = Robolectric.buildActivity(CaliperGridActivity.class).create().get();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction("serialStatusIntent")) {
                wrapper.getBroadcastReceiver().onReceive(grid, new Intent("serialStatusIntent"));
            }
        }
        grid.onBackPressed();
        assertTrue(grid.isFinishing());
    }

    @Test
    public void aLongPressOverwritesCellsUntilTheEndAndATapCancels() throws Exception {
        start();
        CaliperGridActivity grid = record("LOG-1", "");
        // Four readings in 2 columns make 2 rows, so there are 6 cells.
        caliperSends("1.50\r\n2.50\r\n3.50\r\n4.50\r\n");
        GridView cells = cells(grid, 6);

        // Cell 4 is the first reading of the second row.
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 4, cells.getAdapter().getItemId(4));
        // Cell 4 maps to the third reading. 9.90 replaces 3.50, 9.80 replaces 4.50, and reaching
        // the last reading ends the update with the toast.
        caliperSends("9.90\r\n");
        caliperSends("9.80\r\n");
        assertEquals("Updating Cells Finished", ShadowToast.getTextOfLatestToast());
        // Update mode is over, so 5.00 is appended.
        caliperSends("5.00\r\n");
        assertEquals(List.of("1.50", "2.50", "9.90", "9.80", "5.00"), readings("measurement"));

        // Five readings now make 3 rows and 8 cells.
        cells = cells(grid, 8);
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 1, cells.getAdapter().getItemId(1));
        // A tap while updating cancels, so 6.00 below is appended instead of replacing 1.50.
        cells.getOnItemClickListener().onItemClick(cells, null, 1, cells.getAdapter().getItemId(1));
        assertEquals("Canceled Updating Cells", ShadowToast.getTextOfLatestToast());
        caliperSends("6.00\r\n");
        assertEquals(List.of("1.50", "2.50", "9.90", "9.80", "5.00", "6.00"), readings("measurement"));
    }

    @Test
    public void scanFillsTheLogId() {
        // Registers an activity for the barcode scan intent so the app finds a scanner to start.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        start();
        AlertDialog dialog = pressStart();

        dialog.findViewById(R.id.popupScanButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
        // The scan result comes back through the activity-result path, and its SCAN_RESULT extra
        // lands in the dialog's log ID field.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LOG-42"));
        assertEquals("LOG-42", ((EditText) dialog.findViewById(R.id.popupLogIDEditText)).getText().toString());
    }

    @Test
    public void gpsShowsItsStateAndIsStoredWithReadings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("GPS_measurement_checkBox", true).commit();
        LocationManager locations = app.getSystemService(LocationManager.class);
        // With GPS measurement on and the provider off, launch asks to open settings and shows the
        // crossed-out icon.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main = AppHost.launch().get();
        assertEquals("GPS is not enabled. Do you want to go to settings menu?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(R.drawable.gpssatelitecross, image(main, R.id.ImageViewGPS));
        // The service is destroyed before the second launch, which builds a new one.
        AppHost.stop();

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        // The provider is on but there is no fix yet, so the icon shows no lock.
        assertEquals(R.drawable.gpssatelitenolock, image(main, R.id.ImageViewGPS));
        // Pressing Start without a lock brings up the no-lock alert instead of the session dialog.
        pressStart();
        assertEquals("A GPS lock has not been acquired",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-41.29);
        fix.setLongitude(174.78);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix changes the main screen's icon to the locked one once the looper has
        // run.
        shadowOf(locations).simulateLocation(fix);
        AppHost.idle();
        assertEquals(R.drawable.gpssatelite, image(main, R.id.ImageViewGPS));

        CaliperGridActivity grid = record("LOG-1", "");
        assertEquals(R.drawable.gpssatelite, image(grid, R.id.ImageViewGPSGrid));
        caliperSends("1.50\r\n");
        assertEquals(List.of("-41.29"), readings("latitude"));
        assertEquals(List.of("174.78"), readings("longitude"));
        // The accuracy is stored as the float's text, so 5f becomes "5.0".
        assertEquals(List.of("5.0"), readings("accuracy"));
        try (Cursor session = sessions()) {
            session.moveToFirst();
            // The session records that GPS was in use.
            assertEquals(1, session.getInt(session.getColumnIndex("recordedGPS")));
        }
    }
}
