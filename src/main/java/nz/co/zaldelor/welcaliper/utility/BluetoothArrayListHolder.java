package nz.co.zaldelor.welcaliper.utility;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable wrapper around a device list. The constructor stores the same list reference and
 * the getter returns it.
 */
public class BluetoothArrayListHolder implements Serializable {
	private static final long serialVersionUID = 887443064872161603L;
	ArrayList<BluetoothDevice> bluetoothDevices;
	
	public BluetoothArrayListHolder(ArrayList<BluetoothDevice> bluetoothDevices )
	{
		this.bluetoothDevices=bluetoothDevices;
	}

	public ArrayList<BluetoothDevice> getBluetoothDevices()
	{
		return bluetoothDevices;
	}
}
