/*
 * Runs a ReadSerialConnector on its own socket from a caliper that is paired but not saved. It
 * feeds byte chunks that split one line across reads and put several lines in one read, and checks
 * the measurements carried by the databaseRefreshIntent broadcasts.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReadSerialConnectorTest {

    private List<String> readings() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "databaseRefreshIntent".equals(i.getAction()))
                .map(i -> i.getStringExtra("measurement")).collect(Collectors.toList());
    }

    @Test
    public void linesSplitAcrossReadsAreJoinedAndSeveralInOneReadAreSeparated() throws Exception {
        // Stored in AppHost.service so that AppHost.stop destroys it at the end.
        AppHost.service = Robolectric.buildService(CaliperIntentService.class).create();
        OutputManager outputManager = AppHost.service.get().outputManager;
        BluetoothSocket socket = AppHost.pairCaliper(false)
                .createInsecureRfcommSocketToServiceRecord(UUID.randomUUID());
        OutputStream caliper = shadowOf(socket).getInputStreamFeeder();
        ReadSerialConnector reader = new ReadSerialConnector(socket, outputManager);
        reader.start();
        // "12." + "34\r" + "\n" must join into 12.34, "\n1.5\r\n" finishes that line and holds all
        // of 1.5, and "2" + ".25\r\n" must join into 2.25.
        for (String chunk : new String[]{"12.", "34\r", "\n1.5\r\n2", ".25\r\n"}) {
            caliper.write(chunk.getBytes());
            // Each chunk is consumed before the next is written, so the chunks reach the reader as
            // separate reads.
            AppHost.waitFor(() -> {
                try {
                    return socket.getInputStream().available() == 0;
                } catch (Exception e) {
                    return false;
                }
            });
        }
        AppHost.waitFor(() -> readings().size() >= 3);
        // The reader is stopped before the service is destroyed, after all three readings have
        // arrived.
        reader.kill();
        AppHost.stop();
        assertEquals(List.of("12.34", "1.5", "2.25"), readings());
    }
}
