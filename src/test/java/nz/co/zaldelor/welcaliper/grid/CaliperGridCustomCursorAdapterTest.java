/*
 * Tests how the grid adapter lays readings out in rows, with an ID cell before each row. It uses a
 * MatrixCursor of readings with _id values from 11 up and measurements "r1" onward, and also
 * checks that DataManager counts only readings.
 */
package nz.co.zaldelor.welcaliper.grid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.MatrixCursor;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.zaldelor.welcaliper.R;

@RunWith(RobolectricTestRunner.class)
public class CaliperGridCustomCursorAdapterTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private CaliperGridCustomCursorAdapter adapter(int readings, int columns) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "measurement"});
        for (int i = 1; i <= readings; i++) {
            // _id starts at 11, so item ids cannot be confused with positions or reading numbers.
            cursor.addRow(new Object[]{10 + i, "r" + i});
        }
        // The cursor is attached afterwards with swapCursor rather than given to the constructor.
        CaliperGridCustomCursorAdapter adapter = new CaliperGridCustomCursorAdapter(activity, R.layout.simple_list_item_1,
                null, new String[]{"measurement"}, new int[]{android.R.id.text1}, 0, columns);
        adapter.swapCursor(cursor);
        return adapter;
    }

    private String cell(CaliperGridCustomCursorAdapter adapter, int position) {
        return ((TextView) adapter.getView(position, null, new GridView(activity))).getText().toString();
    }

    @Test
    public void eachStartedRowAddsAnIdCell() {
        // 7 readings in 3 columns make 3 rows, so 7 + 3 = 10 cells. 6 readings make 2 rows and 8
        // cells. No readings give no cells at all.
        assertEquals(10, adapter(7, 3).getCount());
        assertEquals(8, adapter(6, 3).getCount());
        assertEquals(0, adapter(0, 3).getCount());
    }

    @Test
    public void cellsMapToReadingsPastTheIdCells() {
        CaliperGridCustomCursorAdapter adapter = adapter(7, 3);
        // Row 1 is [1, r1, r2, r3] at positions 0 to 3 and row 2 starts with ID "2" at position 4.
        // Position 9 is r7, which follows the row-3 ID at 8.
        assertEquals("1", cell(adapter, 0));
        assertEquals("r1", cell(adapter, 1));
        assertEquals("r3", cell(adapter, 3));
        assertEquals("2", cell(adapter, 4));
        assertEquals("r4", cell(adapter, 5));
        assertEquals("r7", cell(adapter, 9));
        // Item ids come from the reading's _id: position 5 is r4 with _id 14, and position 9 is r7
        // with _id 17.
        assertEquals(14, adapter.getItemId(5));
        assertEquals(17, adapter.getItemId(9));
    }

    @Test
    public void theDataManagerCountsEveryReading() {
        DataManager data = new DataManager(3, 1);
        for (int i = 1; i <= 5; i++) {
            data.setMeasurement("r" + i);
        }
        // Five readings count as 5, with no ID cells added.
        assertEquals(5, data.getCount());
    }
}
