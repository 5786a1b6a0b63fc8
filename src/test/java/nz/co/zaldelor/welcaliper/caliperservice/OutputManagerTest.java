/*
 * Tests OutputManager directly, with no Bluetooth involved. Each test gets a fresh service and
 * starts recording into a new session, then passes raw lines to displayMeasurement. It checks what
 * the content provider stores and the databaseRefreshIntent broadcasts. Limits and units come from
 * the preferences that settings writes before the lines are sent.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;

@RunWith(RobolectricTestRunner.class)
public class OutputManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in a field initializer, so each test instance creates its own service.
     */
    private final ServiceController<CaliperIntentService> controller =
            Robolectric.buildService(CaliperIntentService.class).create();
    private OutputManager outputManager;

    @Before
    public void record() {
        CaliperIntentService service = controller.get();
        outputManager = service.outputManager;
        // The session id returned by createSession is cast to int for startRecording.
        outputManager.startRecording((int) service.databaseManager.createSession(1, 2, "LOG-1", "", false));
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /**
     * Writes the values as strings, which is the form they are read back in here.
     */
    private void settings(String unit, String min, String max) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_type_list_preference", unit)
                .putString("min_value_limit", min).putString("max_value_limit", max).commit();
    }

    private List<String> stored() {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SQLiteDatabaseAccessContentProvider.CONTENT_URI,
                new String[]{"measurement"}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * Each stored or updated reading sends one of these, in order, so an index picks out a
     * particular reading.
     */
    private List<Intent> refreshes() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("databaseRefreshIntent".equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void commandRepliesSetTheCaliperStatusAndAreNotReadings() {
        // Replies starting BC= and SN= set the battery status and serial number, send a status
        // broadcast, and store nothing.
        outputManager.displayMeasurement("BC=85%\r\n");
        outputManager.displayMeasurement("SN=12345\r\n");
        assertEquals("85%", outputManager.getBatteryStatus());
        assertEquals("12345", outputManager.getSerialNumber());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "serialStatusIntent".equals(i.getAction())));
        assertEquals(List.of(), stored());
        assertEquals(List.of(), refreshes());
    }

    @Test
    public void limitsAreInclusive() {
        settings("mm", "-1", "2");
        // -1.01 is below the minimum and 2.01 is above the maximum. -1 and 2 equal the limits and
        // are kept, stored as the text sent.
        for (String reading : new String[]{"-1.01", "-1", "2", "2.01"}) {
            outputManager.displayMeasurement(reading + "\r\n");
        }
        assertEquals(List.of("-1", "2"), stored());
    }

    @Test
    public void inchesHaveFourDecimalsAndMeetTheLimitsAfterConversion() {
        settings("in", "0", "1");
        // 10mm converts to 10 / 25.4 = 0.3937 in. 25.4 converts to exactly 1.0000, which equals
        // the maximum and is kept. 25.5 converts to 1.0039, which is over the maximum and
        // rejected.
        outputManager.displayMeasurement("10mm\r\n");
        outputManager.displayMeasurement("25.4\r\n");
        outputManager.displayMeasurement("25.5\r\n");
        assertEquals(List.of("0.3937", "1.0000"), stored());
        assertEquals("0.3937", refreshes().get(0).getStringExtra("measurement"));
    }

    @Test
    public void updateModeOverwritesUpToItsEndThenAppendsAndLeaves() {
        settings("mm", "0", "1000");
        for (String reading : new String[]{"1", "2", "3", "4"}) {
            outputManager.displayMeasurement(reading + "\r\n");
        }
        // After readings 1 to 4, these arguments make 8 and 9 replace the second and third
        // readings. The fifth refresh, index 4, carries the update's id and position.
        outputManager.setUpdateCells(2, 4, 1);
        outputManager.displayMeasurement("8\r\n");
        Intent update = refreshes().get(4);
        assertEquals(1, update.getIntExtra("updateMeasurementID", -1));
        assertEquals(2, update.getIntExtra("updateMeasurementPosition", -1));
        assertEquals(2, outputManager.getUpdatePosition());
        outputManager.displayMeasurement("9\r\n");
        assertTrue(outputManager.isUpdateMode());
        // Once the update range is used up, 5 is appended, update mode ends and the position reads
        // -2.
        outputManager.displayMeasurement("5\r\n");
        assertFalse(outputManager.isUpdateMode());
        assertEquals(-2, outputManager.getUpdatePosition());
        assertEquals(List.of("1", "8", "9", "4", "5"), stored());
    }
}
