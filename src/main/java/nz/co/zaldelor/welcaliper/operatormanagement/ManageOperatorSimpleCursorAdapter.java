/*
 * Binds operator rows from a cursor into a list, showing first and last name, tinting both names
 * green for the operator whose _id equals the selected-operator preference, and wiring an edit
 * button that opens AddOperator with that id as an extra. getView replaces the default binding: it
 * inflates or recycles a row, caches its views in an OperatorHolder tag, moves the cursor to the
 * row position and fills the views. The adapter keeps its own cursor field and updates it in
 * swapCursor so getView always reads the cursor currently installed. The context must be an
 * Activity, because it is cast to one for inflation and for starting the edit screen.
 */
package nz.co.zaldelor.welcaliper.operatormanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.utility.ExtraName;
import nz.co.zaldelor.welcaliper.utility.PreferenceNameHolder;

public class ManageOperatorSimpleCursorAdapter extends SimpleCursorAdapter {

    /**
     * Cast to Activity in getView and in each click listener, so a non-Activity context makes the
     * first getView throw ClassCastException.
     */
    Context context;
    int layoutResourceId;
    private SharedPreferences sharedPreferences;
    /**
     * getView reads this field rather than the superclass cursor, so it must track every swap; see
     * swapCursor.
     */
    Cursor cursor;

    /**
     * Preferences are fetched once here, but the selected operator is read again on every getView,
     * so a changed selection shows the next time a row is drawn.
     */
    public ManageOperatorSimpleCursorAdapter(Context context, int layoutResourceId,
                                             Cursor c, String[] from, int[] to, int flags) {

        super(context, layoutResourceId, c, from, to, flags);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.cursor = c;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OperatorHolder holder = null;
        View row = convertView;

        // Only a freshly inflated row gets a new holder and tag; a recycled row reuses the holder
        // stored on it.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new OperatorHolder();
            holder.firstname = (TextView) row.findViewById(R.id.operatorFirstName);
            holder.lastname = (TextView) row.findViewById(R.id.operatorLastName);
            holder.editButton = (Button) row.findViewById(R.id.operatorEditButton);
            row.setTag(holder);
        } else {
            holder = (OperatorHolder) row.getTag();
        }

        if (cursor != null) {
            // The cursor is shared by all rows, so it must be moved to this position before any
            // column is read.
            cursor.moveToPosition(position);
            String firstName = cursor.getString(cursor.getColumnIndex("firstname"));
            String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
            holder.firstname.setText(firstName);
            holder.lastname.setText(lastName);
            // Final so the click listener below can capture it; for a row with _id 7 the edit
            // screen receives 7 as its extra.
            final int currentUserID = cursor.getInt(cursor.getColumnIndex("_id"));

            // Highlight the currently selected operator
            if (sharedPreferences.getInt(PreferenceNameHolder.selectedOperatorPreference, -1) == currentUserID) {
                holder.firstname.setBackgroundColor(Color.GREEN);
                holder.lastname.setBackgroundColor(Color.GREEN);
            } else {
                holder.firstname.setBackgroundColor(Color.WHITE);
                holder.lastname.setBackgroundColor(Color.WHITE);
            }

            // A new listener is set on each bind, replacing the one left from the row's previous
            // position so the button opens the operator now shown.
            holder.editButton.setOnClickListener(new View.OnClickListener() {

                Activity currentActivity = (Activity) context;

                @Override
                public void onClick(View v) {
                    System.out.println("Edit");
                    Intent manageOperatorsIntent = new Intent(currentActivity, AddOperator.class);
                    manageOperatorsIntent.putExtra(ExtraName.editUserExtra,currentUserID);
                    currentActivity.startActivity(manageOperatorsIntent);

                }
            });
        }
        return row;
    }

    /**
     * Holds the three views found once per inflated row, so recycled rows skip repeated
     * findViewById calls.
     */
    static class OperatorHolder {
        TextView firstname;
        TextView lastname;
        Button editButton;


    }



    /**
     * Keeps the local field in step with the adapter; the superclass returns the previous cursor
     * without closing it, leaving that to the caller.
     */
    @Override
    public Cursor swapCursor(Cursor cursor){
        this.cursor=cursor;
        return super.swapCursor(cursor);
    }
}
