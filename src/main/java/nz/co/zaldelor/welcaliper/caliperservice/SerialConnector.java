/*
 * Manages one Bluetooth RFCOMM link to a caliper. connect opens the socket on a background thread,
 * starts a ReadSerialConnector on it and sends two queries, each through its own
 * WriteSerialConnector thread. A receiver registered in the constructor tracks ACL connect and
 * disconnect events for the stored device. The connected flag is written by that thread, the
 * receiver, close and setEnabled. The receiver stays registered with the given context until
 * unRegisterReceiver runs.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class SerialConnector {

	
	OutputManager outputManager;
	BluetoothSocket socket;
	ReadSerialConnector readSerialConnector;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Stays null until a connect succeeds, and is cleared by an ACL disconnect or by close; while
	 * it is null the receiver ignores every event.
	 */
	BluetoothDevice bluetoothDevice = null;
	boolean connected = false;
	boolean registered = false;
	boolean connecting = false;

	OutputStream outputStream;
	Context context;
	/**
	 * The constructor's filter lists only the ACL connected and disconnected actions, so only the
	 * last two branches change state.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only events from this link's own device change its state.
			if (bluetoothDevice == null || !bluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
				return;
			}
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

			} else
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
					.equals(action)) {

			}

			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

				System.out.println("Connected");
				connected = true;

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

				System.out.println("Disconnected");
				connected = false;
				// With the device cleared, later events for it are ignored until connect succeeds
				// again.
				bluetoothDevice = null;

			}

		}
	};

	public SerialConnector(Context context, OutputManager outputManager) {

		this.outputManager = outputManager;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.context = context;
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

		context.registerReceiver(mReceiver, filter);
		// Lets unRegisterReceiver skip a second unregister call.
		registered = true;

	}

	public void connect(final BluetoothDevice bluetoothDevice) {

		// Stops a second connect thread while one attempt is running. The flag is cleared on
		// success, on both failure paths and when there is no device.
		if (!connecting) {
			connecting = true;
			new Thread(new Runnable() {
				@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
				public void run() {
					outputManager.displayNote("Connecting", true);

					

					if (bluetoothDevice != null) {
						try {
							// An ongoing discovery scan slows the RFCOMM connection, so it is
							// cancelled first.
							bluetoothAdapter.cancelDiscovery();
							// On API level 10 and up an insecure socket is used, which needs no
							// authenticated pairing; older versions use the secure call.
							if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.GINGERBREAD_MR1){

							socket = bluetoothDevice
									.createInsecureRfcommSocketToServiceRecord(UUID
											.fromString("00001101-0000-1000-8000-00805F9B34FB"));
							}else {
								socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
									
							}

							try {
								socket.connect();
								connected = true;
								// The device is stored only after the socket connects, so from
								// here on the receiver reacts to this device's events.
								setDevice(bluetoothDevice);
								outputManager.displayNote("Connected", false);
								readSerialConnector = new ReadSerialConnector(
										socket, outputManager);
								readSerialConnector.start();
								// The stream is set after the reader starts; sendCommand writes
								// nothing while it is null.
								outputStream = socket.getOutputStream();
								// query battery status and serial number
								sendCommand("AT+BC?");
								sendCommand("AT+SN?");
								connecting = false;

							} catch (IOException e) {

								connected = false;
								connecting = false;
								outputManager.displayNote("Connect Failed",
										true);


								try {
									socket.close();
								} catch (IOException e1) {

									e1.printStackTrace();
								}
							}

						} catch (IOException e) {
							connecting = false;
							outputManager.displayNote("Error", true);

							e.printStackTrace();
						}

					} else {
						connecting = false;
					}
				}
			}).start();
		}

	}

	

	/**
	 * Stops only the reader; the socket stays open until close.
	 */
	public void stop() {

		if (readSerialConnector != null)
			readSerialConnector.kill();

	}

	/**
	 * Each command is written on a new WriteSerialConnector thread.
	 */
	private void sendCommand(String command) {
		if (outputStream != null) {
			new WriteSerialConnector(outputStream, outputManager, command)
					.start();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void unRegisterReceiver() {

		if (registered) {

			context.unregisterReceiver(mReceiver);
			registered = false;
		}
		if (outputManager != null) {
			outputManager.unRegister();
		}

	}

	/**
	 * Resets the stats held by outputManager before closing the socket; the reader is left to
	 * stop.
	 */
	public void close() {
		try {
			connected = false;
			bluetoothDevice = null;
			outputManager.resetDeviceStats();
			if (socket != null) {
				socket.close();

			}
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	public String getBatteryStatus() {
		return outputManager.getBatteryStatus();
	}

	public String getSerialNumber() {

		return outputManager.getSerialNumber();
	}

	public BluetoothDevice getDevice() {

		return bluetoothDevice;
	}

	/**
	 * Sets only the flag; no socket is opened or closed.
	 */
	public void setEnabled(boolean b) {
		connected = b;

	}

	private void setDevice(BluetoothDevice device) {

		bluetoothDevice = device;

	}

}
