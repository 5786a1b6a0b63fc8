/*
 * Lists one measurement per row from a cursor, reading the measurement column of the record at
 * each position. getView, getItem and getItemId all move the same cursor, so each call leaves it
 * at the position it last read.
 */
package nz.co.zaldelor.welcaliper.grid;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nz.co.zaldelor.welcaliper.R;

public class MeasurementAdapter extends BaseAdapter {

	int layoutResourceId;
	Context context;
	Cursor data;

	public MeasurementAdapter(Context context, int layoutResourceId, Cursor cursor) {
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = cursor;
	}

	static class MeasurementHolder {
		TextView txtTitle;
	}

	@Override
	public int getCount() {
		// Needs a non-null cursor; the count is the cursor's row count, with no extra ID cells.
		return data.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeasurementHolder holder = null;
		View row = convertView;
		if (convertView == null) {
			// The context passed to the constructor has to be an Activity for this cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new MeasurementHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.measurementValue);

			row.setTag(holder);
		} else {
			holder = (MeasurementHolder) row.getTag();
		}
		
		// MODEL DATA PULL
		data.moveToPosition(position);
		String sValue = data.getString(data.getColumnIndex("measurement")); // Get the data item
		holder.txtTitle.setText(sValue);

		return row;
	}

	@Override
	public String getItem(int position) {
		data.moveToPosition(position);
		return data.getString(data.getColumnIndex("measurement"));
	}

	@Override
	public long getItemId(int position) {
		data.moveToPosition(position);
		// Returns the cursor position after the move, so the ID is the list position rather than a
		// column value from the record.
		return data.getPosition();
	}
}
