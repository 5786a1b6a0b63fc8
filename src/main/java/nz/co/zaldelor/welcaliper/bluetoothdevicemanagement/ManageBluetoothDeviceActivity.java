/*
 * Lets the user pick the Bluetooth device the app uses: it lists paired devices, runs discovery to
 * add nearby ones, and saves the chosen address in default shared preferences, which the list
 * adapter also reads to highlight the current choice. Three broadcast receivers drive updates:
 * bond-state changes rebuild the list from paired devices, found devices are appended unless their
 * address is already listed, and discovery-finished restores the search button. Each receiver has
 * a flag recording whether it is registered, so onPause unregisters only what is registered. Pair
 * and unpair clicks in the adapter call back into startRefreshThread, saveDevice, setPair and
 * relist.
 */
package nz.co.zaldelor.welcaliper.bluetoothdevicemanagement;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.caliperservice.CaliperIntentService;
import nz.co.zaldelor.welcaliper.utility.BluetoothManager;
import nz.co.zaldelor.welcaliper.utility.PreferenceNameHolder;

public class ManageBluetoothDeviceActivity extends AppCompatActivity {

    ListView bluetoothDeviceListView;
    TextView currentDeviceTextView;

    /**
     * The adapter is built on this same list object, so it is cleared and refilled in place and
     * never replaced.
     */
    ArrayList<BluetoothDevice> displayedBluetoothDevices;

    BluetoothDeviceArrayAdapter displayedBluetoothDevicesAdapter;

