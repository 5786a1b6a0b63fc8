/*
 * Lists each row's name column as one line of text and highlights a selected row:
 * setSelectedPosition stores a cursor position and forces a rebind, and bindView paints the
 * matching row red and every other row white.
 */
package nz.co.zaldelor.welcaliper.grid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CaliperAreaCursor extends CursorAdapter {

	LayoutInflater mInflater;
	/**
	 * Starts at 0, so the first row is highlighted until another position is set.
	 */
	private int mSelectedPosition;

	public CaliperAreaCursor(Context context, Cursor cursor) {
		super(context, cursor, 0);
		mInflater = LayoutInflater.from(context);
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView textView = (TextView) view
				.findViewById(android.R.id.text1);
		textView.setText(cursor.getString(cursor.getColumnIndex("name")));
		int position = cursor.getPosition();
		if (mSelectedPosition == position) {
			view.setBackgroundColor(Color.RED);
		} else {
			view.setBackgroundColor(Color.WHITE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater
				.inflate(android.R.layout.simple_list_item_1, parent, false);
	}

}
