/*
 * Supplies spinner rows for Bluetooth devices that show only each device's name, found through the
 * framework's text1 id in the row layout. Devices passed to add go straight into the list the
 * adapter was built on, and callers read them back by position with getCurrentDevice. The nested
 * holder type keeps a row's text view in its tag and is also used by the other spinner adapters in
 * this package. The context must be an Activity, because its layout inflater is taken by cast.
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

public class DeviceSpinnerAdapter extends ArrayAdapter<BluetoothDevice> {
    Context context;
    int layoutResourceId;
    ArrayList<BluetoothDevice> data;

    public DeviceSpinnerAdapter(Context context, int layoutResourceId,
                              ArrayList<BluetoothDevice> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    public BluetoothDevice getCurrentDevice(int position) {
        return data.get(position);
    }

    @Override
    public void add(BluetoothDevice item) {
        // Appends to the backing list only; the spinner shows the new row after
        // notifyDataSetChanged is called.
        data.add(item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout and text as the closed spinner.
        return getView(position,convertView,parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BluetoothDeviceHolder holder;
        if(convertView == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new BluetoothDeviceHolder();
            holder.text1 = (TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }
        else
        {
            holder = (BluetoothDeviceHolder)convertView.getTag();
        }

        if (data.size() > 0) {
            String textToDisplay = data.get(position).getName();
            holder.text1.setText(textToDisplay);
        }
        return convertView;
    }

    /**
     * Static and package-private so the other adapters in this package can create it; one instance
     * belongs to each inflated row.
     */
    static class BluetoothDeviceHolder
    {
        TextView text1;
    }
}
