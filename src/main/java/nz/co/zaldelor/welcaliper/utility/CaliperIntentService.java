/*
 * Bound service that owns the caliper's Bluetooth serial link, session recording and optional GPS
 * tracking. onCreate builds the OutputManager over the shared DatabaseManager and the
 * SerialConnector over that OutputManager, registers receivers for caliper link changes and
 * adapter state, and starts a five-second timer that broadcasts a no-GPS intent while no fix is
 * fresh. Clients bind, reach the instance through CaliperServiceBinder, call connectCaliper, then
 * activityOpen, startRecording and activityClosed around a grid screen. Connected and recording
 * notifications share one id, so each replaces the other, and onDestroy removes the receivers,
 * timer and any location updates.
 */
package nz.co.zaldelor.welcaliper.utility;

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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import nz.co.zaldelor.welcaliper.MainActivity;
import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.caliperservice.OutputManager;
import nz.co.zaldelor.welcaliper.caliperservice.SerialConnector;
import nz.co.zaldelor.welcaliper.grid.CaliperGridActivity;

public class CaliperIntentService extends Service implements LocationListener {

    /**
     * Row id returned by createSession and narrowed to int; put into the recording notification
     * and deleted in activityClosed when it has no measurements.
     */
    int currentSessionID;
    SerialConnector serialConnector;
    OutputManager outputManager;
    TextToSpeech tts;
    /**
     * The same binder is returned from every onBind; clients call getService on it to use this
     * instance directly.
     */
    private final IBinder mBinder = new CaliperServiceBinder();
    /**
     * Built at construction, handed to OutputManager in onCreate and closed in onDestroy.
     */
    DatabaseManager databaseManager = new DatabaseManager(this);
    // Bluetooth Methods
    BluetoothManager bluetoothManager = new BluetoothManager(this);
    /**
     * Static, so the pairing flag is shared by every instance and by callers that never bind; it
     * is only set and read through the static methods below.
     */
    private static boolean currentPairing;
    private NotificationManager mNM;
    /**
     * -1 means no fix yet, which getLastGPSUpdateValid treats as stale; activityOpen resets it to
     * -1 when GPS is turned off.
     */
    long lastGPSUpdate=-1;
    double longGPS=0;
    double latGPS=0;
    float gpsAccuracy=-1;
    /**
     * Tracks whether this service is registered for location updates, so requestLocationUpdates
     * and removeUpdates each run at most once per change.
     */
    boolean recordingGPS=false;

    // The minimum distance between updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000;


    Timer noGPSTimer;

    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private int NOTIFICATION = R.string.local_caliper_service;

    /**
     * OutputManager is built before SerialConnector because the connector takes it; both receivers
     * registered here are unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        outputManager = new OutputManager(this, databaseManager);
        serialConnector = new SerialConnector(this, outputManager);
        final IntentFilter filters = new IntentFilter(
                BluetoothDevice.ACTION_ACL_CONNECTED);
        filters.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(connectedMReceiver, filters);

        final IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);

        noGPSTimer = new Timer();
        TimerTask noGPSTimerTask = new TimerTask() {
            public void run() {
                // check to see if last read is more than expiration time ago
                if (!getLastGPSUpdateValid()) {
                    Intent noGPSIntent = new Intent(
                            RefreshTask.REFRESH_NO_GPS_INTENT);
                    CaliperIntentService.this.sendBroadcast(noGPSIntent);
                }
            }

        };
        // First run after 5 s, then every 5 s; with a fix at t=0 the check at 5000 ms passes,
        // while the one at 10000 ms finds 0 not greater than 10000-10000 and broadcasts.
        noGPSTimer.schedule(noGPSTimerTask, 5000, 5000);
    }

    /**
     * Shares the NOTIFICATION id with showNotification, so it replaces the recording notification;
     * assigning flags makes it ongoing so the user cannot swipe it away.
     */
    public void showConnectedNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(intent).setContentTitle("WEL Caliper")
                .setContentText("Connected to Calipers")
                .setSmallIcon(R.mipmap.ic_launcher);

        Notification notification = mBuilder.build();

        notification.flags = Notification.FLAG_ONGOING_EVENT;

