/*
 * Main screen of a Bluetooth caliper app. It starts and binds to CaliperIntentService, and the
 * bound service object `local` becomes the shared source of connection state, battery, serial
 * number and GPS validity. Broadcast receivers registered here carry Bluetooth link changes,
 * adapter state, measurements and GPS updates from the service and system into the views. One
 * button either connects the saved paired device or opens a session dialog, whose OK starts
 * recording in the service and moves to the grid screen. Permissions are requested in sequence
 * after binding, and on destroy the app's SQLite file is copied to external storage.
 */
package nz.co.zaldelor.welcaliper;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import nz.co.zaldelor.managesession.ManageSessionActivity;
import nz.co.zaldelor.welcaliper.bluetoothdevicemanagement.ManageBluetoothDeviceActivity;
import nz.co.zaldelor.welcaliper.caliperservice.CaliperIntentService;
import nz.co.zaldelor.welcaliper.grid.CaliperGridActivity;
import nz.co.zaldelor.welcaliper.operatormanagement.ManageOperator;
import nz.co.zaldelor.welcaliper.utility.BluetoothManager;
import nz.co.zaldelor.welcaliper.utility.DatabaseManager;
import nz.co.zaldelor.welcaliper.utility.ExtraName;
import nz.co.zaldelor.welcaliper.utility.PreferenceNameHolder;
import nz.co.zaldelor.welcaliper.utility.RefreshTask;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseHelper;
import nz.co.zaldelor.welcaliper.utility.SerialStatusTask;

