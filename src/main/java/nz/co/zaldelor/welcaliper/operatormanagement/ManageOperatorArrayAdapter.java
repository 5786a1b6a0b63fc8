/*
 * Binds a list of Operator objects to rows that show each operator's first name and an edit
 * button. Rows are reused through a holder kept in the view tag. The edit button opens AddOperator
 * with the operator's ID as the edit extra, which puts that screen in edit mode.
 */
package nz.co.zaldelor.welcaliper.operatormanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.zaldelor.welcaliper.Operator;
import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.utility.ExtraName;

public class ManageOperatorArrayAdapter extends ArrayAdapter<Operator> {

	int layoutResourceId;
	Context context;
	ArrayList<Operator> data;

	public ManageOperatorArrayAdapter(Context context, int layoutResourceId, ArrayList<Operator> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}
	
	static class OperatorHolder {
		TextView description;
		Button editButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OperatorHolder holder = null;
		View row = convertView;
		if (convertView == null) {
			// The context given to the constructor must be an Activity, both for this inflater and
			// for starting AddOperator below.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new OperatorHolder();
			holder.description = (TextView) row.findViewById(R.id.operatorFirstName);
			holder.editButton = (Button) row.findViewById(R.id.operatorEditButton);
			row.setTag(holder);
		} else {
			holder = (OperatorHolder) row.getTag();
		}
		
		String sValue = data.get(position).firstName; // Get the data item
		// The name view is looked up by ID and may be missing from the layout, so the text is set
		// only when it was found.
		if (holder.description != null) {
			holder.description.setText(sValue);
		}
				
		// The listener is set again on every bind because a reused row may now show a different
		// position; when clicked, it reads the operator from data using the position captured
		// here.
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			Activity activity = (Activity) context;
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, AddOperator.class);
				// Pass along the primary key ID
				i.putExtra(ExtraName.editUserExtra, data.get(position).ID);
				activity.startActivity(i);				
			}
		});
 		
		return row;
	}

}
