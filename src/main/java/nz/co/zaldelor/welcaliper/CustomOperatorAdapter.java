/*
 * Supplies spinner rows for operators, each showing the first name, a space and the last name in
 * one text view. It borrows DeviceSpinnerAdapter's holder type to keep a row's text view in the
 * view tag, so recycled rows skip the lookup, and it builds the drop-down rows the same way as the
 * closed spinner. The context must be an Activity, because its layout inflater is taken by cast.
 */
package nz.co.zaldelor.welcaliper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomOperatorAdapter extends ArrayAdapter<Operator> {
    Context context;
    int layoutResourceId;
    ArrayList<Operator> data;

    public CustomOperatorAdapter(Context context, int layoutResourceId,
                                 ArrayList<Operator> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public Operator getItem(int position) {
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
            holder = (DeviceSpinnerAdapter.BluetoothDeviceHolder)convertView.getTag();
        }

        if (data.size() > 0) {
            // For example, first name "A" and last name "B" give "A B". Both names must be
            // non-null, since concat throws on a null receiver or argument.
            String textToDisplay = data.get(position).firstName.concat(" ").concat(data.get(position).lastName);
            holder.text1.setText(textToDisplay);
        }
        return convertView;
    }

    @Override
    public TextView getDropDownView(int position, View convertView ,ViewGroup parent) {
        // Reuses getView; the cast holds only when the row layout's root view is a TextView.
        return (TextView) getView(position, convertView, parent);
    }
}
