/*
 * Shows the measurement rows of a DataManager as a grid whose first visible column holds each
 * row's ID, and pages sideways through the measurement columns one window at a time. The caller
 * sets the header grid, the data manager and the column count, then calls setupDisplayedColumns to
 * pick the window width. Each flick method then clears the table adapter, refills it from
 * getScreenArray for the current start column and rebuilds the header labels. currentStartColumn
 * and displayedColumns are the state that all of these steps share.
 */
package nz.co.zaldelor.welcaliper.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

import nz.co.zaldelor.welcaliper.R;

public class DataGridView<T> extends GridView {

	/**
	 * Index of the first column in the visible window; flickRight never lowers it below 0, and
	 * flickLeft raises it only while the window still ends before columns.
	 */
	private int currentStartColumn = 0;

	private int columns = 1;
	private int displayedColumns = 0;

	private GridView headerGridView;
	private DataManager dataManager;
	private CaliperGridTableAdapter gridAdapter;

	boolean flickEnabled = false;
	private ArrayList<String> list = new ArrayList<String>();


	public DataGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The adapter's width starts at 0 and is updated through setDisplayedColumns once the
		// window width is known.
		gridAdapter = new CaliperGridTableAdapter(context, android.R.layout.simple_list_item_1, list, displayedColumns);
		// The cast sends this call to GridView's own setAdapter rather than the overload below,
		// which only swaps the field that the flick methods fill.
		setAdapter((ListAdapter) gridAdapter);
		setSelector(android.R.drawable.dialog_frame);

	}


	public void setHeader(GridView headerGridView) {
		this.headerGridView = headerGridView;
		// The header's column count is copied once here; setupDisplayedColumns does not change it
		// later.
		this.headerGridView.setNumColumns(displayedColumns);
		this.headerGridView.setEnabled(false);
	}


	public void rePrint() {
		flickLeft();
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setDisplayedColumns(int displayedColumns) {
		this.displayedColumns = displayedColumns;
		gridAdapter.setCurrentGridWidth(displayedColumns);
	}


	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public void setupDisplayedColumns(DisplayMetrics metrics) {
		// Caps the window at 5 columns, counting the ID column, when the screen is wider than
		// tall, and at 4 otherwise; e.g. 7 columns in portrait give 4, and 3 columns in landscape
		// give 3.
		if (metrics.widthPixels > metrics.heightPixels) {
			// Landscape
			System.out.println("Landscape");

			if (this.columns > 5) {
				this.displayedColumns = 5;
			} else {
				this.displayedColumns = this.columns;
			}

		} else {
			if (this.columns > 4) {
				this.displayedColumns = 4;
			} else {
				this.displayedColumns = this.columns;
			}
		}
		this.setNumColumns(this.displayedColumns);
		setDisplayedColumns(this.displayedColumns);
	}

	public void setAdapter(ArrayAdapter<T> adapter) {
		this.gridAdapter = (CaliperGridTableAdapter) adapter;
	}

	public void setData(ArrayList<String> list) {
		for (String str : list) {
			this.gridAdapter.add(str);
		}
	}

	public void flickToNewMeasurement() {
		gridAdapter.clear();
		// Starts the window where the count of measurements falls, e.g. 8 measurements with 7
		// columns give 8 % 6 = 2.
		currentStartColumn = this.dataManager.getCount() % (this.columns - 1);
		ArrayList<String> list = this.dataManager.getScreenArray(displayedColumns, currentStartColumn);
		setData(list);
		gridAdapter.notifyDataSetChanged();
		requestFocusFromTouch();
		// Scrolls to the end of the refilled cells so the newest value is in view.
		setSelection(list.size());
		updateMenu();
	}


	private void flickRight() {
		gridAdapter.clear();

		if (currentStartColumn > 0) {
			currentStartColumn--;
		}
		setData(dataManager.getScreenArray(displayedColumns, currentStartColumn));
		gridAdapter.notifyDataSetChanged();
		updateMenu();
	}

	private void flickLeft() {
		gridAdapter.clear();

		// Moves one column right only while the window still fits: with 7 columns and 4 shown, the
		// start goes 0, 1, 2, 3 and then stays at 3.
		if (currentStartColumn + displayedColumns < columns) {
			currentStartColumn++;
		}
		setData(dataManager.getScreenArray(displayedColumns, currentStartColumn));
		gridAdapter.notifyDataSetChanged();
		updateMenu();
	}

	private void updateMenu() {
		// Needs setHeader to have been called with a grid backed by an ArrayAdapter of strings;
		// the labels are ID followed by displayedColumns - 1 numbers from currentStartColumn, e.g.
		// ID, 3, 4, 5.
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) headerGridView.getAdapter();
		adapter.clear();
		adapter.add("ID");
		for (int i = 0; i < displayedColumns - 1; i++) {
			adapter.add(String.valueOf(currentStartColumn + i));
		}

		GridView gridView = (GridView) findViewById(R.id.maindataGridView);
		if (gridView.getCount() > 1)
			gridView.setSelection(gridView.getCount());
	}
}
