package nz.co.zaldelor.welcaliper.operatormanagement;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import nz.co.zaldelor.welcaliper.Operator;
import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.utility.DatabaseManager;
import nz.co.zaldelor.welcaliper.utility.PreferenceNameHolder;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;

/***
 * Activity to list the operators and select the current one
 *
 */

public class ManageOperator extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Loader ID, unique within this activity's LoaderManager.
	 */
	private static final int URL_LOADER = 4;
	private Button addOperator;
	private ListView operatorListView;
	private Cursor c; // Cursor for the records
	private TextView currentOperatorTextView;
	private ManageOperatorSimpleCursorAdapter adapter;
	private LoaderManager loaderManager;
	private DatabaseManager databaseManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_operator);

		// Setup the loader manager
		loaderManager = getSupportLoaderManager();

		// UI
		this.addOperator = (Button) findViewById(R.id.addOperatorbutton); // Get the Button
		
		this.addOperator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOperator();
			}
		});

		this.operatorListView = (ListView) findViewById(R.id.operatorListView); // Get the listView
		this.currentOperatorTextView = (TextView) findViewById(R.id.operatorNameTextView); // Get the TextView

		// Setup the manager of the database for operator management
		this.databaseManager = new DatabaseManager(this);

		// List of operators
		listOperators();
		// Setup the listener
		this.operatorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For a cursor adapter the id is the row's _id value, which is stored as the
				// selected operator.
				saveOperator((int) id);
				finish();
			}
		});

		// Checking that there is an operator and setting up the preferences in
		// manager
		checkCurrentOperator();
	}

	// ################################
	// Select the operator finding and loading the information into the textview
	private void checkCurrentOperator () {
		// Get the current selected ID by default if none a -1 will prevail
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 means no operator is selected; AddOperator writes the same value when the selected
		// one is deleted.
		int iCurrentOperator = sharedPref.getInt(PreferenceNameHolder.selectedOperatorPreference, -1);

		boolean ifFound = false;
		// Go through the operators to find the selected ID
		for (Operator adapterRow : this.databaseManager.getOperators()) {
			if (adapterRow.ID == iCurrentOperator) {
				// SETUP THE LABEL
				this.currentOperatorTextView.setText(adapterRow.firstName);
				ifFound = true;
				break;
			}
		}
		if (!ifFound) {
			// Set empty
			this.currentOperatorTextView.setText("");
		}
	}

	private void saveOperator(int selectedID) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed;
		ed = sharedPref.edit();
		ed.putInt(PreferenceNameHolder.selectedOperatorPreference, selectedID);
		ed.commit();
	}

	/**
	 * 
	 * Setting up the cursor management and database access
	 * 
	 **/
	@Override
	protected void onPause() {
		// Close the managed Cursor
		c.close();
		// Close the read only database and encapsulated read only cursor
		// connection
		this.databaseManager.closeReadableDatabase();
		super.onPause();
	}

	/**
	 * onResume reopens c and the database that onPause closed. onCreate also calls listOperators,
	 * so c exists before the first onPause.
	 */
	@Override
	protected void onResume() {
		// Reload the list and the selected operator
		listOperators();
		// Refreshes the label, since AddOperator may have deleted or changed the selected
		// operator.
		checkCurrentOperator();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// ###################################################
	// Display what the current operators are in the system
	private void listOperators() {
		// Get cursor, closing the one from an earlier listing
		if (c != null) {
			c.close();
		}
		c = this.databaseManager.getPeopleCursor();
		// The desired columns to be bound
		String[] columns = new String[] { "firstname", "lastname" };
		// the XML defined views which the data will be bound to
		int[] to = new int[] { R.id.operatorFirstName, R.id.operatorLastName };
		// Create the adapter using the cursor pointing to the desired data as
		// well as the layout information
		adapter = new ManageOperatorSimpleCursorAdapter(this, R.layout.manage_operator_listview_item, null, columns, to, 0);
		// Assign the adapter to the listview
		operatorListView.setAdapter(adapter);
		// Ensure data is refreshed
		loaderManager.initLoader(URL_LOADER, null, this);
	}

	private void addOperator() {
		// Just start a new activity and then return
		Intent i = new Intent(this, AddOperator.class);
		startActivity(i);
	}

	// ###################################################
	// The methods invoked when LoaderManager is used with the LoaderCallback interface
	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		// The "_id" column is required by the cursor adapter and supplies the id used in
		// onItemClick.
		String[] c_selectedColumns = { "_id", "firstname", "lastname" };
		// returns a new CursorLoader
		return new CursorLoader(ManageOperator.this, // Parent activity // context
				SQLiteDatabaseAccessContentProvider.CONTENT_URI_OPERATOR, // Table to query
				c_selectedColumns, // Projection to return
				null, // No selection clause
				null, // No selection arguments
				null // Default sort order
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the CursorLoader owns and closes it.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// clear the data in the adapter

		if (adapter != null) {
			// Drop the cursor before the loader closes it so the list never reads a closed cursor.
			adapter.swapCursor(null);
		}
	}
}