/**
 * The activity registers several receivers in onCreate and onResume and unregisters them in
 * onPause and onDestroy, so every registration needs a matching unregister on one of those paths.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Its label doubles as its state: the click handler compares the text against "Connect" to
     * decide between connecting and starting a session.
     */
    private Button startButton;
    /**
     * Written as false into the saved state; onCreate only checks whether any saved state exists,
     * and prompts to enable Bluetooth only on a fresh launch.
     */
    private static final String activityJustCreatedExtra = "activityJustCreated";

    private BluetoothManager bluetoothManager;

    private SharedPreferences sharedPreferences;

    private DatabaseManager databaseManager;

    private AlertDialog dialog;

    /**
     * Request codes that route onRequestPermissionsResult to the location or storage branch; they
     * only need to differ from each other.
     */
    final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
    final int MY_PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE = 2;
    private BroadcastReceiver bluetoothReceiver;

    //Service things
    private CaliperIntentService local = null;
    /**
     * Flags that track receiver registration, so a receiver is never unregistered without having
     * been registered; Android throws IllegalArgumentException when that happens.
     */
    boolean bluetoothConnectionReceiverRegistered = false;
    private Boolean registerSerialNumberReceiver = false;
    private Boolean registerMeasurementRecevier = false;
    /**
     * Receives the service binder after bindService. All later calls through `local` rely on this
     * having run, and onServiceDisconnected sets `local` back to null, which is why several
     * callers guard against null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because the service is bound in-process and returns its own
            // binder subclass.
            CaliperIntentService.CaliperServiceBinder binder = (CaliperIntentService.CaliperServiceBinder) service;
            local = binder.getService();
            // Permissions are asked here rather than in onCreate because the location branch calls
            // local.enableGPSUpdates and needs the service object.
            local.activityOpen();
            AskForPermission();
            if (local.isConnected()) {
                setStartButton();
            } else {
                setConnectButton();
                // A saved device address triggers an automatic connection attempt; with false, a
                // saved address that no longer matches a paired device sends the user to device
                // management.
                if (!sharedPreferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress, "").equals("")) {
                    connectDefaultDevice(false);
                }
            }
            String batteryStatus = local.getBattery();
            if (!batteryStatus.equals("")) {
                // Drops the last character of the battery string and parses the rest, so a value
                // such as "85%" would set the bar to 85.
                int val = Integer.parseInt(batteryStatus.substring(0, batteryStatus.length() - 1));
                batteryProgressBar.setProgress(val);
            }
            String serialNo = local.getSerialNumber();
            if (!serialNo.equals("")) {
                serialNumberTextView.setText("SN: " + serialNo);
            }
            // The button state is set again after the auto-connect attempt, so it reflects the
            // service's answer at the end of this callback.
            if (local.isConnected()) {
                setStartButton();
            } else {
                setConnectButton();
            }
            checkGPSVisualScreen();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            local = null;
        }
    };
    private BroadcastReceiver serialNumberReceiver;

    private TextView largeMeasurementTextView;

    private BroadcastReceiver measurementBroadcastReceiver;

    private ProgressBar batteryProgressBar;
    private TextView serialNumberTextView;

    private ImageView activityImageView;
    /**
     * Time of the latest measurement broadcast in milliseconds; -1 means none has arrived yet, and
     * the activity indicator treats that as inactive.
     */
    private long lastMeasurementTime = -1;
    /**
     * Background timer that dims the activity indicator once measurements stop; it is cancelled in
     * onDestroy.
     */
    private Timer checkStillConnected;

    private BroadcastReceiver connectedMReceiver;
    private LinearLayout mainScreenLinearLayout;

    private BroadcastReceiver NOGPSReceiver;
    private BroadcastReceiver GPSReceiver;
    private ImageView imageViewGPS;

    /**
     * Held so checkGPS can see whether its prompt is already showing and avoid stacking a second
     * copy on each resume.
     */
    private AlertDialog enableGPSDialog;

    /**
     * Shared by the adapter-state and link-disconnect receivers. Cancelling the session dialog
     * stops a session from being started against a caliper that is gone, and the serial receiver
     * is removed only if the connect branch registered it.
     */
    private void deviceDisconnected() {
        if (dialog != null) {
            dialog.cancel();
        }
        setConnectButton();
        if (registerSerialNumberReceiver) {
            unregisterReceiver(serialNumberReceiver);
            registerSerialNumberReceiver = false;
        }
    }

    private void setStartButton(){
        startButton.setText("Start");
        startButton.setBackgroundResource(R.drawable.startbuttonstartrectangle);
    }

    /**
     * With displaySettings true, no screen is opened; with false and Bluetooth on, the user is
     * sent to device management whenever no usable saved device exists. The service object must be
     * bound before this runs, because a match calls local.connectCaliper.
     */
    private void connectDefaultDevice(boolean displaySettings) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String selectedDevice = sharedPreferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress,"");
        Set<BluetoothDevice> set = bluetoothManager.getPairedDevices();
        System.out.println("Devices -- "+set.size());
        System.out.println("Devices -- "+selectedDevice);
        System.out.println("Devices -- "+set);
        if(!selectedDevice.equals("")) {
            boolean matchFound = false;
            // Linear search of the paired set by MAC address; the first match wins, and the loop
            // ends there.
            for (BluetoothDevice ourDevice : set) {
                if(ourDevice.getAddress().equals(selectedDevice)){
                    local.connectCaliper(ourDevice);
                    matchFound = true;
                    System.out.println("Found Device");
                    break;
                }
            }
            // A saved address that is no longer paired is cleared, so the next call takes the
            // empty-address branch instead of searching again.
            if(!matchFound){
                SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
                pref.putString(PreferenceNameHolder.selectedDevicePreferenceAddress, "");
                pref.commit();
                if (!displaySettings && bluetoothManager.isEnabled()) {
                    Intent intent = new Intent(this, ManageBluetoothDeviceActivity.class);
                    startActivity(intent);
                }
            }
        } else {
            if (!displaySettings && bluetoothManager.isEnabled()) {
                Intent intent = new Intent(this, ManageBluetoothDeviceActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * startService returns the component name when the service is running or was started; the bind
     * then uses flag 0, which does not create the service by itself, so it depends on the
     * startService call before it. This runs from both onCreate and onResume, so
     * onServiceConnected can fire more than once.
     */
    private void doBind() {
        ComponentName cName = startService(new Intent(this, CaliperIntentService.class));
        if (cName != null) {
            Intent i = new Intent(this, CaliperIntentService.class);
            bindService(i, mConnection, 0);
        } else {
            // This branch reads `local` directly and assumes an earlier bind has already set it.
            if (local.isConnected()) {
                setStartButton();
            } else {
                setConnectButton();
            }
        }
    }

    /**
     * Asks for one permission at a time: storage first, then location once storage is granted.
     * Each request returns early so only one system dialog is pending, and the chain moves on the
     * next time this runs, from onStart, a rebind or a result that can still show a rationale.
     */
    void AskForPermission(){
        if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE);
            return;
        }
        // Location permission is requested regardless of the GPS setting
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GPS_measurement_checkBox", false) | true) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
                return;
            } else {
                // Location is already granted, so GPS updates can begin in the service right away.
                local.enableGPSUpdates();
            }
        }
    }
    /**
     * Opens this app's system details page; the package URI names the app to show.
     */
    void showApplicationSettings(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
    /**
     * Shown when a denial can no longer bring up the system prompt, so the only way to grant the
     * permission is by hand in settings.
     */
    void showPermissionsDialog(){
        new AlertDialog.Builder(this)
                .setTitle("Permissions Permanently Denied")
                .setMessage("These permissions are required to proceed further. Please allow from the app settings")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showApplicationSettings();
                    }
                })
                .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays; the permissions are asked for again on
        // the next bind.
        if (grantResults.length == 0) {
            return;
        }
        // For each code, a grant moves on, a denial that still allows a rationale asks again, and
        // a denial without one (typically "don't ask again") shows the settings dialog.
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    local.enableGPSUpdates();

                } else if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    showPermissionsDialog();
                } else{
                    AskForPermission();
                }
                break;
            case MY_PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                } else if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    showPermissionsDialog();
                } else{
                    AskForPermission();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("ONCREATE");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Get Version - App Info
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            this.setTitle(this.getTitle() + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // The app's own BluetoothManager wrapper, used for the adapter, enabled state and paired
        // devices; it is unrelated to the system class of the same name.
        bluetoothManager = new BluetoothManager(this);

        // With false, defaults from pref_general are written only on first run and never overwrite
        // what the user has saved.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // checkGPS runs before getUI, and it touches no views, so the order is safe; other GPS
        // helpers need imageViewGPS, which is set later in onCreate.
        checkGPS();
        getUI();

        // Only link-level connect and disconnect events of any remote device are delivered to the
        // receiver below.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        connectedMReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Links to other devices, such as a headset, leave the caliper's state alone.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || !device.getAddress().equals(sharedPreferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress, ""))) {
                    return;
                }

                // Only ACL_CONNECTED and ACL_DISCONNECTED are in the filter, so these are the
                // branches that act.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    System.out.println("Connected");
                    // Guarded so that repeated connect events register serialNumberReceiver only
                    // once; the flag is reset when deviceDisconnected unregisters it.
                    if (!registerSerialNumberReceiver) {
                        IntentFilter filter = new IntentFilter(new SerialStatusTask().SERIAL_STATUS_INTENT);
                        registerReceiver(serialNumberReceiver, filter);
                        registerSerialNumberReceiver = true;
                    }
                    setStartButton();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    System.out.println("Disconnected");
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    deviceDisconnected();
                    // During a pairing flow the service reports a pair state, and a disconnect
                    // then triggers a quiet reconnect with displaySettings true, so no device
                    // screen opens. The state is cleared afterwards either way.
                    if(CaliperIntentService.getPairState()){
                        connectDefaultDevice(true);
                    }
                    CaliperIntentService.pairFinished();

                }
            }
        };
        registerReceiver(connectedMReceiver, filter);
        doBind();
        databaseManager = new DatabaseManager(this);
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //~ Bluetooth Receiver
                int devices = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                System.out.println("Bluetooth Recevier");
                switch (devices) {
                    case BluetoothAdapter.STATE_ON:
                        System.out.println("Bluetooth Enabled Recevier");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        break;
                    // Any state not listed, such as STATE_OFF, STATE_TURNING_OFF or
                    // STATE_TURNING_ON, is treated as a lost caliper and resets the UI to Connect.
                    default:
                        deviceDisconnected();
                        break;
                }
            }
        };
        // The button starts as Connect; onServiceConnected switches it to Start if the service
        // reports a live connection.
        listenToBluetooth();
        setConnectButton();
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                System.out.println("Start Button Pressed");
                if (button.getText().equals("Connect")) {
                    System.out.println("Connect Device");
                    if (bluetoothManager.getBluetoothAdapter() != null) {
                        if (!bluetoothManager.isEnabled()) {
                            System.out.println("!Enable");
                            // Only asks the system to turn Bluetooth on; the connection is tried
                            // on a later press once the adapter is enabled.
                            bluetoothManager.enableBluetooth();
                        } else if (bluetoothManager.isEnabled()) {
                            System.out.println("Enable");
                            connectDefaultDevice(false);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "No Bluetooth Adapter", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // When GPS tagging is enabled, a session needs the GPS provider on; without a
                    // fix the user may still go ahead after a confirmation.
                    if(sharedPreferences.getBoolean("GPS_measurement_checkBox", false) ){
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        boolean gps;
                        gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if(gps){
                            if(local.getLastGPSUpdateValid() == false) {
                                AlertDialog.Builder GPSaccuracyAlert= new AlertDialog.Builder(MainActivity.this);
                                GPSaccuracyAlert.setTitle("A GPS lock has not been acquired");
                                GPSaccuracyAlert.setMessage("Do you want to begin recording measurements without a GPS lock?");

                                GPSaccuracyAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showCreateSessionPanel();
                                    }
                                });

                                GPSaccuracyAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                GPSaccuracyAlert.show();
                            } else {
                                showCreateSessionPanel();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Please enable GPS on your phone", Toast.LENGTH_LONG).show();
                            checkGPS();
                        }
                    } else {
                        showCreateSessionPanel();
                    }
                }
            }

            // Builds the session dialog. Its scan button starts a ZXing scan, and the result
            // arrives in onActivityResult, which writes into the log ID field through the `dialog`
            // field. The dialog is stored there for that reason and so onResume can refresh the
            // operator name after ManageOperator returns.
            private void showCreateSessionPanel() {
                View mView = getLayoutInflater().inflate(R.layout.popupcreatesession, null);

                TextView popupOperatorTextView = (TextView) mView.findViewById(R.id.popupOperatorTextView);
                updateOperatorPopupName(popupOperatorTextView);

                Button scanButton = (Button) mView.findViewById(R.id.popupScanButton);
                scanButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                        integrator.initiateScan();
                    }
                });

                Button editOperatorsButton = (Button) mView.findViewById(R.id.editOperatorsButton);
                editOperatorsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, ManageOperator.class));
                    }
                });

                AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
                // Refreshes battery and serial number from the service before the dialog opens; an
                // empty string from the service leaves the views unchanged.
                String batteryStatus = local.getBattery();

                if (!batteryStatus.equals("")) {
                    String bs = batteryStatus.substring(0, batteryStatus.length() - 1);
                    int val = Integer.parseInt(bs);
                    batteryProgressBar.setProgress(val);
                }
                String serialNo = local.getSerialNumber();
                if (!serialNo.equals("")) {
                    serialNumberTextView.setText("SN: " + serialNo);
                }

                dialog = mBuilder.setView(mView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The fields are read through MainActivity.this.dialog because the
                                // callback's own `dialog` parameter hides the field.
                                EditText logIDEditText = (EditText) MainActivity.this.dialog.findViewById(R.id.popupLogIDEditText);
                                EditText commentEditText = (EditText) MainActivity.this.dialog.findViewById(R.id.popupCommentEditText);

                                String batteryStatus = local.getBattery();
                                if (!batteryStatus.equals("")) {
                                    int val = Integer.parseInt(batteryStatus.substring(0, batteryStatus.length() - 1));
                                    batteryProgressBar.setProgress(val);
                                }
                                String serialNo = local.getSerialNumber();
                                if (!serialNo.equals("")) {
                                    serialNumberTextView.setText("SN: " + serialNo);
                                }

                                final String textLogID = logIDEditText.getText().toString();
                                final String comment = commentEditText.getText().toString();
                                // Recording starts in the service before the grid opens, so the
                                // grid screen finds a session already running.
                                local.startRecording(textLogID, comment);
                                Intent myIntent = new Intent(MainActivity.this, CaliperGridActivity.class);
                                startActivity(myIntent);

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel and back both restore sensor-driven rotation, undoing the
                                // lock set just before the dialog is shown.
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                        })
                        .create();
                // Fixes the orientation while the dialog is open, so turning the device does not
                // change the screen's orientation under it.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                dialog.show();
            }
        });
        largeMeasurementTextView = (TextView) findViewById(R.id.largeMeasurementTextView);
        // Resets the large display to a zero reading in the chosen unit's format, so no stale
        // value shows at startup.
        resizeTextOnUnit();

        measurementBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each measurement shows the service's text as it is, lights the activity
                // indicator and stamps the time that the timer task checks.
                String measurement = intent.getStringExtra(ExtraName.measurementExtra);
                largeMeasurementTextView.setText(measurement);
                activityImageView.setImageResource(R.drawable.circle);
                lastMeasurementTime = System.currentTimeMillis();
            }
        };
        // Registered here and again in onResume, and removed in onPause, so live readings reach
        // the screen only while it is in the foreground.
        IntentFilter filter2 = new IntentFilter(RefreshTask.REFRESH_DATA_INTENT);
        registerReceiver(measurementBroadcastReceiver, filter2);


        registerMeasurementRecevier = true;

        batteryProgressBar = (ProgressBar) findViewById(R.id.batteryProgressBar);
        serialNumberTextView = (TextView) findViewById(R.id.serialNumberTextView);

        activityImageView = (ImageView) findViewById(R.id.activityImageView);

        checkStillConnected = new Timer();
        TimerTask checkStillConnectedTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread every 300 ms. No measurement yet, or more than 300 ms
                // since the last one, dims the indicator: a last reading at t=1000 checked at
                // t=1350 gives 350 > 300, so it goes inactive. Only a new measurement lights it
                // again.
                boolean connectionStopped = lastMeasurementTime == -1;
                long currentTime = System.currentTimeMillis();
                connectionStopped |= currentTime - lastMeasurementTime > 300;

                if (connectionStopped) {
                    // View changes must happen on the main thread, so the icon update is posted
                    // there instead of being made from the timer thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activityImageView.setImageResource(R.drawable.circlenotactive);
                        }
                    });
                }
            }
        };
        checkStillConnected.schedule(checkStillConnectedTask, 300, 300);

        // Null only on a fresh launch, so Bluetooth is requested once, not again after each
        // recreation such as a rotation.
        if (savedInstanceState == null) {
            if (bluetoothManager.getBluetoothAdapter() != null) {
                if (!bluetoothManager.isEnabled()) {
                    bluetoothManager.enableBluetooth();
                }
            } else {
                Toast.makeText(this, "No Bluetooth Adapter", Toast.LENGTH_LONG).show();
            }
        }

        startButton.setEnabled(true);
        mainScreenLinearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        imageViewGPS = (ImageView) findViewById(R.id.ImageViewGPS);

        GPSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("REC Message");
                // A missing extra reads as -1.0, and Double.toString never gives an empty string,
                // so every broadcast here switches the icon to the locked satellite.
                String latitude = Double.valueOf(intent.getDoubleExtra(ExtraName.gpsBroadcastLat, -1)).toString();
                String longitude = Double.valueOf(intent.getDoubleExtra(ExtraName.gpsBroadcastLong, -1)).toString();
                if (latitude.length() > 0 && longitude.length() > 0) {
                    imageViewGPS.setImageResource(R.drawable.gpssatelite);
                }
            }
        };

        NOGPSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service reports that no fix is available; the icon then tells apart a
                // provider that is on without a lock from one that is turned off.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean gps;
                gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (gps) {
                    imageViewGPS.setImageResource(R.drawable.gpssatelitenolock);
                } else {
                    imageViewGPS.setImageResource(R.drawable.gpssatelitecross);
                }
            }
        };


        // Registered only after the caliper's link connects. It reads the service's current
        // battery and serial number when a serial status broadcast arrives.
        serialNumberReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String batteryStatus = local.getBattery();

                try {
                    // An empty battery string makes substring(0, -1) throw; the exception is
                    // swallowed, so the bar keeps its last value.
                    String bs = batteryStatus.substring(0, batteryStatus.length() - 1);
                    int val = Integer.parseInt(bs);
                    batteryProgressBar.setProgress(val);
                } catch (StringIndexOutOfBoundsException e) {
                }

                String serialNo = local.getSerialNumber();
                serialNumberTextView.setText("SN: ".concat(serialNo));

            }
        };
        IntentFilter NOGPSFilter = new IntentFilter(RefreshTask.REFRESH_NO_GPS_INTENT);
        registerReceiver(NOGPSReceiver, NOGPSFilter);

        IntentFilter GPSFilter = new IntentFilter(RefreshTask.REFRESH_GPS_INTENT);
        registerReceiver(GPSReceiver, GPSFilter);
        // Called at the end of onCreate, after imageViewGPS and mainScreenLinearLayout are set,
        // and again from onServiceConnected and onResume once the service can report GPS validity.
        checkGPSVisualScreen();
    }

    /**
     * The inch setting shows four decimals at a smaller size so the longer text fits; every other
     * value, including the "mm" default, shows two decimals at size 90.
     */
    private void resizeTextOnUnit() {
        String settingUnit = sharedPreferences.getString("unit_type_list_preference", "mm");
        if (settingUnit.equals("in")) {
            largeMeasurementTextView.setText("0.0000");
            largeMeasurementTextView.setTextSize(70);
        } else {
            largeMeasurementTextView.setText("0.00");
            largeMeasurementTextView.setTextSize(90);
        }
    }

    /**
     * The icon is visible only when GPS tagging is on. A provider that is off shows a cross, as
     * does a missing service; otherwise the service's last fix picks the locked or no-lock icon.
     */
    private void checkGPSVisualScreen() {
        if (sharedPreferences.getBoolean("GPS_measurement_checkBox", false)) {
            System.out.println("GPS ON Check BOX");
            imageViewGPS.setVisibility(View.VISIBLE);
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


            if (mainScreenLinearLayout != null) {
                System.out.println("MainScreenLinLayout");
                if (gps) {
                    System.out.println("GPS");
                } else {
                    System.out.println("NO GPS");
                    imageViewGPS.setImageResource(R.drawable.gpssatelitecross);
                }
            }

            // This block runs after the one above and sets the final icon, so the service's view
            // of the fix takes priority.
            if (local != null) {
                if (gps) {
                    if(local.getLastGPSUpdateValid()) {
                        imageViewGPS.setImageResource(R.drawable.gpssatelite);
                    } else {
                        imageViewGPS.setImageResource(R.drawable.gpssatelitenolock);
                    }
                }else {
                    imageViewGPS.setImageResource(R.drawable.gpssatelitecross);
                }
            } else {
                imageViewGPS.setImageResource(R.drawable.gpssatelitecross);
            }
        } else {
            imageViewGPS.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Prompts only when GPS tagging is on and the provider is off. The isShowing check keeps
     * onResume and start-button presses from opening a second prompt over the first.
     */
    private void checkGPS() {
        if (sharedPreferences.getBoolean("GPS_measurement_checkBox", false)) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps;
            gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps && (enableGPSDialog == null || !enableGPSDialog.isShowing())) {

                AlertDialog.Builder GPSEnablerAlertBox = new AlertDialog.Builder(this);
                GPSEnablerAlertBox.setTitle("GPS Settings");

                GPSEnablerAlertBox.setMessage("GPS is not enabled. Do you want to go to settings menu?");

                GPSEnablerAlertBox.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

                GPSEnablerAlertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                enableGPSDialog = GPSEnablerAlertBox.show();
            }
        }
    }

    private void setConnectButton() {
        startButton.setText("Connect");
        startButton.setBackgroundResource(R.drawable.startbuttonconnectrectangle);
    }

    /**
     * Any saved bundle marks the next onCreate as a recreation, so the Bluetooth enable prompt is
     * skipped then.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(activityJustCreatedExtra, false);
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Adapter state changes go to bluetoothReceiver; this is called from onCreate and again on
     * each onResume.
     */
    private void listenToBluetooth() {

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }


    private void getUI() {
        startButton = (Button) findViewById(R.id.startButton);
    }

    /**
     * Request code 1 is skipped. For other codes, parseActivityResult returns null when the result
     * is not from the scanner, and a scan fills the session dialog's log ID field from the
     * SCAN_RESULT extra, so the dialog field must already be set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 1) {
            if (intent != null) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    EditText logIDEditText = (EditText) dialog.findViewById(R.id.popupLogIDEditText);
                    logIDEditText.setText(intent.getStringExtra("SCAN_RESULT"));
                }
            }
        }
    }

    /**
     * Back tells the service the activity is closing and stops it, so leaving this way ends the
     * background connection; onPause only reports a pause.
     */
    @Override
    public void onBackPressed() {
        if (local != null) {
            local.activityClosed();
        }
        // stopService ends the started state, and the service goes away once onDestroy unbinds
        // this activity's connection.
        stopService(new Intent(this, CaliperIntentService.class));
        super.onBackPressed();
        finish();
    }

    @Override
    public void onPause() {
        if (local != null) {
            local.activityPause();
        }
        if (registerMeasurementRecevier) {
            unregisterReceiver(measurementBroadcastReceiver);
        }

        super.onPause();
    }

    /**
     * Asks again on each start only once the service is bound, because the location branch calls
     * into it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (local != null) {
             AskForPermission();
        }
    }

    /**
     * Rereads preferences because the settings and device screens may have changed the unit, GPS
     * option or saved device while the activity was hidden.
     */
    @Override
    public void onResume() {
        System.out.println("ONRESUME");
        super.onResume();
        resizeTextOnUnit();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Log.d("Device Setup", "Saved 2 " + sharedPreferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress, ""));
        // Brings the session dialog's operator name up to date after a return from ManageOperator.
        if (dialog != null) {
            TextView popupOperatorTextView = (TextView) dialog.findViewById(R.id.popupOperatorTextView);
            updateOperatorPopupName(popupOperatorTextView);
        }
        doBind();
        checkGPS();
        getUI();
        listenToBluetooth();
        if (local != null) {
            System.out.println("Service Access");
            local.activityOpen();
            // A saved but unconnected device is reconnected quietly: with true, no device screen
            // opens if it is gone.
            if (!sharedPreferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress, "").equals("")) {
                System.out.println("Default Device Set");
                if(!local.isConnected()) {
                    connectDefaultDevice(true);
                    System.out.println("Connect Default Device");
                }
            }
            checkGPSVisualScreen();
            System.out.println(sharedPreferences == null);
        } else {
            System.out.println("No Service Access");
            setConnectButton();
        }
        // Pairs with the unregister in onPause; the flag stays true so the next pause unregisters
        // again.
        IntentFilter filter2 = new IntentFilter(RefreshTask.REFRESH_DATA_INTENT);
        registerReceiver(measurementBroadcastReceiver, filter2);
        registerMeasurementRecevier = true;
    }

    /**
     * Shows the selected operator's full name in the dialog. A missing preference and -1 both map
     * to operator 1; 0 or another negative value leaves the text unchanged, as does an ID with no
     * matching operator in the database.
     */
    private void updateOperatorPopupName(TextView operatorTextView) {
        int selectedOperatorPreference = sharedPreferences.getInt(PreferenceNameHolder.selectedOperatorPreference, 1);
        if (selectedOperatorPreference == -1) selectedOperatorPreference = 1;

        if (selectedOperatorPreference > 0) {
            List<Operator> operatorList = databaseManager.getOperators();
            for (Operator operator : operatorList) {
                if (operator.ID == selectedOperatorPreference) {
                    operatorTextView.setText(operator.firstName.concat(" ").concat(operator.lastName));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        // Each menu entry opens its own screen; the method returns true for any item, including
        // ones not listed.
        switch (item.getItemId()) {
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_bluetooth:
                intent = new Intent(this, ManageBluetoothDeviceActivity.class);
                startActivity(intent);
                break;
            case R.id.action_data:
                intent = new Intent(this, ManageSessionActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the connection-indicator task so it stops posting to a destroyed activity.
        if(checkStillConnected != null){
            checkStillConnected.cancel();
        }

        if (registerSerialNumberReceiver) {
            unregisterReceiver(serialNumberReceiver);
        }
        unbindService(mConnection);
        unregisterReceiver(connectedMReceiver);
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(GPSReceiver);
        unregisterReceiver(NOGPSReceiver);

        // The app's database lives in the databases folder beside the files directory; for a files
        // dir of /data/data/pkg/files this gives /data/data/pkg/databases/ followed by the
        // database name.
        final String inFileName = getFilesDir().getParent() + "/databases/" + SQLiteDatabaseHelper.dbName;
        File dbFile = new File(inFileName);

        if (dbFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(dbFile);
                // The backup goes to welcaliper/backup on external storage, which is why storage
                // permission is requested first at startup; append=false replaces any earlier
                // backup.
                String dir = Environment.getExternalStorageDirectory().getPath() + "/welcaliper/backup/";
                File d = new File(dir);
                d.mkdirs();
                File f = new File(d,  "/" + SQLiteDatabaseHelper.dbName);
                OutputStream output = new FileOutputStream(f, false);

                // Transfer bytes from the input file to the output file
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KB chunks until read returns -1 at end of file; an IOException is
                // logged and the backup skipped without stopping the teardown.
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }

                // Close the streams
                output.flush();
                output.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        super.onDestroy();
    }
}
