/*
 * Edits one operator record, or creates one when started without the edit extra, and writes the
 * change through the operator content provider. In edit mode, onCreate loads the record's first
 * and last name into the fields. Saving updates or inserts and then finishes the activity.
 * Deleting is offered only for IDs above 1 and asks for confirmation first; if the deleted
 * operator is the one stored as selected in the default shared preferences, that preference is set
 * to -1.
 */
package nz.co.zaldelor.welcaliper.operatormanagement;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.utility.DatabaseManager;
import nz.co.zaldelor.welcaliper.utility.ExtraName;
import nz.co.zaldelor.welcaliper.utility.PreferenceNameHolder;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;

/***
 * Handles only single operatrors for editing and saving operators in the database.
 *
 */
public class AddOperator extends AppCompatActivity {

	private Context context = this;
	/**
	 * Set in onCreate from the presence of the edit extra; it decides both whether saveOperator
	 * updates or inserts and which toast is shown.
	 */
	private boolean ifInEditMode = false;
	/**
	 * Stays 0 when not editing, which also leaves the delete button disabled.
	 */
	private int currentID;
	private EditText firstNameEditText, lastNameEditText;
	private Button saveNewOperatorButton, deleteButton;
	private DatabaseManager databaseManager;

	// Get the shared preferences for removal purposes
	private SharedPreferences sharedPreferences;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_operator);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		this.saveNewOperatorButton = (Button) findViewById(R.id.saveNewOperatorButton);
		this.firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
		this.lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
		this.deleteButton = (Button) findViewById(R.id.deleteOperatorButton);
		this.databaseManager = new DatabaseManager(this.context);

		// ##################################### IF IN EDIT MODE PERFOM CHECKS ###############
		if (getIntent().hasExtra(ExtraName.editUserExtra)) {
			ifInEditMode = true;
			currentID = getIntent().getExtras().getInt(ExtraName.editUserExtra);
			Cursor c = this.databaseManager.getOperatorDetailsCursor(currentID); // GET THE RECORD FIELDS
			// The record is read from its first row only, and the cursor is closed as soon as the
			// fields are filled.
			c.moveToFirst();
			firstNameEditText.setText(c.getString(c.getColumnIndex("firstname")));
			lastNameEditText.setText(c.getString(c.getColumnIndex("lastname")));
			c.close();
		}

		// SAVE EVERYTHING
		saveNewOperatorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveOperator has already called finish, which only asks for the activity to
				// close, so the toast below still runs.
				saveOperator();
				// Comfort info to the users of what they have just saved
				if (ifInEditMode)
					Toast.makeText(context, "Operator Updated", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(context, "New Operator Saved", Toast.LENGTH_SHORT).show();

			}
		});

		// ID 1 and new records (ID 0) cannot be deleted; for them the button is only disabled.
		if (currentID > 1)
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ask for confirmation before deleting
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// DELETE YES
								// Deletes the row whose _id equals currentID, passed as a bound
								// argument.
								context.getContentResolver().delete(SQLiteDatabaseAccessContentProvider.CONTENT_URI_OPERATOR,
										"_id".concat(" =? "), new String[] { String.valueOf(currentID) });

								// The default of 1 can never equal currentID here, because
								// deletion needs an ID above 1, so an unset preference is left
								// alone.
								if (currentID == sharedPreferences.getInt(PreferenceNameHolder.selectedOperatorPreference, 1)) {
									// Remove the preference for use
									SharedPreferences.Editor ed;
									ed = sharedPreferences.edit();
									// -1 marks that no operator is selected; it is the same
									// default that the operator list reads when nothing is stored.
									ed.putInt(PreferenceNameHolder.selectedOperatorPreference, -1);
									// commit writes the change synchronously, before the activity
									// finishes below.
									ed.commit();
								}

								finish();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// DELETE NO
								break;
							}
						}

					};
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Are you sure you want to delete this operator?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener)
							.show();
				}
			});
		else
			deleteButton.setEnabled(false);
	};

	@Override
	protected void onDestroy() {
		// Releases the readable database held by the DatabaseManager created in onCreate.
		this.databaseManager.closeReadableDatabase();
		super.onDestroy();
	}

	private void saveOperator() {
		if (ifInEditMode) {
			ContentValues cv = new ContentValues();
			cv.put("firstname", this.firstNameEditText.getText().toString());
			cv.put("lastname", this.lastNameEditText.getText().toString());
			// Updates only the row whose _id matches currentID, with the ID passed as a bound
			// argument.
			context.getContentResolver().update(SQLiteDatabaseAccessContentProvider.CONTENT_URI_OPERATOR, cv, "_id" + " =? ",
					new String[] { String.valueOf(currentID) });
		} else {
			// SAVE AND INSERT
			ContentValues cv = new ContentValues();
			cv.put("firstname", this.firstNameEditText.getText().toString());
			cv.put("lastname", this.lastNameEditText.getText().toString());
			context.getContentResolver().insert(SQLiteDatabaseAccessContentProvider.CONTENT_URI_OPERATOR, cv);

		}
		// Both branches end the activity once the write has been issued.
		finish();
	}
}
