/*
 * Holds the shared static state that the tests drive: launch sets service, pairCaliper sets
 * caliper, and the other methods read them. pairCaliper must run before launch if the app is to
 * find the caliper, and launch must run before linkUp, caliperSends, caliperReceived or speech.
 * stop clears service between launches. waitFor polls a condition while running main-looper work,
 * and the other helpers use it to wait for the app's threads.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import nz.co.zaldelor.welcaliper.MainActivity;

/**
 * Plays the Android system for the tests and the start class: it creates the app's service when
 * the app starts it, hands its binder to whoever binds, grants what the user allows and launches
 * MainActivity as the launcher does. Robolectric's Bluetooth shadows play the caliper.
 */
public class AppHost {

    /**
     * Used both as the shadow device's address and as the saved chosen-device preference.
     */
    public static final String CALIPER_ADDRESS = "00:11:22:33:44:55";
    /**
     * Set by launch, or directly by a test, and reset to null by stop.
     */
    public static ServiceController<CaliperIntentService> service;
    /**
     * Sent as EXTRA_DEVICE in every broadcast. It is null if pairCaliper never ran.
     */
    public static BluetoothDevice caliper;

    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The user has answered the permission requests with Allow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(CaliperIntentService.class).create();
        Intent bind = new Intent(app, CaliperIntentService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CaliperIntentService.class), service.get().onBind(bind));
        // The launcher intent for the package gives MainActivity the start it gets from the home
        // screen. setup runs create, start, resume and makes the activity visible.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        return main;
    }

    /** Bluetooth on, with the caliper paired and, if asked, saved as the chosen device. */
    public static BluetoothDevice pairCaliper(boolean saved) {
        caliper = ShadowBluetoothDevice.newInstance(CALIPER_ADDRESS);
        shadowOf(caliper).setName("WEL Caliper");
        shadowOf(caliper).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(caliper));
        // ReadSerialConnectorTest passes false because it only needs the paired device, not the
        // saved preference.
        if (saved) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("selectedDevicePreferenceSpinnerString", CALIPER_ADDRESS).commit();
        }
        return caliper;
    }

    /** Waits for the service's link to the caliper, then the system reports the ACL link. */
    public static void linkUp() {
        // An output stream on the serial connector marks the connection as made.
        waitFor(() -> service.get().serialConnector.outputStream != null);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    /** The service is asked to connect with no device, and the attempt ends. */
    public static void connectWithNoDevice() {
        service.get().serialConnector.connect(null);
        // Returns once the connector no longer reports that it is connecting.
        waitFor(() -> !service.get().serialConnector.connecting);
    }

    public static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, caliper));
        // Delivers the broadcast to registered receivers and runs whatever they post.
        idle();
    }

    /** The caliper sends these bytes; returns once the app has read them all. */
    public static void caliperSends(String text) throws IOException {
        // The reader is taken before writing so the wait below checks the same socket the app
        // reads.
        ReadSerialConnector reader = service.get().serialConnector.readSerialConnector;
        // The feeder writes into the socket's input stream, so the bytes appear to the app as
        // coming from the caliper.
        shadowOf(service.get().serialConnector.socket).getInputStreamFeeder()
                .write(text.getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> {
            try {
                // Zero bytes available means the reader thread has taken everything written.
                return reader.bluetoothSocket.getInputStream().available() == 0;
            } catch (IOException e) {
                return false;
            }
        });
        // The reader has taken the bytes; give it time to hand each line on.
        sleep(150);
        // Runs the main-thread work posted for each line, such as broadcasts and view updates.
        idle();
    }

    /** Waits until the app has written this many bytes to the caliper and returns them. */
    public static String caliperReceived(int length) {
        // The sink receives whatever the app writes to the socket.
        InputStream sink = shadowOf(service.get().serialConnector.socket).getOutputStreamSink();
        StringBuilder received = new StringBuilder();
        waitFor(() -> {
            try {
                // Each poll reads only what is already available and adds it to received. The
                // result can be longer than length if more bytes arrived.
                byte[] bytes = new byte[sink.available()];
                received.append(new String(bytes, 0, sink.read(bytes, 0, bytes.length), StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return received.length() >= length;
        });
        return received.toString();
    }

    /** The speech engine of the service's OutputManager. */
    public static TextToSpeech speech() {
        return service.get().outputManager.tts;
    }

    /** The row a list shows at this position, once the list has it. */
    public static View row(ListView list, int position) {
        // Waits until the list holds more than position rows. getView with no recycled view always
        // builds a fresh row.
        waitFor(() -> list.getAdapter().getCount() > position);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep and a looper run, which is about 5 seconds plus the
     * idle time. The final check lets a condition that became true on the last pass still succeed,
     * and a failure throws AssertionError so it fails the test like an assertion.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, which is how broadcasts, posted UI updates and
        // binder callbacks reach the app in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the service as the system does, which ends its reader thread and timer. */
    public static void stop() {
        // The null check lets tearDown run when a test never launched. Clearing the field stops a
        // second destroy of the same service.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so that callers, including lambdas, need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }
}