        mNM.notify(NOTIFICATION, notification);
    }

    public void showNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this);

        Intent notificationIntent = new Intent(this,
                CaliperGridActivity.class);
        // Passing Variables to the Caliper Grid View to return back to the
        // Correct Session.
        notificationIntent.putExtra(
                "DeviceAddress",
                bluetoothDeviceAddress);
        notificationIntent.putExtra(
                "CurrentSessionID",
                currentSessionID);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so tapping the
        // notification delivers the latest address and session id.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(intent).setContentTitle("WEL Caliper")
                .setContentText("Recording Measurements")
                .setSmallIcon(R.mipmap.ic_launcher);

        Notification notification = mBuilder.build();

        notification.flags = Notification.FLAG_ONGOING_EVENT;

        mNM.notify(NOTIFICATION, notification);
    }

    /**
     * Only STATE_ON and the connection states are left alone; any other value, including turning
     * off, off, turning on or a missing extra read as 0, closes the serial link.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getExtras().getInt(
                    BluetoothAdapter.EXTRA_STATE);
            System.out.println("Bluetooth Recevier");
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    System.out.println("Bluetooth Enabled Recevier");
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                case BluetoothAdapter.STATE_CONNECTING:
                case BluetoothAdapter.STATE_DISCONNECTED:
                    break;
                default:
                    CaliperIntentService.this.disconnect();
                    break;
            }
        }
    };

    private final BroadcastReceiver connectedMReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context,
                              android.content.Intent intent) {
            String action = intent.getAction();
            // Links to other devices, such as a headset, leave the caliper's state alone.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // bluetoothDeviceAddress is null until connectCaliper runs, so until then every link
            // event is ignored.
            if (device == null || !device.getAddress().equals(bluetoothDeviceAddress)) {
                return;
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                return;
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                System.out.println("Connected");
                // Fires for an ACL link to the caliper only.
                CaliperIntentService.this.setEnabled(true);
            }

            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
                    .equals(action)) {

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                System.out.println("Disconnected");
                // The connector is disabled and the notification cancelled before the link is
                // closed.
                CaliperIntentService.this.setEnabled(false);
                CaliperIntentService.this.disconnect();

            }
        }
    };

    /**
     * Set by connectCaliper; matched by connectedMReceiver and passed to the grid screen by
     * showNotification.
     */
    String bluetoothDeviceAddress;
    /**
     * Parsed from a string preference with default "2"; a non-numeric stored value makes
     * startRecording throw NumberFormatException.
     */
    int settingsColumns;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("Service Started");

        // NOT_STICKY: if the system kills the service it is not recreated until something starts
        // or binds it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    public BluetoothDevice getCurrentDevice() {
        return serialConnector.getDevice();
    }

    /**
     * The address is recorded first in every case; with no device the connector connects, with a
     * different address it closes, reconnects and clears battery and serial stats, and with the
     * same address it does nothing and just reports the current state.
     */
    public boolean connectCaliper(BluetoothDevice bluetoothDevice) {

        bluetoothDeviceAddress = bluetoothDevice.getAddress();
        // no device connected yet
        if (serialConnector.getDevice() == null) {
            serialConnector.connect(bluetoothDevice);
        }
        // new mac address
        else if (!serialConnector.getDevice().getAddress()
                .equals(bluetoothDevice.getAddress())) {
            serialConnector.close();
            serialConnector.connect(bluetoothDevice);

            // Set Battery and Serial Number to Blank Values
            outputManager.resetDeviceStats();
        }

        return serialConnector.isConnected();
    }

    // ////////
    // GRID METHODS
    // /////

    public void setUpdateCells(int updateLocation, int updateLocationEnd, int position) {
        outputManager.setUpdateCells(updateLocation, updateLocationEnd, position);
    }

    public void disableUpdateCells() {
        outputManager.disableUpdateCells();
    }

    public boolean isUpdateMode() {
        return outputManager.isUpdateMode();

    }

    // ////////
    // BINDER //
    // ////////

    public class CaliperServiceBinder extends Binder {
        public CaliperIntentService getService() {
            return CaliperIntentService.this;
        }

    }

    // /////
    // Serial Connection Wrappers
    // /////

    public void setEnabled(boolean state) {
        if (state) {
            showConnectedNotification();
        } else {
            mNM.cancel(NOTIFICATION);
        }
        serialConnector.setEnabled(state);
    }

    public boolean isConnected() {
        return serialConnector.isConnected();

    }

    public String getBattery() {
        return outputManager.getBatteryStatus();
    }

    public String getSerialNumber() {
        return outputManager.getSerialNumber();

    }

    @Override
    public void onDestroy() {
        // Matches the two registerReceiver calls in onCreate.
        unregisterReceiver(connectedMReceiver);
        unregisterReceiver(bluetoothReceiver);
        if (serialConnector != null) {
            serialConnector.isConnected();
            serialConnector.close();
            serialConnector.unRegisterReceiver();
        }
        databaseManager.close();
        mNM.cancel(NOTIFICATION);
        if(recordingGPS){
            LocationManager mgr =  (LocationManager)this.getSystemService(LOCATION_SERVICE);
            mgr.removeUpdates(this);
            recordingGPS=false;
        }

        // Cancelling stops the timer thread so no no-GPS broadcasts follow destruction.
        noGPSTimer.cancel();
    }

    public int getCurrentSession() {
        return currentSessionID;
    }

    /**
     * Unlike activityClosed, this leaves the session, recording flag, update cells and
     * notification as they are.
     */
    public void activityPause() {
        outputManager.activityClosed();
    }

    public void activityClosed() {
        disableUpdateCells();
        outputManager.activityClosed();
        // Database Clean up code
        // Remove empty session
        if (ifRecording) {
            // A session with zero measurements is deleted, so opening and leaving the grid without
            // reading anything leaves no empty row.
            if (databaseManager.getNumberOfSessionMeasurements(currentSessionID) <= 0) {
                System.out.println("Delete");
                databaseManager.deleteSession(currentSessionID);
            }
        }
        // Cleared even when not recording, so the next startRecording always creates a new
        // session.
        ifRecording = false;
        mNM.cancel(NOTIFICATION);
        // Swaps the recording notification for the connected one while the link is still up.
        if (serialConnector.isConnected()) {
            showConnectedNotification();
        }
    }

    /**
     * Reads the GPS preference on each open; if the GPS provider is off, recordingGPS stays false
     * and the next call tries again.
     */
    public void activityOpen() {

        outputManager.activityOpen();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean recordGPSValue=sharedPref.getBoolean("GPS_measurement_checkBox",false);
        if(recordGPSValue){
            if(recordingGPS==false) {
                LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isGPSEnabled) {
                    // 1000 ms and 0 m ask for updates about once a second whether or not the
                    // device moves.
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    recordingGPS = true;
                }
            }
        }else{
            if(recordingGPS) {
                LocationManager locationManager= (LocationManager) this.getSystemService(LOCATION_SERVICE);
                locationManager.removeUpdates(this);
                recordingGPS=false;

            }
            // Resetting to sentinels makes getLastGPSUpdateValid false, so the timer keeps
            // broadcasting no-GPS while tracking is off.
            lastGPSUpdate=-1;
            longGPS=0;
            latGPS=0;
            gpsAccuracy=-1;

        }
    }

    /**
     * True from startRecording to activityClosed; while set, further startRecording calls are
     * ignored.
     */
    boolean ifRecording;

    public void startRecording(String sessionName, String sessionNotes) {
        if (!ifRecording) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            boolean gpsLocation = sharedPref.getBoolean("GPS_measurement_checkBox", false);

            // Falls back to operator 1 when no operator has been selected.
            int operator = sharedPref.getInt(PreferenceNameHolder.selectedOperatorPreference, 1);

            settingsColumns = Integer.parseInt(sharedPref.getString("column_list_preference", "2"));

            // The long row id is cast to int for the service's session fields.
            currentSessionID = (int) databaseManager.createSession(operator,
                    settingsColumns, sessionName, sessionNotes, gpsLocation);

            outputManager.startRecording(currentSessionID);
            showNotification();
            ifRecording = true;
        }

    }

    public void disconnect() {
        serialConnector.close();
        mNM.cancel(NOTIFICATION);
    }

    // //////////
    // PAIR CALIPERS
    // /////////
    public static void setPairing() {
        currentPairing = true;
    }

    public static boolean getPairState() {
        return currentPairing;
    }

    public static void pairFinished() {
        currentPairing = false;
    }

    /**
     * Returns the current update position.
     * @return
     */
    public int getUpdatePosition() {
        return outputManager.getUpdatePosition();
    }



    /**
     * Returns the last GPS longitude.
     * @return longGPS
     */
    public double getLong(){
        return longGPS;
    }

    /**
     * Returns the last GPS latitude.
     * @return latGPS
     */

    public double getLat(){
        return latGPS;
    }

    /**
     * Returns the time in milliseconds of the last gps update
     * @return
     */
    public long getLastGPSUpdate(){
        return lastGPSUpdate;
    }

    /**
     * Returns whether the location has been updated in the last 10 seconds.
     * @return
     */
    public boolean getLastGPSUpdateValid(){
        // With the clock at 50000 ms, a fix at 41000 passes because 41000 > 40000, while -1 or
        // 39000 fails.
        if(lastGPSUpdate>(System.currentTimeMillis()-10000)){
            return true;
        }else{
            return false;
        }
    }

    public float getGPSAccuracy(){
        return gpsAccuracy;
    }

    /**
     * Stores the fix and broadcasts it; lastGPSUpdate uses the system clock at receipt, not the
     * fix's own time, and the timer reads it from its own thread.
     */
    @Override
    public void onLocationChanged(Location location) {
        Intent gpsIntent = new Intent(RefreshTask.REFRESH_GPS_INTENT);
        System.out.print("Lat");
        System.out.println(location.getLatitude());
        this.latGPS=location.getLatitude();
        gpsIntent.putExtra(ExtraName.gpsBroadcastLat,location.getLatitude());
        System.out.print("Long");
        System.out.println(location.getLongitude());
        this.longGPS=location.getLongitude();
        gpsIntent.putExtra(ExtraName.gpsBroadcastLong,location.getLongitude());
        this.gpsAccuracy=location.getAccuracy();
        gpsIntent.putExtra(ExtraName.gpsBroadcastAccuracy,location.getAccuracy());
        lastGPSUpdate=System.currentTimeMillis();
        this.sendBroadcast(gpsIntent);



    }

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
