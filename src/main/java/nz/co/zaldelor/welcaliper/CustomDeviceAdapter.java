/*
 * Supplies spinner rows for Bluetooth devices, each a single text view showing the device name, a
 * space and the first three characters of its address. A row is inflated from the given layout
 * only when no recycled view is offered, and a holder stored in the view's tag keeps its text view
 * so recycled rows skip the lookup. The same view serves the closed spinner and its drop-down
 * list. The context must be an Activity, because its layout inflater is taken by cast.
 */
package nz.co.zaldelor.welcaliper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
    Context context;
    int layoutResourceId;
    ArrayList<BluetoothDevice> data;

    public CustomDeviceAdapter(Context context, int layoutResourceId,
                                 ArrayList<BluetoothDevice> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public BluetoothDevice getItem(int position) {
        // Reads the list given to the constructor, so positions follow that list's order.
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DeviceSpinnerAdapter.BluetoothDeviceHolder holder;
        if(convertView == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new DeviceSpinnerAdapter.BluetoothDeviceHolder();
            holder.text1 = (TextView)convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        }
        else
        {
            // A recycled view came from this method earlier and already carries its holder in the
            // tag.
            holder = (DeviceSpinnerAdapter.BluetoothDeviceHolder)convertView.getTag();
        }

        if (data.size() > 0) {
            BluetoothDevice bluetoothDevice = data.get(position);
            // For example, name "Caliper" and address "00:11:22:33:44:55" give "Caliper 00:". A
            // device that reports no name shows the address part alone.
            String name = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName();
            String textToDisplay = name.concat(" ").concat(bluetoothDevice.getAddress().substring(0,3));
            holder.text1.setText(textToDisplay);
        }
        return convertView;
    }

    @Override
    public TextView getDropDownView(int position, View convertView ,ViewGroup parent) {

        // Drop-down rows are built by getView, so they match the selected row; the cast holds only
        // when the row layout's root view is a TextView.
        return (TextView) getView(position, convertView, parent);
    }
}
