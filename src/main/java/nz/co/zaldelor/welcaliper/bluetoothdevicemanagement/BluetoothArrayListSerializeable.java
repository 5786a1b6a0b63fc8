package nz.co.zaldelor.welcaliper.bluetoothdevicemanagement;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wraps a device list so it can be passed as a Serializable. The list is stored as given.
 */
public class BluetoothArrayListSerializeable implements Serializable {
    /**
     * Keep this value fixed so data serialized by earlier builds of this class can still be read.
     */
    private static final long serialVersionUID = -1222086585727825063L;
    ArrayList<BluetoothDevice> bluetoothDevices;

    public BluetoothArrayListSerializeable(ArrayList<BluetoothDevice> bluetoothDevices) {
        this.bluetoothDevices = bluetoothDevices;
    }

    public ArrayList<BluetoothDevice> getBluetoothDevices () {
        return bluetoothDevices;
    }

}
