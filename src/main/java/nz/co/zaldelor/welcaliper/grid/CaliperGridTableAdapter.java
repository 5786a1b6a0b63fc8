package nz.co.zaldelor.welcaliper.grid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/***
 * Adpater to handle displaying grid data with an ID
 * every x column
 *
 */
public class CaliperGridTableAdapter extends ArrayAdapter<String> {

	int currentCell;
	Cursor data;
	int currentGridWidth;

	public CaliperGridTableAdapter(Context context, int textViewResourceId, List<String> objects, int currentGridWidth) {
		super(context, textViewResourceId, objects);
		this.currentGridWidth = currentGridWidth;
	}

	// AIMS TO TARGET ANY POSITION THAT MODULOS TO 0 AN CHANGE ITS BACKGROUND
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions that are multiples of the grid width are ID cells and painted gray. A width of
		// 0 makes the modulo throw, so the width must be set before cells are drawn.
		TextView tv = (TextView) super.getView(position, convertView, parent);
		// ID CELL COLOR ASSIGNMENT
		if (position % this.currentGridWidth == 0)
			tv.setBackgroundColor(Color.GRAY);
		else
			tv.setBackgroundColor(Color.WHITE);
		return tv;
	}

	// Width used to find the ID cells
	public void setCurrentGridWidth(int currentGridWidth) {
		// Must match the grid's column count or the gray cells drift off the ID column.
		this.currentGridWidth = currentGridWidth;
	}
}
