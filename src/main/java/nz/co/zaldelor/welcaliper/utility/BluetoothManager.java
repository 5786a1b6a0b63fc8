/*
 * Wraps the default Bluetooth adapter for the caliper screens: presence and enabled checks, the
 * bonded-device set, a system prompt to turn Bluetooth on, and a jump to system settings for
 * unpairing. pairDevice stores the chosen address in default preferences, stops discovery,
 * registers a receiver that answers the pairing request with a fixed PIN through reflective device
 * calls, and then starts bonding reflectively. The context is cast to Activity for the enable
 * prompt and for receiver registration, so it must be one. Hosts call onPause to drop a receiver
 * still waiting for a pairing request.
 */
package nz.co.zaldelor.welcaliper.utility;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetooth;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothManager {
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    boolean mReceiverRegistered;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Null whenever the reflective lookup in getIBluetooth fails.
     */
    IBluetooth ibt;
    BroadcastReceiver mReceiver;
    Context context;
    Intent enableBluetooth = new Intent(
            BluetoothAdapter.ACTION_REQUEST_ENABLE);

    public BluetoothManager(Context context) {
        this.context = context;
        // Null on hardware without Bluetooth, which is what doesBluetoothExist tests.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ibt = getIBluetooth();
        mReceiverRegistered = false;
    }

    /**
     * Dereferences the adapter, so call only after doesBluetoothExist returns true.
     */
    public boolean isEnabled() {
        return this.bluetoothAdapter.isEnabled();
    }

    // Checks whether the current device has bluetooth
    public boolean doesBluetoothExist() {
        if (this.bluetoothAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    // Find devices that are paired to android device
    public Set<BluetoothDevice> getPairedDevices() {

        Set<BluetoothDevice> bluetoothDevices = this.bluetoothAdapter.getBondedDevices();



        return bluetoothDevices;
    }

    public void enableBluetooth() {


        // NO_HISTORY keeps the system prompt off the back stack once the user leaves it; the same
        // Intent object is reused on each call.
        enableBluetooth.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);


        ((Activity) context).startActivityForResult(enableBluetooth, 1);

    }

    public BluetoothAdapter getBluetoothAdapter() {
        return this.bluetoothAdapter;
    }

    /**
     * The device argument is not read; unpairing is left to the user on the system Bluetooth
     * settings screen.
     */
    public void unPair(BluetoothDevice bluetoothDevice) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        context.startActivity(intent);
    }

    // Obtains the hidden IBluetooth interface through reflection
    private IBluetooth getIBluetooth() {
        // Any failure below, such as a missing class or method or an empty nested-class array, is
        // swallowed and leaves this null.
        IBluetooth ibt = null;
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService",
                    String.class);
            IBinder bluetoothBinder = (IBinder) getServiceMethod.invoke(null, "bluetooth");
            Class iBluetoothClass = Class.forName("android.bluetooth.IBluetooth");
            Class[] nestedClasses = iBluetoothClass.getDeclaredClasses();
            // Relies on the first declared nested class being the one with asInterface; otherwise
            // getDeclaredMethod throws and the result stays null.
            Class stubClass = nestedClasses[0];
            Method asInterfaceMethod = stubClass.getDeclaredMethod("asInterface",
                    IBinder.class);
            asInterfaceMethod.setAccessible(true);
            ibt = (IBluetooth) asInterfaceMethod.invoke(null, bluetoothBinder);

        } catch (Exception e) {

        }
        return ibt;
    }


    /**
     * Safe to call repeatedly; only a registered receiver is removed, and the flag is cleared so
     * the next call does nothing.
     */
    public void onPause(){
        if(mReceiverRegistered) {
            ((Activity) context).unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }


    // Answers the pairing request from the device being paired with the caliper PIN
    private void waitForPair(final BluetoothDevice pairingDevice) {
        // A receiver left from an earlier pair call is unregistered before it is replaced.
        onPause();
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent
                        .getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                // Requests from any other device are left to the user.
                if (!pairingDevice.equals(device)) {
                    return;
                }
                // The PIN string is turned into bytes by the device's own conversion method, set,
                // and then confirmed, in that order.
                try {
                    byte[] pinBytes;
                    pinBytes = (byte[]) BluetoothDevice.class
                            .getMethod("convertPinToBytes", String.class)
                            .invoke(device, "1419");
                    Method m = device.getClass().getMethod(
                            "setPin", pinBytes.getClass());
                    m.invoke(device, pinBytes);
                    device.getClass().getMethod("setPairingConfirmation",
                            boolean.class).invoke(device, true);

                    try {
                        device.getClass().getMethod("cancelPairingUserInput", boolean.class).invoke(device);
                    } catch (NoSuchMethodException e) {


                    }

                    ((Activity) context).unregisterReceiver(mReceiver);
                    // Cleared with the self-unregister above so only the first matching request is
                    // answered and a later onPause does not unregister again; if a reflective call
                    // fails, the catches below only print and the receiver stays registered.
                    mReceiverRegistered = false;
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered before pairDevice starts bonding, so the request broadcast that bonding
        // triggers cannot arrive before the receiver exists.
        IntentFilter filter = new IntentFilter(
                "android.bluetooth.device.action.PAIRING_REQUEST");
       ((Activity) context).registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    /**
     * Saves the address, cancels discovery, arms the PIN receiver and then asks the device to
     * bond, in that order.
     */
    public void pairDevice(BluetoothDevice bluetoothDevice) {

        Log.d("Device Address", "Pair");
        if (this.context == null) // set the context before using pairing
            Log.d("Device Address", "Saved Null");
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this.context);

        SharedPreferences.Editor editor = sharedPref.edit();
        System.out.println(sharedPref.getString(PreferenceNameHolder.selectedDevicePreferenceAddress, ""));
        editor.putString(PreferenceNameHolder.selectedDevicePreferenceAddress, bluetoothDevice.getAddress());
        // commit writes synchronously, so the address is stored before bonding starts and stays
        // stored even if bonding fails.
        editor.commit();

        Log.d("Device Address", "Saved");

        Log.d("Device Setup", "Saved " + sharedPref.getString(PreferenceNameHolder.selectedDevicePreferenceAddress,""));
        System.out.println(sharedPref.getString(PreferenceNameHolder.selectedDevicePreferenceAddress, ""));
        // Discovery is cancelled because an ongoing scan slows bonding and connection on Android.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        waitForPair(bluetoothDevice);
        // createBond is called reflectively and any exception is swallowed, leaving the pairing
        // receiver registered until the next onPause or pair call.
        try {
            Method m = bluetoothDevice.getClass().getMethod("createBond",
                    (Class[]) null); // Get the createBond method

            m.invoke(bluetoothDevice); // call the method with the instance
        } catch (Exception e) {

        }
    }

}
