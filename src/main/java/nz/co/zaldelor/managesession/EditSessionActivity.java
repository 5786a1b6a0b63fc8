/*
 * Shows the measurements of one session in a grid under a header row. onCreate reads the session
 * id, column count and display date from the launching intent, gives both grids the same column
 * count, and starts a loader. The loader queries the measurement rows for that session, and
 * onLoadFinished hands the cursor to the grid adapter, which lays the values out over
 * settingsColumns columns.
 */
package nz.co.zaldelor.managesession;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.grid.CaliperGridCustomCursorAdapter;
import nz.co.zaldelor.welcaliper.utility.ExtraName;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;

public class EditSessionActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Measurement columns per row, taken from the intent and capped at 3.
     */
    private int settingsColumns;
    private android.support.v4.app.LoaderManager loaderManager;

    private GridView menuGridView;
    private GridView measurementGridView;
    private CaliperGridCustomCursorAdapter mainAdapter;
    private int sessionExtra;
    private TextView sessionDateTextView;
    /**
     * Loader id passed to initLoader and handed back to onCreateLoader.
     */
    private static final int URL_LOADER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_session);
        //get the ID for the measurements
        Intent copyIntent = getIntent();
        // A missing extra gives 0, which then selects the rows whose frgnsession is 0.
        sessionExtra = copyIntent.getIntExtra(ExtraName.editSessionExtra, 0);

        menuGridView = (GridView) findViewById(R.id.editSessionMenuGridView);
        measurementGridView = (GridView) findViewById(R.id.editSessionMaindataGridView);
        // The header grid only labels columns, so it is disabled and takes no touches.
        menuGridView.setEnabled(false);
        //get the number of columns to set
        settingsColumns = copyIntent.getIntExtra(ExtraName.editSessionColumnsExtra, 2);
        // Example: an extra of 5 becomes 3, giving a header of ID, 1, 2, 3.
        if (settingsColumns > 3) {
            settingsColumns = 3;
        }

        //set the menu header based on the number of columns
        ArrayList<String> menuValues = new ArrayList<>();
        menuValues.add("ID");
        // Adds the labels 1 to settingsColumns after ID, so the header has settingsColumns + 1
        // cells.
        for (Integer headerCount = 1; headerCount < settingsColumns+1; headerCount++) {
            menuValues.add(headerCount.toString());
        }
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_header_1, menuValues);
        int headerColumnCount = menuAdapter.getCount();
        menuGridView.setNumColumns(headerColumnCount);
        menuGridView.setAdapter(menuAdapter);

        // Uses the header's column count so that each measurement lines up under its label.
        measurementGridView.setNumColumns(headerColumnCount);

        loaderManager = getSupportLoaderManager();

        String[] from = new String[] {"measurement"};
        int[] to = new int[] { android.R.id.text1 };
        // Starts with no cursor; the loader supplies one in onLoadFinished.
        mainAdapter = new CaliperGridCustomCursorAdapter(

                this, R.layout.simple_list_item_1,
                null,
                from,
                to, 0 , settingsColumns);
        measurementGridView.setAdapter(mainAdapter);
        loaderManager.initLoader(URL_LOADER, null, this);
        // set the header as date / time here
        String displayDate = copyIntent.getStringExtra(ExtraName.editSessionDateExtra);
        sessionDateTextView = (TextView) findViewById(R.id.editSessionDateTimeTextView);
        sessionDateTextView.setText(displayDate);


    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Cursor adapters need _id; measurement is the only value shown.
        String[] projection = { "_id", "measurement"};
        // Selects only the measurements whose frgnsession equals the session id from the intent,
        // passed as a bound argument.
        CursorLoader cursorLoader = new CursorLoader(this,
                SQLiteDatabaseAccessContentProvider.CONTENT_URI, projection, "frgnsession =? ",
                new String[]{Integer.valueOf(sessionExtra).toString()}, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mainAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mainAdapter != null) {
            // Drops the adapter's reference before the loader closes the old cursor.
            mainAdapter.swapCursor(null);
        }
    }
}