    Button searchForBluetoothDevicesButton;
    BluetoothManager bluetoothManager;
    /**
     * Each flag is set right after registerReceiver and cleared after unregisterReceiver, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    boolean mReceiverRegistered;
    boolean discoveryReceiverRegistered;
    boolean pairReceiverRegistered;
    BroadcastReceiver mReceiver;
    BroadcastReceiver discoveryReceiver;
    BroadcastReceiver pairReceiver;
    /**
     * One timer thread runs every refresh task; once onDestroy cancels it, scheduling another task
     * throws IllegalStateException.
     */
    Timer refreshTimer = new Timer();
    /**
     * Holds only the latest task; startRefreshThread cancels the previous one before replacing it.
     */
    TimerTask refreshTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_bluetooth_device);
        discoveryReceiverRegistered = false;
        pairReceiverRegistered = false;

        bluetoothManager = new BluetoothManager(this);
        bluetoothDeviceListView = (ListView) findViewById(R.id.bluetoothDeviceListView);
        bluetoothDeviceListView.isEnabled();
        currentDeviceTextView = (TextView) findViewById(R.id.operatorNameTextView);

        // Without Bluetooth the list and adapter stay null; only the search button and the
        // bond-state receiver are set up.
        if(bluetoothManager.doesBluetoothExist()) {
            displayedBluetoothDevices = getBluetoothDevices();

            displayedBluetoothDevicesAdapter =
                    new BluetoothDeviceArrayAdapter(this, R.layout.bluetooth_device_listview_item,
                            displayedBluetoothDevices);

            bluetoothDeviceListView.setAdapter(displayedBluetoothDevicesAdapter);
        }

        // SEARCH FOR BLUETOOTH DEVICES EVENT
        searchForBluetoothDevicesButton = (Button) findViewById(R.id.searchForBluetoothDevicesbutton);
        searchForBluetoothDevicesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // searching() clears the list and refills it from paired devices before discovery
                // starts. Without Bluetooth there is nothing to search.
                if (bluetoothManager.doesBluetoothExist()) {
                    findDevicesAround(bluetoothManager.getBluetoothAdapter());
                }
            }
        });


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String deviceAddress =  preferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress,"");
        boolean deviceHasBeenFound = false;

        if(bluetoothManager.doesBluetoothExist()) {
            // Shows the saved device's name only if it is among the paired devices. Otherwise the
            // label is cleared when the list is empty and keeps its layout text when it is not.
            for (BluetoothDevice bluetoothDevice : displayedBluetoothDevices) {
                if (bluetoothDevice.getAddress().equals(deviceAddress)) {
                    currentDeviceTextView.setText(bluetoothDevice.getName());
                    deviceHasBeenFound = true;
                    break;
                }
            }
            if (!deviceHasBeenFound) {
                clearCurrentDeviceIfListEmpty();
            }
        }

        bluetoothDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ArrayAdapter's row id equals the row position, so the id indexes the clicked
                // device in the list.
                BluetoothDevice bluetoothDevice = displayedBluetoothDevices.get((int) id);
                saveDevice(bluetoothDevice);
                currentDeviceTextView.setText(bluetoothDevice.getName());
                // Closes the screen once a device is chosen; saveDevice has already committed the
                // choice.
                finish();
            }
        });
        // Any bond change, for any device, rebuilds the list from the paired set, so discovered
        // devices that are not paired drop out as well.
        pairReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resetBluetoothDevicesList();
            }
        };
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    searchingFinished();
                    // Unregisters itself after the finished broadcast, so the next search
                    // registers it afresh.
                    if (discoveryReceiverRegistered) {
                        unregisterReceiver(discoveryReceiver);
                        discoveryReceiverRegistered = false;
                    }
                }
            }
        };
        // Create a BroadcastReceiver for ACTION_FOUND
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Add the device to the adapter unless it is already listed
                    boolean deviceInList = false;
                    // Matches by address; for example, a paired device that discovery finds again
                    // is not listed twice.
                    for (BluetoothDevice adapterDevice :displayedBluetoothDevices) {
                        if (adapterDevice.getAddress().equals(device.getAddress())) {
                            deviceInList = true;
                            break;
                        }
                    }
                    if (!deviceInList) {
                        // ArrayAdapter's add appends to the same list that
                        // displayedBluetoothDevices refers to, because the adapter was built on
                        // that list.
                        displayedBluetoothDevicesAdapter.add(device);
                        displayedBluetoothDevicesAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // Registered here and again in onResume after each onPause, so bond changes are heard only
        // while the screen is in the foreground.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(pairReceiver, filter);
        pairReceiverRegistered = true;
    } // OnCreate

    private void clearCurrentDeviceIfListEmpty() {
        // Leaves the label alone while any device is listed.
        if (displayedBluetoothDevices.size() <= 0) {
            currentDeviceTextView.setText("");
        }
    }

    private void resetBluetoothDevicesList(){
        // Refills in place so the adapter, which holds this same list, sees the new contents.
        displayedBluetoothDevices.clear();
        displayedBluetoothDevices.addAll(getBluetoothDevices());
        // runOnUiThread runs the notify at once on the UI thread and posts it from any other
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayedBluetoothDevicesAdapter.notifyDataSetChanged();
            }
        });
        clearCurrentDeviceIfListEmpty();
    }

    private void findDevicesAround(BluetoothAdapter bluetoothAdapter) {
        searching();
        bluetoothAdapter.startDiscovery();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Register the BroadcastReceivers; they are unregistered in onPause
        registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
        registerReceiver(discoveryReceiver, discoveryFinishedFilter);
        discoveryReceiverRegistered = true;
    }

    /**
     * Saves the device's address as the selection, or an empty string for null, which the adapter
     * and onCreate then compare with device addresses; the label shows the matching name. commit
     * writes synchronously, so the choice is stored before the caller finishes or relists.
     */
    public void saveDevice(BluetoothDevice bluetoothDevice) {
        System.out.println("Saved Save");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        if (bluetoothDevice == null) {
            editor.putString(PreferenceNameHolder.selectedDevicePreferenceAddress, "");
            currentDeviceTextView.setText("");
        }
        else {
            editor.putString(PreferenceNameHolder.selectedDevicePreferenceAddress, bluetoothDevice.getAddress());
            currentDeviceTextView.setText(bluetoothDevice.getName());
        }
        editor.commit();
    }

    private void searching(){
        // Stays disabled so no second search starts; searchingFinished enables it again from the
        // discovery-finished receiver or from onPause.
        searchForBluetoothDevicesButton.setEnabled(false);
        searchForBluetoothDevicesButton.setText("Searching for WEL Devices");
        resetBluetoothDevicesList();
    }

    private void searchingFinished () {
        searchForBluetoothDevicesButton.setText(R.string.bluetooth_device_manager_scan_button);
        searchForBluetoothDevicesButton.setEnabled(true);
    }

    /**
     * Copies the paired set into a new list in the set's iteration order; a null set gives an
     * empty list.
     */
    private ArrayList<BluetoothDevice> getBluetoothDevices(){
        Set<BluetoothDevice> pairedDevices = bluetoothManager.getPairedDevices();
        ArrayList<BluetoothDevice> devices = new ArrayList<>();

        if (pairedDevices != null) {
            for (BluetoothDevice bluetoothDevice : pairedDevices  ) {
                devices.add(bluetoothDevice);
            }
        }
        return devices;
    }

    /**
     * Polls every half second, from half a second after the call, for up to a minute, and rebuilds
     * the list once the paired count differs from the count when the task was created. For
     * example, with two devices paired at the click, a later tick that sees three triggers one
     * rebuild and ends polling. getPairedDevices must return a set here, since size is called on
     * it without a null check.
     */
    public void startRefreshThread() {
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();

        }
        refreshTimerTask = new TimerTask() {
            long maxTime;
            long startTime;
            int oldSize;
            {
                startTime = System.currentTimeMillis();
                // 60 * 1000 ms puts the deadline one minute after creation; past it the task
                // cancels itself even if the count never changed.
                maxTime = startTime + (60 * 1000);
                oldSize = bluetoothManager.getPairedDevices().size();
            }
            @Override
            public void run() {
                if (oldSize != bluetoothManager.getPairedDevices().size()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetBluetoothDevicesList();
                        }
                    });
                    // Stops this task's later runs; the rebuild already posted to the UI thread
                    // still runs.
                    cancel();
                }
                if (maxTime < System.currentTimeMillis()) {
                    cancel();
                }
            }
        };
        refreshTimer.schedule(refreshTimerTask, 500,500);
    }

    @Override
    protected void onPause() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String address = preferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress,"");
        Log.d("Device Setup", "Saved Destroy " + address );
        bluetoothManager.onPause();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        address = preferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress,"");
        Log.d("Device Setup", "Saved Destroy 2 " + address );
        // The found and finished receivers are registered only by findDevicesAround, so their
        // flags stay false if no search was started.
        if(mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        // The finished broadcast is no longer heard, so the search ends here for the button.
        if (discoveryReceiverRegistered) {
            unregisterReceiver(discoveryReceiver);
            discoveryReceiverRegistered = false;
            searchingFinished();
        }
        // Registered again in onResume.
        if (pairReceiverRegistered) {
            unregisterReceiver(pairReceiver);
            pairReceiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!pairReceiverRegistered) {
            registerReceiver(pairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            pairReceiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the shared timer thread, and with it any pending refresh task.
        refreshTimer.cancel();
        super.onDestroy();
    }

    public boolean onDestory() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String address = preferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress,"");
        Log.d("Device Setup", "Saved Destroy " + address );
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
        }
        return false;
    }

    public void setPair () {
        // Delegates to the static CaliperIntentService.setPairing; the adapter calls this just
        // before sending a pairing request.
        CaliperIntentService.setPairing();
    }

    /**
     * The adapter calls this after each pair or unpair. Its body is empty, so list refreshes come
     * from the bond-state receiver and the refresh task.
     */
    public void relist () { }

    private final BroadcastReceiver mPairingRequestRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                device.setPin("1419".getBytes());
                Log.d("Bluetooth", "Unexpected pairing type:" + type);
            }
        }
    };
}
