package nz.co.zaldelor.welcaliper.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable wrapper around a device list. The constructor stores the same list reference and
 * the getter returns it. The list is serialized as its devices' addresses, since BluetoothDevice
 * is not Serializable.
 */
public class BluetoothArrayListHolder implements Serializable {
	private static final long serialVersionUID = 887443064872161603L;
	transient ArrayList<BluetoothDevice> bluetoothDevices;
	
	public BluetoothArrayListHolder(ArrayList<BluetoothDevice> bluetoothDevices )
	{
		this.bluetoothDevices=bluetoothDevices;
	}

	public ArrayList<BluetoothDevice> getBluetoothDevices()
	{
		return bluetoothDevices;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		ArrayList<String> addresses = new ArrayList<String>();
		for (BluetoothDevice bluetoothDevice : bluetoothDevices)
		{
			addresses.add(bluetoothDevice.getAddress());
		}
		out.writeObject(addresses);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		bluetoothDevices = new ArrayList<BluetoothDevice>();
		for (String address : (ArrayList<String>) in.readObject())
		{
			bluetoothDevices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		}
	}
}
