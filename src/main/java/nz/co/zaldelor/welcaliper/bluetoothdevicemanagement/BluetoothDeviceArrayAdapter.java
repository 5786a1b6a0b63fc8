/*
 * Renders each Bluetooth device as a row with its name and a button that pairs or unpairs it, and
 * colours green the row whose address matches the selection saved in default shared preferences.
 * The adapter wraps the device list owned by ManageBluetoothDeviceActivity. Button clicks call
 * back into that activity to start the refresh poll, clear the saved selection after unpairing it,
 * flag pairing and relist, while BluetoothManager sends the bond or unbond request. The context
 * must be a ManageBluetoothDeviceActivity, since it is cast to Activity here and to that class on
 * click.
 */
package nz.co.zaldelor.welcaliper.bluetoothdevicemanagement;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.utility.BluetoothManager;
import nz.co.zaldelor.welcaliper.utility.PreferenceNameHolder;

public class BluetoothDeviceArrayAdapter extends ArrayAdapter<BluetoothDevice> {
    Context context;
    int layoutResourceId;
    ArrayList<BluetoothDevice> data;
    Color greenColor = new Color();
    SharedPreferences sharedPreferences;
    Activity bluetoothDeviceActivity;

    public BluetoothDeviceArrayAdapter(Context context, int textViewResourceId,
                              ArrayList<BluetoothDevice> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // Throws ClassCastException at construction unless the context is an Activity.
        bluetoothDeviceActivity = (Activity) context;
        this.layoutResourceId = textViewResourceId;
        this.data = objects;
        greenColor.rgb(80, 196, 8);
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void clear () {
        // Empties the shared list the activity also holds; the view updates after
        // notifyDataSetChanged.
        data.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BluetoothDeviceHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new BluetoothDeviceHolder();
            holder.description = (TextView) convertView.findViewById(R.id.bluetoothDeviceDescription);
            holder.editButton = (Button) convertView.findViewById(R.id.bluetoothDeviceEditButton);
            convertView.setTag(holder);
        } else {
            holder = (BluetoothDeviceHolder) convertView.getTag();
        }
        final BluetoothDevice currentDevice = data.get(position);
        holder.description.setText(currentDevice.getName());
        // Read on every bind, so a selection saved elsewhere shows the next time the row is drawn;
        // with nothing saved, no device address matches.
        final String deviceAddress = this.sharedPreferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress, "");

        if(deviceAddress.equals(currentDevice.getAddress())) {
            holder.description.setBackgroundColor(Color.GREEN);
        }
        else {
            holder.description.setBackgroundColor(Color.WHITE);
        }

        // A new listener replaces the one from the row's previous use, so the captured position,
        // device and saved address belong to the row now shown.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BluetoothManager bluetoothManager = new BluetoothManager(context);
                // A click throws ClassCastException unless the adapter was built with this
                // activity as its context.
                final ManageBluetoothDeviceActivity parentActivity = ((ManageBluetoothDeviceActivity)context);

                if (data.size() > 0) {
                    // Bond state is read at click time, so the action follows the device's current
                    // state even if the label was drawn earlier.
                    if (data.get(position).getBondState() == BluetoothDevice.BOND_BONDED) {
                        // Unpair
                        bluetoothDeviceActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        // Polling starts before the unbond request, so the list is rebuilt once
                        // the paired count drops.
                        parentActivity.startRefreshThread();
                        bluetoothManager.unPair(data.get(position));
                        // Uses the saved address captured when the row was bound; if the unpaired
                        // device was the selection, the selection and its label are cleared.
                        if(deviceAddress.equals(currentDevice.getAddress())) {
                            parentActivity.saveDevice(null);
                        }
                        parentActivity.relist();
                    } else {
                        // Pair
                        bluetoothDeviceActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(bluetoothDeviceActivity, "Pairing", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Polling, the pairing flag and the bond request run in this order, so the
                        // flag is set before the request goes out.
                        parentActivity.startRefreshThread();
                        parentActivity.setPair();
                        bluetoothManager.pairDevice(data.get(position));
                        parentActivity.relist();
                    }
                }
            }
        });
        // The label and colours are set on every bind because a recycled row keeps the previous
        // device's button look.
        if (data.get(position).getBondState() == BluetoothDevice.BOND_NONE) {
            holder.editButton.setText("Pair");
            holder.editButton.setTextColor(Color.BLACK);
            holder.editButton.setBackgroundColor(Color.WHITE);
        }
        else if (data.get(position).getBondState() == BluetoothDevice.BOND_BONDED) {
            holder.editButton.setText("UnPair");
            holder.editButton.setTextColor(Color.WHITE);
            holder.editButton.setBackgroundColor(Color.RED);
        }
        else if (data.get(position).getBondState() == BluetoothDevice.BOND_BONDING) {
            holder.editButton.setText("Pairing");
            holder.editButton.setBackgroundColor(Color.YELLOW);
        }
        else {
            holder.editButton.setText("Unknown");
            holder.editButton.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }

    static class BluetoothDeviceHolder
    {
        TextView description;
        Button editButton;
    }
}
