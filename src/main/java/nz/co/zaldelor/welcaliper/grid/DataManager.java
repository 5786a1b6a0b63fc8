/*
 * Stores measurements as fixed-width string rows whose slot 0 holds a running ID and whose other
 * slots fill in arrival order. It also cuts that table into the flat list of cells that a grid
 * adapter shows.
 */
package nz.co.zaldelor.welcaliper.grid;

import java.util.ArrayList;

public class DataManager {
	// Holds the measurement rows shown in the grid
	int count = 0;
	/**
	 * Next free slot in the last row; it is set to 2 whenever a new row is started.
	 */
	int currentColumn;
	int numbercolumns;
	ArrayList<String[]> measurements;
	int startID;

	public DataManager(int numbercolumns, int startID) {
		this.numbercolumns = numbercolumns;
		this.measurements = new ArrayList<String[]>();
		this.currentColumn = 0;
		this.startID = startID;
	}

	public String getMeasurement(int row, int column) {
		String[] arrayRow = this.measurements.get(row);
		return arrayRow[column];
	}

	public int getCount() {
		return this.count;

	}

	// Adds the value to the last row, or starts a new row with the next ID when the row is full
	public void setMeasurement(String measurement) {
		// With numbercolumns 4 and startID 1, the values a, b, c give the row 1, a, b, c; the next
		// value d starts the row 2, d, null, null.
		if (this.measurements.size() != 0) {
			if (this.currentColumn < this.numbercolumns) {
				String[] arrayRow = this.measurements.get(this.measurements.size() - 1);
				arrayRow[this.currentColumn] = measurement;
				this.measurements.set(this.measurements.size() - 1, arrayRow);
				this.count = this.count + 1;
				this.currentColumn = this.currentColumn + 1;
			} else {
				String[] arrayRow = new String[this.numbercolumns]; 
				arrayRow[0] = String.valueOf(this.startID);
				arrayRow[1] = measurement;
				this.measurements.add(arrayRow);
				this.count = this.count + 1;
				this.currentColumn = 2;
				this.startID = this.startID + 1;
			}
		} else {
			String[] arrayRow = new String[this.numbercolumns];
			arrayRow[0] = String.valueOf(this.startID);
			arrayRow[1] = measurement;
			this.measurements.add(arrayRow);
			this.count = this.count + 1;
			this.currentColumn = 2;
			this.startID = this.startID + 1;
		}
	}

	public int getColumns() {
		return this.numbercolumns;
		
	}
	

	public ArrayList<String> getScreenArray(int widthOfScreen, int currentStartColumn) {
		ArrayList<String> list = new ArrayList<String>();
		int numRows = this.measurements.size();
		int internalStartColumn = currentStartColumn;
		int internCurrentColumn = widthOfScreen;

		// The window keeps its start only if its last index, start + width - 1, is inside the row;
		// otherwise it falls back to slots 0 to width - 1. E.g. with 7 columns and width 4, start
		// 2 covers slots 2 to 5, while start 4 falls back to 0 to 3.
		if (widthOfScreen-1 + internalStartColumn < this.numbercolumns) {
			internCurrentColumn += internalStartColumn;
		} else {
			internalStartColumn = 0;
		}

		for (int i = 0; i < numRows; i++) {
			String[] row = this.measurements.get(i);
			for (int x = internalStartColumn; x < internCurrentColumn; x++) {
				// When the window is shifted, its first slot shows the row ID instead of
				// row[start], so each row in the list still begins with its ID.
				if (internalStartColumn != 0 && x == internalStartColumn) {
					list.add(row[0]);
				} else {	
					String value = row[x];
					if (value != null) {
						list.add(value);
					} else {
						// A null slot marks the unfilled end of the last row, so the rest of that
						// row is skipped.
						break;
					}
				}
			}
		}
		return list;
	}

}
