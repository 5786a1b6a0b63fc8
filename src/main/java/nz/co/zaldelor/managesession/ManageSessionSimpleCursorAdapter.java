/*
 * Binds each session row to a date label, an edit button and a checkbox, and records which session
 * ids are checked. getView reads each row straight from its own cursor field, which swapCursor
 * keeps in step with the base adapter. checkList keeps the checked ids across view recycling and
 * is handed by reference to the activity, which reads it to decide what to delete, export or
 * email.
 */
package nz.co.zaldelor.managesession;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.utility.DatabaseManager;
import nz.co.zaldelor.welcaliper.utility.ExtraName;

public class ManageSessionSimpleCursorAdapter extends SimpleCursorAdapter {

    /**
     * Session ids currently checked, with no duplicates; getCheckedList returns this list itself,
     * so callers see later changes.
     */
    ArrayList<Integer> checkList = new ArrayList<>();
    android.content.Context context;
    int layoutResourceId;
    DatabaseManager databaseManager;
    Cursor cursor;
    /**
     * simpleDateFormatSQL parses the stored 24-hour form, and simpleDateFormat shows it in 12-hour
     * form with AM/PM.
     */
    SimpleDateFormat simpleDateFormat;
    SimpleDateFormat simpleDateFormatSQL;

    public ManageSessionSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layoutResourceId = layout;
        this.cursor = c;
        this.simpleDateFormatSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", context.getResources().getConfiguration().locale);
        this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", context.getResources().getConfiguration().locale);
        this.databaseManager = new DatabaseManager(context);
    }
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        final SessionHolder holder;
        // Inflates a new row and caches its child views in a holder only when no recycled row is
        // given.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new SessionHolder();
            holder.sessionDateTime = (TextView) row.findViewById(R.id.sessionManagementDateTime);
            holder.editButton = (Button) row.findViewById(R.id.sessionManagementEditButton);
            holder.checkBox = (CheckBox) row.findViewById(R.id.sessionManagementCheckBox);
            row.setTag(holder);
        } else {
            holder = (SessionHolder) row.getTag();
        }
        // With no cursor yet, the row is returned without binding.
        if (cursor != null) {
            cursor.moveToPosition(position);
            final Integer sessionID = cursor.getInt(cursor.getColumnIndex("_id"));
            String sessionDateTime = cursor.getString(cursor.getColumnIndex("datetime"));
            final int sessionColumns = cursor.getInt(cursor.getColumnIndex("sessionColumnAmount"));
            // If parsing fails, the row shows the current time instead of the stored one.
            Date parseDate = new Date();
            try {
                parseDate = simpleDateFormatSQL.parse(sessionDateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final String trimedSessionDateTime = simpleDateFormat.format(parseDate);
            holder.sessionDateTime.setText(trimedSessionDateTime);
            // Checkbox state comes from the id list, not from the recycled view. The listener
            // left from the row's previous session is dropped first, so setting the state does
            // not change that session's check.
            holder.checkBox.setOnCheckedChangeListener(null);
            if (checkList.contains(sessionID)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, EditSessionActivity.class);
                    // These extras match those EditSessionActivity reads: the session id, the
                    // column count and the formatted date for its header.
                    intent.putExtra(ExtraName.editSessionExtra, sessionID);
                    intent.putExtra(ExtraName.editSessionColumnsExtra, sessionColumns);
                    intent.putExtra(ExtraName.editSessionDateExtra, trimedSessionDateTime);
                    context.startActivity(intent);
                }
            });

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // add in arraylist the ID of the list
                        if(!checkList.contains(sessionID)) {
                            checkList.add(sessionID);
                        }
                    } else {
                        if(checkList.contains(sessionID)) {
                            // sessionID is an Integer, so this calls remove(Object) and removes
                            // the id by value, not an element by index.
                            checkList.remove(sessionID);
                        }
                    }
                }
            });

            // Tapping the row or its date toggles the checkbox, which fires the listener above.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.performClick();
                }
            });
            holder.sessionDateTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.performClick();
                }
            });
        }
        return row;

    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Keeps getView's cursor in step with the base adapter's.
        this.cursor = c;
        return super.swapCursor(c);
    }

    public int getCheckedCount() {
        return this.checkList.size();
    }

    public ArrayList<Integer> getCheckedList() {
        return this.checkList;
    }

    static class SessionHolder {
        TextView sessionDateTime;
        Button editButton;
        CheckBox checkBox;
    }


}
