/*
 * Keeps the caliper link, the recording session and GPS state alive outside any activity. Bound
 * clients get the instance through CaliperServiceBinder and drive it with calls such as
 * connectCaliper, startRecording and activityClosed. The SerialConnector is built with the
 * OutputManager, which turns incoming readings into stored measurements and reads back this
 * service's GPS fields to tag them. Bluetooth broadcasts for the caliper's ACL link and for the
 * adapter's state enable, disable and close the connector. A timer and the LocationListener
 * callbacks broadcast GPS status so open screens can refresh.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import nz.co.zaldelor.welcaliper.MainActivity;
import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.grid.CaliperGridActivity;
import nz.co.zaldelor.welcaliper.utility.BluetoothManager;
import nz.co.zaldelor.welcaliper.utility.DatabaseManager;
import nz.co.zaldelor.welcaliper.utility.ExtraName;
import nz.co.zaldelor.welcaliper.utility.PreferenceNameHolder;
import nz.co.zaldelor.welcaliper.utility.RefreshTask;

public class CaliperIntentService extends Service implements LocationListener {

    TextToSpeech tts;
    /**
     * Built with this service as context during field initialisation; the same instance is handed
     * to OutputManager in onCreate and closed in onDestroy.
     */
    DatabaseManager databaseManager = new DatabaseManager(this);
    BluetoothManager bluetoothManager = new BluetoothManager(this);
    OutputManager outputManager;
    SerialConnector serialConnector;
    Timer noGPSTimer;


    int currentDeviceAddress;
    int currentOperatorID;
    int currentSessionID;
    int settingsColumns;
    /**
     * True between startRecording and activityClosed; it stops a second session from being created
     * while one is open.
     */
    boolean ifRecording;
    /**
     * Address of the last calipers passed to connectCaliper; connectedMReceiver ignores ACL events
     * for any other device.
     */
    String bluetoothDeviceAddress;
    /**
     * Wall-clock time in ms of the last GPS fix. It is -1 until a fix arrives and after
     * disableGPSUpdates, and getLastGPSUpdateValid compares it against a 10 s window.
     */
    long lastGPSUpdate = -1;

    double longGPS = 0;
    double latGPS = 0;
    /**
     * -1 means no fix; while it holds that value OutputManager stores readings without location
     * columns.
     */
    float gpsAccuracy = -1;
    /**
     * Set only once updates have actually been requested, so onDestroy removes the listener only
     * when one was registered.
     */
    boolean recordingGPS = false;

    private NotificationManager mNM;
    /**
     * The GPS provider is asked for a fix at most every 1000 ms, and a minimum distance of 0 means
     * updates are not filtered by movement.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    /**
     * The connected and recording notifications share this id, so showing either replaces the
     * other and a single cancel clears both.
     */
    private int NOTIFICATION = R.string.local_caliper_service;
    /**
     * Static, so the pairing flag is shared across the process and does not depend on a service
     * instance's lifetime.
     */
    private static boolean currentPairing = false;

    @Override
    public void onCreate()
    {

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        outputManager = new OutputManager(this, databaseManager);
        serialConnector = new SerialConnector(this, outputManager);

        // Only ACL connect and disconnect actions are registered for connectedMReceiver.
        IntentFilter mfilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        mfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(connectedMReceiver, mfilter);


        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(bluetoothReceiver, bluetoothFilter);

        // The timer first fires 5 s after creation and then every 5 s on its own thread. It
        // broadcasts REFRESH_NO_GPS_INTENT whenever no fix has arrived in the last 10 s, and it
        // keeps running until onDestroy cancels it.
        noGPSTimer = new Timer();

        TimerTask noGPSUpdates = new TimerTask() {
            @Override
            public void run() {
                if (getLastGPSUpdateValid() == false) {
                    Intent gpsUpdateIntent = new Intent(RefreshTask.REFRESH_NO_GPS_INTENT);
                    sendBroadcast(gpsUpdateIntent);
                }

            }
        };

        noGPSTimer.schedule(noGPSUpdates, 5000, 5000);

    }

    public void showConnectedNotification(){
        // Create a notification for the task
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);



        // Tapping the connected notification opens MainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent)
               .setContentTitle("WEL Caliper")
                .setContentText("Connected to Calipers")
                .setSmallIcon(R.mipmap.ic_launcher);

        Notification note= mBuilder.build();
        // Assigning flags replaces any set by the builder; FLAG_ONGOING_EVENT keeps the
        // notification from being swiped away.
        note.flags=Notification.FLAG_ONGOING_EVENT;
        // Display the notification
        mNM.notify(NOTIFICATION, note);
    }

    public void showNotification(){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        Intent notificationIntent = new Intent(this, CaliperGridActivity.class);
        // The grid screen opened from this notification receives the caliper address and the
        // session being recorded. FLAG_UPDATE_CURRENT makes a reused pending intent carry the
        // current values.
        notificationIntent.putExtra("DeviceAddress", bluetoothDeviceAddress);
        notificationIntent.putExtra("CurrentSessionID", currentSessionID);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent)
                .setContentTitle("WEL Caliper")
                .setContentText("Recording Measurements")
                .setSmallIcon(R.mipmap.ic_launcher);


        Notification note= mBuilder.build();
        note.flags=Notification.FLAG_ONGOING_EVENT;
        mNM.notify(NOTIFICATION, note);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("Service Started");
        // START_NOT_STICKY: if the system kills the service it is not recreated until it is
        // started or bound again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients receive a CaliperServiceBinder and call getService to use this instance
        // directly.
        return mBinder;
    }

    public BluetoothDevice getCurrentDevice(){
        return serialConnector.getDevice();
    }

    /**
     * The address is recorded first so that ACL broadcasts for this device are accepted. A
     * connection is made only when no device is held or the address differs, so asking again for
     * the same calipers does not reconnect and only reports the current state. Switching calipers
     * closes the old link and clears its battery and serial values, so they are not shown for the
     * new device.
     */
    public boolean connectCaliper(BluetoothDevice passedDevice){
        // Check the device we want to connect to is the same as the current



        bluetoothDeviceAddress = passedDevice.getAddress();
        if (serialConnector.getDevice() == null)
        {
            serialConnector.connect(passedDevice);
        }
        else if (!serialConnector.getDevice().getAddress().equals(passedDevice.getAddress()))
        {
            // This is a different calipers, reset caliper stats and perform connection
            serialConnector.close();
            serialConnector.connect(passedDevice);
            outputManager.resetDeviceStats();
        }
        return serialConnector.isConnected();
    }

    public void setUpdateCells(int updateLocation, int updateLocationEnd, int position){
        outputManager.setUpdateCells(updateLocation, updateLocationEnd, position);
    }

    public void disableUpdateCells(){
        outputManager.disableUpdateCells();
    }

    public boolean isUpdateMode(){
        return outputManager.isUpdateMode();
    }


    /**
     * true shows the connected notification and false cancels whichever notification is showing;
     * in both cases the connector is then given the new state.
     */
    public void setEnabled(boolean connectionState){

        if (connectionState == true)
            showConnectedNotification();
        else {
            mNM.cancel(NOTIFICATION);
        }


        serialConnector.setEnabled(connectionState);
    }

    public boolean isConnected(){
        return serialConnector.isConnected();
    }

    public String getBattery(){
        return outputManager.getBatteryStatus();
    }

    public String getSerialNumber(){
        return outputManager.getSerialNumber();
    }


    @Override
    public void onDestroy()
    {
        // Removes the receivers registered in onCreate so that no Bluetooth broadcast reaches this
        // object after it is destroyed.
        unregisterReceiver(connectedMReceiver);
        unregisterReceiver(bluetoothReceiver);
        if (serialConnector != null){
            if (serialConnector.isConnected()){
                serialConnector.getDevice().getBondState();
            }
            // The connector is stopped, its receiver is removed and it is closed, in that order.
            serialConnector.stop();
            serialConnector.unRegisterReceiver();
            serialConnector.close();

        }

        databaseManager.close();
        mNM.cancel(NOTIFICATION);

        // Location updates are removed only if enableGPSUpdates registered them.
        if (recordingGPS == true){
            LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            mLocationManager.removeUpdates(this);
            recordingGPS = false;
        }

        // Stops the no-GPS timer thread started in onCreate.
        noGPSTimer.cancel();

        super.onDestroy();
    }

    public int getCurrentSession(){
        return currentSessionID;
    }

    public void activityPause(){
        outputManager.activityClosed();
    }

    public void stopRecording(){
        outputManager.stopRecording();
    }

    /**
     * Called when the recording screen closes. It leaves update mode and routes later readings to
     * toasts. If a session was open and holds no measurements, the session is deleted. When the
     * calipers are still linked, the recording notification is replaced by the connected one.
     */
    public void activityClosed(){
        disableUpdateCells();
        outputManager.activityClosed();


        if (ifRecording == true){
            // startRecording creates the session row before any reading arrives, so a session that
            // received nothing is removed here.
            int measurements = databaseManager.getNumberOfSessionMeasurements(currentSessionID);

            if (measurements <= 0)
            {
                System.out.println("Delete");
                databaseManager.deleteSession(currentSessionID);
            }
        }
        ifRecording = false;

        mNM.cancel(NOTIFICATION);
        if (serialConnector.isConnected())
        {
            showConnectedNotification();
        }
    }

    public boolean isGPSUpdatesEnabled(){
        return recordingGPS;
    }

    /**
     * Returns false without fine-location permission or when the GPS provider is off. Otherwise it
     * registers this service as the listener and sets recordingGPS so that onDestroy can
     * unregister it.
     */
    public boolean enableGPSUpdates(){
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;

        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled){
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,  this);
            recordingGPS = true;
            return true;
        }
        return false;

    }

    /**
     * Removes the listener from the given manager and restores the no-fix values.
     * getLastGPSUpdateValid then turns false and readings stop carrying a location. Always returns
     * true.
     */
    public boolean disableGPSUpdates(LocationManager locationManager){
        locationManager.removeUpdates(this);
        lastGPSUpdate = -1;
        longGPS = 0;
        latGPS = 0;
        gpsAccuracy = -1;
        return true;
    }

    public void activityOpen(){
        outputManager.activityOpen();
    }

    /**
     * Does nothing while a session is open. Otherwise it reads the GPS flag, the selected operator
     * (default 1) and the column count from preferences; the column list is stored as a string, so
     * "2" is parsed to 2. The new session's row id is narrowed to int and handed to OutputManager,
     * so readings are written against it.
     */
    public void startRecording(String name, String description) {


        if (ifRecording == false){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            boolean gpsStatus = sharedPreferences.getBoolean("GPS_measurement_checkBox", false);
            int currentOperatorID = sharedPreferences.getInt(PreferenceNameHolder.selectedOperatorPreference, 1);
            settingsColumns = Integer.parseInt(sharedPreferences.getString("column_list_preference", "2"));
            currentSessionID = (int)databaseManager.createSession(currentOperatorID, settingsColumns, name, description, gpsStatus);
            outputManager.startRecording(currentSessionID);
            showNotification();
            ifRecording = true;
        }
    }

    /**
     * Closes the caliper connection and removes any notification. Used on ACL disconnect and when
     * the adapter leaves the on state.
     */
    public void disconnect(){
        serialConnector.close();
        mNM.cancel(NOTIFICATION);
    }

    /**
     * setPairing, getPairState and pairFinished only set, read and clear the static flag; nothing
     * else in this class reads it.
     */
    public static void setPairing(){
        currentPairing = true;

    }

    public static boolean getPairState(){
        return currentPairing;
    }

    public static void pairFinished(){
        currentPairing = false;
    }

    private final BroadcastReceiver connectedMReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Links to other devices, such as a headset, leave the caliper's state alone.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || !device.getAddress().equals(bluetoothDeviceAddress)) {
                return;
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //BluetoothDevice Discovered
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                //ACTION_ACL_CONNECTED When a connection is made to a remote device.
                System.out.println("Connected");


                // An ACL connection to the caliper shows the connected notification and enables
                // the connector.
                setEnabled(true);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //Discovery Finished
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                //Disconnect Request
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                //When a connection to a remote device has been disconnected.
                System.out.println("Disconnected");

                // The notification is cancelled and the connector disabled before the connection
                // is closed.
                setEnabled(false);
                disconnect();
            }
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // If EXTRA_STATE is absent, getInt yields 0, which equals STATE_DISCONNECTED and so is
            // ignored below.
            int newBluetoothState = extras.getInt(BluetoothAdapter.EXTRA_STATE);
            System.out.println("Bluetooth Recevier");

            // STATE_ON does nothing. STATE_DISCONNECTED, STATE_CONNECTING and STATE_CONNECTED are
            // connection-state values rather than adapter states, so in practice STATE_OFF,
            // STATE_TURNING_ON and STATE_TURNING_OFF each close the connection.
            if (newBluetoothState == BluetoothAdapter.STATE_ON) {
                System.out.println("Bluetooth Enabled Recevier");

            } else if (newBluetoothState != BluetoothAdapter.STATE_CONNECTING &&
                    newBluetoothState != BluetoothAdapter.STATE_DISCONNECTED && newBluetoothState != BluetoothAdapter.STATE_CONNECTED) {

                disconnect();

            }
        }
    };

    public int getUpdatePosition(){
         return outputManager.getUpdatePosition();
    }

    public double getLong(){
        return longGPS;
    }

    public double getLat(){
        return latGPS;
    }

    public long getLastGPSUpdate(){
        return lastGPSUpdate;
    }

    /**
     * True only when a fix arrived less than 10 000 ms ago; the initial -1 is always too old. For
     * example, a fix at time t is valid at t + 9999 but not at t + 10000.
     */
    public boolean getLastGPSUpdateValid(){
        if (lastGPSUpdate > System.currentTimeMillis()-10000){
            return true;
        }

        return false;
    }

    public float getGPSAccuracy(){
        return gpsAccuracy;
    }

    /**
     * Lets a bound client in the same process reach the running service object.
     */
    public class CaliperServiceBinder extends Binder {
        public CaliperIntentService getService() {
            return CaliperIntentService.this;
        }
    }

    private final IBinder mBinder = new CaliperServiceBinder();

    /**
     * Stores the fix in the fields OutputManager reads and stamps its arrival time. It then
     * broadcasts REFRESH_GPS_INTENT with latitude, longitude and accuracy for open screens.
     */
    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(RefreshTask.REFRESH_GPS_INTENT);

        System.out.print("Lat");
        System.out.println(location.getLatitude());
        latGPS = location.getLatitude();
        intent.putExtra(ExtraName.gpsBroadcastLat, location.getLatitude());

        System.out.print("Long");
        System.out.println(location.getLongitude());
        longGPS = location.getLongitude();
        intent.putExtra(ExtraName.gpsBroadcastLong, location.getLongitude());

        gpsAccuracy = location.getAccuracy();
        intent.putExtra(ExtraName.gpsBroadcastAccuracy, location.getAccuracy());

        lastGPSUpdate = System.currentTimeMillis();

        sendBroadcast(intent);
    }

    /**
     * Provider status and enable or disable events are ignored; GPS freshness is judged only by
     * the age of the last fix.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
