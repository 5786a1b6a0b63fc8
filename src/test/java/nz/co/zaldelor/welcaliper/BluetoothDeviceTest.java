/*
 * Robolectric tests for the Bluetooth device screens and helpers: listing bonded devices,
 * unpairing, searching, pairing with a PIN, choosing a device, a phone without Bluetooth, a device
 * with no name, and device lists sent as intent extras. The tests share one piece of state, the
 * default SharedPreferences entry holding the chosen caliper's address, which saved reads back.
 * Each test sets up its devices through AppHost first and launches the screens after. tearDown
 * calls AppHost.stop after every test so the next one starts fresh.
 */
package nz.co.zaldelor.welcaliper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nz.co.zaldelor.welcaliper.bluetoothdevicemanagement.BluetoothArrayListSerializeable;
import nz.co.zaldelor.welcaliper.bluetoothdevicemanagement.ManageBluetoothDeviceActivity;
import nz.co.zaldelor.welcaliper.caliperservice.AppHost;
import nz.co.zaldelor.welcaliper.utility.BluetoothArrayListHolder;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceTest {

    /**
     * The same default preferences the app uses, so the test can read which device address the
     * screens saved.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Address of the chosen caliper, or the empty default when no device is saved.
     */
    private String saved() {
        return preferences.getString("selectedDevicePreferenceSpinnerString", "");
    }

    @Test
    public void devicesAreListedSearchedPairedUnpairedAndChosen() {
        // Two bonded devices go into a LinkedHashSet so their order, and so the list's rows 0 and
        // 1, stays fixed.
        BluetoothDevice caliper = AppHost.pairCaliper(true);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(other).setName("Other Caliper");
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> paired = new LinkedHashSet<>(List.of(caliper, other));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        MainActivity main = AppHost.launch().get();

        shadowOf(main).clickMenuItem(R.id.action_bluetooth);
        // The manager is built from the intent the menu item started, so it gets the same extras a
        // real launch would.
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<ManageBluetoothDeviceActivity> controller =
                Robolectric.buildActivity(ManageBluetoothDeviceActivity.class, next).setup();
        ManageBluetoothDeviceActivity manager = controller.get();
        ListView list = (ListView) manager.findViewById(R.id.bluetoothDeviceListView);
        assertEquals(2, list.getAdapter().getCount());
        View caliperRow = AppHost.row(list, 0);
        assertEquals("WEL Caliper", ((TextView) caliperRow.findViewById(R.id.bluetoothDeviceDescription)).getText().toString());
        // The caliper's row is green and the other bonded device's row is white.
        assertEquals(Color.GREEN, ((ColorDrawable) caliperRow.findViewById(R.id.bluetoothDeviceDescription).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) AppHost.row(list, 1).findViewById(R.id.bluetoothDeviceDescription).getBackground()).getColor());

        // UnPair sends the user to the system settings and forgets the saved caliper.
        Button unpair = caliperRow.findViewById(R.id.bluetoothDeviceEditButton);
        assertEquals("UnPair", unpair.getText().toString());
        unpair.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(manager).getNextStartedActivity().getAction());
        assertEquals("", saved());

        // Search finds a new caliper.
        Button search = manager.findViewById(R.id.searchForBluetoothDevicesbutton);
        search.performClick();
        // While discovery runs the button is disabled. Only the ACTION_DISCOVERY_FINISHED
        // broadcast below turns it back on with the label Search.
        assertFalse(search.isEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
        shadowOf(found).setName("New Caliper");
        // The same device is reported twice, yet the list grows from 2 rows to 3, so a repeated
        // device is added only once.
        for (int i = 0; i < 2; i++) {
            manager.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        manager.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The checks below run after AppHost.idle so the work the broadcasts started has run.
        AppHost.idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Search", search.getText().toString());
        assertTrue(search.isEnabled());

        // Pair saves the address and answers the PIN request with 1419.
        Button pair = AppHost.row(list, 2).findViewById(R.id.bluetoothDeviceEditButton);
        assertEquals("Pair", pair.getText().toString());
        // Pairing shows a toast and saves the new device's address before any PIN is asked for.
        pair.performClick();
        AppHost.idle();
        assertEquals("Pairing", ShadowToast.getTextOfLatestToast());
        assertEquals("AA:BB:CC:DD:EE:02", saved());
        // Android hands a receiver the activity that registered it; Robolectric hands its base
        // context, so the request is delivered as Android does.
        // Only the device being paired gets the PIN.
        for (BluetoothDevice requester : List.of(other, found)) {
            Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, requester);
            // Every registered receiver whose filter has the pairing-request action is called
            // directly, with the manager as its context.
            for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (wrapper.getIntentFilter().hasAction(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    wrapper.getBroadcastReceiver().onReceive(manager, request);
                }
            }
        }
        // The request from the other bonded device is ignored, so it never gets a PIN, while the
        // device being paired gets 1419.
        assertNull(shadowOf(other).getPin());
        assertArrayEquals("1419".getBytes(), shadowOf(found).getPin());

        // A search cut short by leaving the screen ends with it.
        search.performClick();
        // Pausing mid-search resets the button the same way the discovery-finished broadcast did.
        controller.pause().resume();
        assertEquals("Search", search.getText().toString());
        assertTrue(search.isEnabled());

        // Tapping a row chooses that device and closes the screen.
        list.performItemClick(AppHost.row(list, 1), 1, list.getAdapter().getItemId(1));
        assertEquals("AA:BB:CC:DD:EE:01", saved());
        assertTrue(manager.isFinishing());
    }

    @Test
    public void withoutBluetoothSearchDoesNothing() {
        // With Bluetooth unsupported the click must not start a search, so the button is never
        // disabled.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ManageBluetoothDeviceActivity manager = Robolectric.setupActivity(ManageBluetoothDeviceActivity.class);
        Button search = manager.findViewById(R.id.searchForBluetoothDevicesbutton);
        search.performClick();
        assertTrue(search.isEnabled());
    }

    @Test
    public void aDeviceWithNoNameShowsItsAddress() {
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:03");
        // Builds a recycled row by hand: getView fills the holder tagged on the view, so the test
        // reads the text from that holder.
        DeviceSpinnerAdapter.BluetoothDeviceHolder holder = new DeviceSpinnerAdapter.BluetoothDeviceHolder();
        holder.text1 = new TextView(RuntimeEnvironment.getApplication());
        View row = new View(RuntimeEnvironment.getApplication());
        row.setTag(holder);
        new CustomDeviceAdapter(RuntimeEnvironment.getApplication(), 0, new ArrayList<>(List.of(nameless))).getView(0, row, null);
        // With no name, the row shows a leading space and the first three characters of the
        // address, giving " AA:".
        assertEquals(" AA:", holder.text1.getText().toString());
    }

    @Test
    public void deviceListsSurviveParcelling() {
        BluetoothDevice caliper = AppHost.pairCaliper(false);
        ArrayList<BluetoothDevice> devices = new ArrayList<>(List.of(caliper));
        // Both list wrappers go through the same parcel round trip and must give back a list equal
        // to the one put in.
        BluetoothArrayListHolder holder = (BluetoothArrayListHolder) parcelled(new BluetoothArrayListHolder(devices));
        assertEquals(devices, holder.getBluetoothDevices());
        BluetoothArrayListSerializeable wrapper = (BluetoothArrayListSerializeable) parcelled(new BluetoothArrayListSerializeable(devices));
        assertEquals(devices, wrapper.getBluetoothDevices());
    }

    /**
     * Puts the object in an Intent, writes the Intent to a Parcel, rewinds it and reads a new
     * Intent back, the path extras take between components. The result is what came out of the
     * parcel, not the object passed in.
     */
    private Serializable parcelled(Serializable extra) {
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("devices", extra).writeToParcel(parcel, 0);
        // Reading starts from where the position is set, so without the rewind to 0 nothing would
        // be read back.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("devices");
    }
}
