/*
 * Robolectric tests for the main screen and CaliperIntentService working together. They cover
 * launch, the Connect flow and its AT queries, how readings are shown, converted and spoken, a
 * toast when the screen is paused, and Bluetooth state and ACL broadcasts. They also cover
 * notifications, the database backup on exit, and the service being started by a broadcast alone.
 * Each test sets up state through AppHost in the order pair, launch, then link up, and tearDown
 * resets it with AppHost.stop. The headset helper sends ACL events for a device other than the
 * caliper, so the tests can show that only the caliper's own events change the link.
 */
package nz.co.zaldelor.welcaliper;

import static nz.co.zaldelor.welcaliper.caliperservice.AppHost.broadcast;
import static nz.co.zaldelor.welcaliper.caliperservice.AppHost.caliperReceived;
import static nz.co.zaldelor.welcaliper.caliperservice.AppHost.caliperSends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;

import nz.co.zaldelor.welcaliper.bluetoothdevicemanagement.ManageBluetoothDeviceActivity;
import nz.co.zaldelor.welcaliper.caliperservice.AppHost;
import nz.co.zaldelor.welcaliper.caliperservice.CaliperIntentService;
import nz.co.zaldelor.welcaliper.grid.CaliperGridActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Application context the tests use to send broadcasts and to look at started and bound
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Text of the TextView with the given id on the main screen.
     */
    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Sends an ACL broadcast for a device other than the caliper, with address ending 09, then
     * calls AppHost.idle before the checks.
     */
    private void headset(String action) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE,
                ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:09")));
        AppHost.idle();
    }

    /**
     * Pairs, launches and brings the link up, in that order, so a test starts from a connected
     * main screen.
     */
    private MainActivity connected() throws Exception {
        AppHost.pairCaliper(true);
        MainActivity main = AppHost.launch().get();
        AppHost.linkUp();
        return main;
    }

    @Test
    public void startShowsTheMainScreenAndStartsTheService() {
        AppHost.pairCaliper(false);
        MainActivity main = AppHost.launch().get();

        assertEquals("WEL Caliper 1.0", main.getTitle().toString());
        assertEquals("Connect", text(main, R.id.startButton));
        assertEquals("0.00", text(main, R.id.largeMeasurementTextView));
        assertEquals(0, ((ProgressBar) main.findViewById(R.id.batteryProgressBar)).getProgress());
        assertTrue(main.findViewById(R.id.serialNumberTextView).isShown());
        // Launching both starts and binds CaliperIntentService.
        assertEquals(CaliperIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        // An interrupted permission request answers with empty arrays.
        main.onRequestPermissionsResult(1, new String[0], new int[0]);

        // No caliper is chosen yet, so Connect opens the device manager.
        main.findViewById(R.id.startButton).performClick();
        // With no chosen device, Connect opens ManageBluetoothDeviceActivity rather than
        // connecting.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageBluetoothDeviceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void connectAsksForBatteryAndSerialNumberAndShowsTheReplies() throws Exception {
        AppHost.pairCaliper(false);
        MainActivity main = AppHost.launch().get();
        // Saving the caliper's address as the chosen device makes Connect connect to it instead of
        // opening the device manager.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("selectedDevicePreferenceSpinnerString", AppHost.CALIPER_ADDRESS).commit();

        // A connect with no device, as after a link drop, leaves the next one free to run.
        AppHost.connectWithNoDevice();
        main.findViewById(R.id.startButton).performClick();
        AppHost.linkUp();
        String sent = caliperReceived(16);
        // Both queries must have reached the caliper, in either order, and the button then reads
        // Start.
        assertTrue(sent, sent.contains("AT+BC?\r\n") && sent.contains("AT+SN?\r\n"));
        assertEquals("Start", text(main, R.id.startButton));

        // Replies are split on CRLF. BC=85% sets the battery bar to 85 and SN=12345 is shown as
        // "SN: 12345".
        caliperSends("BC=85%\r\nSN=12345\r\n");
        assertEquals(85, ((ProgressBar) main.findViewById(R.id.batteryProgressBar)).getProgress());
        assertEquals("SN: 12345", text(main, R.id.serialNumberTextView));
    }

    @Test
    public void readingsShowInTheChosenUnitAndAreSpoken() throws Exception {
        MainActivity main = connected();
        // Each reading replaces the large display and plays a beep.
        caliperSends("12.34\r\n");
        assertEquals("12.34", text(main, R.id.largeMeasurementTextView));
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        // A comma decimal is shown with a point, so 12,5 becomes 12.5.
        caliperSends("12,5\r\n");
        assertEquals("12.5", text(main, R.id.largeMeasurementTextView));

        // With the unit set to in, millimetres are divided by 25.4 and shown to four places: 25.40
        // becomes 1.0000. With speaking on, the value is spoken as 1.0.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("unit_type_list_preference", "in").putBoolean("speak_measurement", true).commit();
        caliperSends("25.40\r\n");
        assertEquals("1.0000", text(main, R.id.largeMeasurementTextView));
        assertEquals("1.0", shadowOf(AppHost.speech()).getLastSpokenText());
    }

    @Test
    public void aReadingWithNoScreenOpenShowsAToast() throws Exception {
        AppHost.pairCaliper(true);
        ActivityController<MainActivity> main = AppHost.launch();
        AppHost.linkUp();
        // Once the main screen is paused, a reading is shown as a toast with mm appended, so 7.5
        // shows as 7.5mm.
        main.pause();
        caliperSends("7.5\r\n");
        assertEquals("7.5mm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectClosesTheLinkTheGridAndShowsConnect() throws Exception {
        MainActivity main = connected();
        // Bluetooth turning off drops the link and the button returns to Connect.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.idle();
        assertFalse(AppHost.service.get().isConnected());
        assertEquals("Connect", text(main, R.id.startButton));
        // An ACL connect from another device does not restore the link.
        headset(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertFalse(AppHost.service.get().isConnected());
        assertEquals("Connect", text(main, R.id.startButton));

        // After AppHost.broadcast the link comes back and the button reads Start, unlike the other
        // device's connect above.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals("Start", text(main, R.id.startButton));
        CaliperGridActivity grid = Robolectric.setupActivity(CaliperGridActivity.class);
        AppHost.idle();
        // Another device's disconnect leaves the link up and the grid open. The AppHost.broadcast
        // disconnect then drops the link and finishes the grid.
        headset(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals("Start", text(main, R.id.startButton));
        assertFalse(grid.isFinishing());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertFalse(AppHost.service.get().isConnected());
        assertEquals("Connect", text(main, R.id.startButton));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void notificationsFollowTheConnection() throws Exception {
        connected();
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The notification text follows the service state: connected at first, then recording once
        // a session starts. Tapping the recording notification opens the grid.
        assertEquals("Connected to Calipers",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        AppHost.service.get().startRecording("LOG1", "");
        Notification recording = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Recording Measurements", shadowOf(recording).getContentText());
        assertEquals(CaliperGridActivity.class.getName(),
                shadowOf(recording.contentIntent).getSavedIntent().getComponent().getClassName());
        // Another device's link leaves the caliper's alone.
        headset(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertTrue(AppHost.service.get().isConnected());
        // One notification is still there after another device disconnects. It is removed only
        // when AppHost.broadcast sends the disconnect.
        assertEquals(1, shadowOf(nm).size());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void exitBacksUpTheDatabase() {
        // No caliper is paired here, because recording starts through the service alone. Tearing
        // down the main screen then writes the database under welcaliper/backup on external
        // storage, which must not be empty.
        ActivityController<MainActivity> main = AppHost.launch();
        AppHost.service.get().startRecording("LOG1", "");
        File backup = new File(Environment.getExternalStorageDirectory(), "welcaliper/backup/welcaliper.db");
        main.pause().stop().destroy();
        assertTrue(backup.length() > 0);
    }

    @Test
    public void anAclBroadcastStartsTheService() {
        // No activity is launched, so the only thing that can start the service is the ACL
        // broadcast.
        AppHost.pairCaliper(false);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals(CaliperIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
