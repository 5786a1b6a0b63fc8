/*
 * Only the two private stream hooks touch the stream, and they must mirror each other. The list
 * read back holds devices rebuilt from the default adapter, in the order their addresses were
 * written.
 */
package nz.co.zaldelor.welcaliper.bluetoothdevicemanagement;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wraps a device list so it can be passed as a Serializable. The list is stored as given, and
 * serialized as its devices' addresses, since BluetoothDevice is not Serializable.
 */
public class BluetoothArrayListSerializeable implements Serializable {
    private static final long serialVersionUID = -1222086585727825063L;
    /**
     * Transient, so default serialization skips it and the hooks below carry it instead.
     */
    transient ArrayList<BluetoothDevice> bluetoothDevices;

    public BluetoothArrayListSerializeable(ArrayList<BluetoothDevice> bluetoothDevices) {
        this.bluetoothDevices = bluetoothDevices;
    }

    public ArrayList<BluetoothDevice> getBluetoothDevices () {
        return bluetoothDevices;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the non-transient fields first; readObject consumes them with defaultReadObject
        // before the address list, so both sides keep this order.
        out.defaultWriteObject();
        ArrayList<String> addresses = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
            addresses.add(bluetoothDevice.getAddress());
        }
        out.writeObject(addresses);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Builds a fresh list, so an empty address list gives an empty device list.
        // getDefaultAdapter returns null where Bluetooth is absent, so reading needs Bluetooth
        // present.
        bluetoothDevices = new ArrayList<>();
        for (String address : (ArrayList<String>) in.readObject()) {
            bluetoothDevices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
    }

}
