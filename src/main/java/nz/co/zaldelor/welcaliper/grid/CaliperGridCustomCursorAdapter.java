package nz.co.zaldelor.welcaliper.grid;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nz.co.zaldelor.welcaliper.R;

/***
 * Adapter that shows the measurements in a grid with an ID cell at the start of each row.
 */
public class CaliperGridCustomCursorAdapter extends SimpleCursorAdapter {

	private int layout;
	private int number_columns;
	private Context context;
	Cursor data;
	int visual_columns;

	public CaliperGridCustomCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int number_columns) {
		super(context, layout, c, from, to, flags);
		this.number_columns = number_columns; // COLUMNS OF DATA
		// One extra visual column per row holds the ID cell, e.g. 3 data columns give 4 cells per
		// grid row.
		this.visual_columns = this.number_columns+1; // VISUAL COLUMNS
		this.layout = layout;
		this.context = context;
		this.data = c;

	}
	
	// Re-use an old view if we can, otherwise create a
	// new one.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeasurementHolder holder;
		View row = convertView;
		
		// ViewHolder
		if (convertView == null) {
			// INITILISE
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layout, parent, false);
			holder = new MeasurementHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.measurementValue);
			// SETUP SIZES
			if (number_columns == 3 ) {
				holder.txtTitle.setTextSize(17f);
			} else {
				holder.txtTitle.setTextSize(20f);
			}
			row.setTag(holder);
		} else {
			holder = (MeasurementHolder) row.getTag();
		}
		// HEADER ROW PAINT
		if ( position % visual_columns == 0) {
			// Row number shown in the ID cell is 1-based, e.g. position 8 with 4 visual columns
			// gives 8/4+1 = 3.
			int rowNumber = (position/visual_columns) + 1 ;
			holder.txtTitle.setText(Integer.toString(rowNumber));
			holder.txtTitle.setTypeface(null, Typeface.BOLD);
			row.setBackgroundColor(Color.GRAY); //  Set Background to Gray
		} else if (data != null) {
			// NORMAL OPERATION MOVE TO LIST RECORDS
			if (position == 1) {
				// The cursor index is the position minus the ID cells up to and including this
				// row's. For example, position 5 with 4 visual columns gives 5-1-1 = 3. Position 1
				// gives 0 by either branch.
				data.moveToPosition(0);
			} else 
				data.moveToPosition((position - (position / visual_columns)) - 1);
			// SETUP THE TEXTVIEW
			try {
			// If the cursor has no row at that index the exception is caught and the cell keeps
			// whatever it showed before.
			String sValue = data.getString(data.getColumnIndex("measurement"));
			holder.txtTitle.setText(sValue);
			row.setBackgroundColor(Color.WHITE);  
			holder.txtTitle.setTypeface(null, Typeface.NORMAL);
			} catch (CursorIndexOutOfBoundsException e) {
				// Do Nothing
			}
		}
		return row;
	}
	
	// Get the count and plus the ID's
	@Override
	public int getCount() {
		int i = super.getCount();
		int returnValue = 0;
		if (i != 0)
		{
			// Total cells are the measurements plus one ID cell per started row, e.g. 7
			// measurements in 3 columns give 7/3+7+1 = 10. An empty cursor gives 0.
			if (i%number_columns == 0) 
				returnValue = (i/number_columns)+i;
			else
				returnValue = (i/number_columns)+i+1;
		}
		return returnValue;
	}
	
	// Get the count of the measurements ONLY
	public int getDataCount() {
		return data.getCount();
	}
	
	@Override
	 public long getItemId(int position) {
		// Skip the ID cells to get the cursor position
		int mod = position/visual_columns;
		// Same offset as getView, e.g. position 5 with 4 visual columns maps to cursor row 3.
		int calculatedPosition = position-mod-1;
		return super.getItemId(calculatedPosition);
	}

	@Override
	public Cursor swapCursor (Cursor c) {
		// getView reads from data, so it must follow the cursor the adapter holds.
		data = c;	
		return super.swapCursor(c);
	};
	
	@Override
	 public void bindView(View view, Context context, Cursor c) {
		 super.bindView(view, context, c);
	  }
	
	@Override
	 public View newView (Context context, Cursor c, ViewGroup parent) {
		return super.newView(context, c, parent);
	}

	static class MeasurementHolder {
		TextView txtTitle;
	}

}
