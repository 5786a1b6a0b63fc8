/*
 * Shows the measurements of the current caliper session in a grid whose first column is a row ID
 * and whose other columns (up to three) hold values. It also shows a header grid, a large readout
 * of the latest or chosen-column value, and battery, serial number, activity and GPS indicators.
 * Nothing loads until the bound CaliperIntentService connects: that callback adopts the service's
 * session ID, starts a CursorLoader over that session's rows and builds the grid listeners, so
 * most paths that use `local` rely on binding having finished. Broadcast receivers feed new-data,
 * update-mode, status and GPS changes into the views, and a Bluetooth disconnect of the chosen
 * device or the adapter switching off ends the screen through onBackPressed.
 */
package nz.co.zaldelor.welcaliper.grid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import nz.co.zaldelor.welcaliper.R;
import nz.co.zaldelor.welcaliper.caliperservice.CaliperIntentService;
import nz.co.zaldelor.welcaliper.utility.DatabaseManager;
import nz.co.zaldelor.welcaliper.utility.ExtraName;
import nz.co.zaldelor.welcaliper.utility.PreferenceNameHolder;
import nz.co.zaldelor.welcaliper.utility.RefreshTask;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;
import nz.co.zaldelor.welcaliper.utility.SerialStatusTask;

public class CaliperGridActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, TextToSpeech.OnInitListener {
	/**
	 * Loader ID passed to initLoader once the service connects; onCreateLoader does not read it.
	 */
	private static final int URL_LOADER = 1;
	private DatabaseManager databaseManager;
	/**
	 * Created in the constructor, scheduled in onCreate and cancelled in onDestroy; its task runs
	 * on a timer thread, not the UI thread.
	 */
	private Timer checkStillConnected;
	private Cursor cursor;
	private GridView gridView;
	private CaliperGridCustomCursorAdapter adapter;
	private LoaderManager loaderManager;
	/**
	 * Service instance taken from the binder; null before onServiceConnected and again after
	 * onServiceDisconnected.
	 */
	private CaliperIntentService local;
	private GridView menuGridView;
	private ImageView activityImageView;
	private ProgressBar batteryProgressBar;
	private TextView serialNumberTextView;
	private DataUpdateReceiver dataUpdateReceiver;
	private boolean dataUpdateReceiverRegistered;
	/**
	 * settingsColumns is the number of measurement columns (capped at 3); displayColumnNumber
	 * picks the column the large readout follows, where 0 means every new value.
	 */
	private int sessionID,settingsColumns,displayColumnNumber;
	private TextView topMeasurement;
	/**
	 * Set true by setupGUI; decides whether the session ID is saved and restored across
	 * recreation.
	 */
	private boolean started;
	private boolean finishedWithCurrentSession;
	private SharedPreferences sharedPreferences;
	private LinearLayout mainScreenLinearLayout;
	/**
	 * -1 until the first data broadcast; the timer compares the time since this stamp against a
	 * 300 ms window.
	 */
	private long lastMeasurementTime;
	private ImageView imageViewGPS;
	private TextToSpeech tts;
	/**
	 * Kept so each new toast cancels the previous one instead of stacking behind it.
	 */
	private Toast updateToast;

	@Override
	public void onInit(int status) {
		// Sets speech to the device locale; when the engine lacks data for it or does not support
		// it, the engine's install screen is opened.
		if (status == TextToSpeech.SUCCESS) {
			int result = tts.setLanguage(getResources().getConfiguration().locale);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Intent intent = new Intent();
				intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(intent);
			}
		}
	}
	
	public CaliperGridActivity() {
		super();
		// -1 marks "no measurement seen", so the activity indicator is set inactive from the first
		// timer tick.
		lastMeasurementTime = -1;
		checkStillConnected = new Timer();
	}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_caliper_grid);
	
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Receives serial status broadcasts (battery level and serial number)
			IntentFilter filterSerial = new IntentFilter(new SerialStatusTask().SERIAL_STATUS_INTENT);
			// Registered here and removed only in onDestroy, so status updates keep arriving while
			// the screen is paused.
			registerReceiver(serialNumberReceiver, filterSerial);
			
			// These link events arrive for every Bluetooth device; connectedMReceiver filters them
			// by the saved address.
			IntentFilter filterBluetooth = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			filterBluetooth.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	        registerReceiver(connectedMReceiver, filterBluetooth);
	        
	        IntentFilter BTfilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	        registerReceiver(bluetoothReceiver, BTfilter);
			
			// Creation is asynchronous; onInit runs later with the engine status.
			tts = new TextToSpeech(this, this);
			
			//Battery and serial number receiver/identifiers
			batteryProgressBar = (ProgressBar) findViewById(R.id.gridViewBatteryProgressBar);
			serialNumberTextView = (TextView) findViewById(R.id.gridViewSerialNumberTextView);
	
			gridView = (GridView) findViewById(R.id.maindataGridView);
			menuGridView = (GridView) findViewById(R.id.menuGridView);
			// The header grid only labels columns and is not meant to take input.
			menuGridView.setEnabled(false);
			topMeasurement=(TextView) findViewById(R.id.gridViewLargeMeasurementTextView);
			// Needs sharedPreferences and topMeasurement, so it must follow their assignment.
			resizeTextOnUnit();
	
			databaseManager = new DatabaseManager(this);
	
			if(this.getIntent().getExtras()==null){
				System.out.println("Null");
			}
	
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			// Preferences are stored as strings and parsed here; a non-numeric value would throw
			// NumberFormatException. Only an upper cap is applied, and later division and modulo
			// by settingsColumns assume it is at least 1.
			String value =sharedPref.getString("column_list_preference", "2");
			settingsColumns = Integer.parseInt(value);
			value = sharedPref.getString("focus_column_list_preference", "0");
			displayColumnNumber = Integer.parseInt(value);
			if(settingsColumns>3){
				settingsColumns=3;
			}
	
			loaderManager = getSupportLoaderManager();
	
			// For the cursor adapter, specify which columns go into which views
			String[] fromColumns = { "measurement" };
			int[] toViews = { android.R.id.text1 }; // The TextView in simple_list_item_1
	
			// Create an empty adapter we will use to display the loaded data.
			// We pass null for the cursor, then update it in onLoadFinished()
			adapter = new CaliperGridCustomCursorAdapter(this,R.layout.simple_list_item_1,null,fromColumns, toViews, 0,settingsColumns);
			gridView.setAdapter(adapter);
	
			if (this.getIntent().hasExtra("CurrentSessionID")) {
				// Provisional value: onServiceConnected replaces it with the service's current
				// session before the loader starts.
				sessionID = this.getIntent().getExtras().getInt("CurrentSessionID");
			}
	
			// Flag 0 means binding does not create the service; onServiceConnected runs only once
			// the service exists.
			doBind();
			activityImageView = (ImageView) findViewById(R.id.gridViewActivityImageView);
			// Every 300 ms after a 300 ms delay, marks the activity indicator inactive when no
			// data broadcast arrived in the last 300 ms. For example, data at time t and a check
			// at t+350 turns it inactive, while a check at t+200 leaves it active.
			TimerTask resetSensor = new TimerTask() {
	
				@Override
				public void run() {
					if (lastMeasurementTime == -1 | System.currentTimeMillis()-lastMeasurementTime>300){
						// The view may only be touched on the UI thread, so the change is posted
						// there.
						runOnUiThread(new Runnable(){
							public void run(){
								activityImageView.setImageResource(R.drawable.circlenotactive);
							}
						});
					}
	
				}
			};
	
			checkStillConnected.schedule(resetSensor,300,300);
			
			mainScreenLinearLayout = (LinearLayout) findViewById(R.id.mainScreenLinearLayout);
			imageViewGPS = (ImageView) findViewById(R.id.ImageViewGPSGrid);
			IntentFilter filterGPSUpdate = new IntentFilter(RefreshTask.REFRESH_GPS_INTENT);
			this.registerReceiver(GPSReceiver, filterGPSUpdate);

			// Sets the GPS icon and background from the current state before any GPS broadcast
			// arrives.
			checkGPSVisualScreen();
			IntentFilter filterNoGPSUpdate = new IntentFilter(RefreshTask.REFRESH_NO_GPS_INTENT);
			this.registerReceiver(NOGPSReceiver, filterNoGPSUpdate);
		}

		/**
		 * Inches show four decimals in 70-point text and millimetres two decimals in 90-point
		 * text, so the placeholder fits the readout. Also runs in onResume, so a unit change made
		 * elsewhere takes effect on return.
		 */
		private void resizeTextOnUnit(){
		
			String value =sharedPreferences.getString("unit_type_list_preference", "mm");
		 	if(value.equals("in")){
				topMeasurement.setText("0.0000");
				topMeasurement.setTextSize(70.0f);
				System.out.println("Update Grid Text Size- small");
			}else{
				topMeasurement.setText("0.00");
				topMeasurement.setTextSize(90.0f);
				System.out.println("Update Grid Text Size- Big");
			}
		 	System.out.println("Update Grid Text Size");


		}
		
		
		/**
		 * Only acts when the GPS-measurement preference is on; otherwise the icon is hidden. The
		 * background shows the measurement frame when the GPS provider is enabled and a solid
		 * colour when it is not.
		 */
		private void checkGPSVisualScreen(){
			if (sharedPreferences.getBoolean("GPS_measurement_checkBox",false)){
				System.out.println("GPS ON Check BOX");
				imageViewGPS.setVisibility(View.VISIBLE);
				
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if (mainScreenLinearLayout != null) {
					System.out.println("MainScreenLinLayout");
					if (gpsEnable) {
						mainScreenLinearLayout.setBackgroundResource(R.drawable.measurementframe);
						System.out.println("GPS");

					} else {
						System.out.println("NO GPS");
						mainScreenLinearLayout.setBackgroundColor(Color.RED);
						mainScreenLinearLayout.setBackgroundColor(Color.parseColor("#D69404"));
						imageViewGPS.setImageResource(R.drawable.gpssatelitecross);
					}
				}

				// Icon choice: no service or provider off gives the cross, provider on with a
				// valid last fix gives the satellite, and provider on without a valid fix gives
				// the no-lock icon.
				if(local!=null){
					if(gpsEnable){
						if(local.getLastGPSUpdateValid()){
							imageViewGPS.setImageResource(R.drawable.gpssatelite);
						}else{
							imageViewGPS.setImageResource(R.drawable.gpssatelitenolock);
						}
					}else{
						imageViewGPS.setImageResource(R.drawable.gpssatelitecross);
					}
				}else{
					imageViewGPS.setImageResource(R.drawable.gpssatelitecross);
				}


			}else{
				imageViewGPS.setVisibility(View.INVISIBLE);
			}
		}




		/**
		 * Runs from onServiceConnected, so listeners and column counts exist only after binding,
		 * and every reconnect sets them again.
		 */
		private void setupGUI(){
	
			gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				public void onItemSelected(AdapterView<?> arg0, View v, int index, long arg3) {
				}
	
				public void onNothingSelected(AdapterView<?> arg0) {
					// Jumps back to the last cell and leaves update mode.
					int scrollRow = gridView.getCount()-1;
					gridView.requestFocusFromTouch();
					gridView.setSelection(scrollRow );
					disableUpdate();
				}
	
	
			});
	
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id){
					// Long press starts update mode for the pressed cell. Grid rows hold
					// settingsColumns+1 cells with the ID first, and x removes one ID cell per
					// full row plus one: with 2 columns, index 4 (row 1, column 1) gives x = 4-1-1
					// = 2. For that cell y works out to id + count - 2.
					int count = adapter.getDataCount();	 
					// Map the grid index (which includes the ID column) to measurement row and column
					int y = (int) ( (  ((id)-((index/(settingsColumns+1)) * settingsColumns -1)) + (count) )- (index%(settingsColumns+1)) );
					int x = index-(index / (settingsColumns+1)) - 1;
					local.setUpdateCells(((int)id), y, x);
					int scrollRow = index;
					gridView.requestFocusFromTouch();
					gridView.setSelection(scrollRow );
	
	
					if(updateToast!=null){
						updateToast.cancel();
					}
					updateToast = Toast.makeText(CaliperGridActivity.this, "Updating Cells", Toast.LENGTH_SHORT);
					updateToast.show();
					return true;// consume the long click
				}
			});
	
	
	
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	
	
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int index,
						long arg3) {
					// Any short tap returns to the last cell and cancels update mode.
					int scrollRow = gridView.getCount()-1;
					gridView.requestFocusFromTouch();
					gridView.setSelection(scrollRow );
					disableUpdate();
	
				}
			});
	
			// Column Names for menu.
			ArrayList<String> menu = new ArrayList<String>();
			menu.add("ID");
			for (Integer n=1; n < settingsColumns+1; n++){ 
				menu.add(n.toString());
			}
	
			// Header row adapter; its size sets the column count of both grids
			final ArrayAdapter<String> menuNames = new ArrayAdapter<String>(
					CaliperGridActivity.this, R.layout.simple_list_item_header_1, menu);
			// Both grids take the same column count, so the header stays aligned with the data.
			menuGridView.setNumColumns(menuNames.getCount());
			this.gridView.setNumColumns(menuNames.getCount());
			menuGridView.setAdapter(menuNames);
			started=true;
	
		}
	
		private void disableUpdate() {
			// Does nothing outside update mode. When it does act, it scrolls to the last item, and
			// an empty grid is treated as count 1 so the selection is 0 rather than -1.
			if (local.isUpdateMode()){
				local.disableUpdateCells();
				int count = adapter.getCount();
				if(count == 0){
					count = 1;
				}
				int scrollRow = count;
				this.gridView.requestFocusFromTouch();
				gridView.setSelection(scrollRow -1);
	
				if(updateToast!=null){
					updateToast.cancel();
				}
	
				updateToast = Toast.makeText(CaliperGridActivity.this, "Canceled Updating Cells", Toast.LENGTH_SHORT);
				updateToast.show();
			}
	
		}
	
		private void doBind() {
			// Paired with unbindService in onPause; onResume binds again each time.
			bindService(new Intent(this,CaliperIntentService.class), mConnection, 0);
		}
	
		//Resume the connection to the service
		public void onResume() {
			resizeTextOnUnit();
			// Data broadcasts are handled only between onResume and onPause; the flag prevents a
			// second registration.
			if (!dataUpdateReceiverRegistered) {
				dataUpdateReceiver = new DataUpdateReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(RefreshTask.REFRESH_DATA_INTENT);
				this.registerReceiver(dataUpdateReceiver, filter);
				dataUpdateReceiverRegistered = true;
			}
			// Before the service connects, onServiceConnected refreshes the GPS view instead.
			if(local!=null){
				checkGPSVisualScreen();
			}
			doBind();
			super.onResume();
		}
	
		public void onPause() {
			if (dataUpdateReceiverRegistered) {
				unregisterReceiver(dataUpdateReceiver);
				dataUpdateReceiverRegistered = false;
			}
			if(local!=null){
				// The service is told about the pause before the binding is released.
				local.activityPause();
			}
			unbindService(mConnection);
			super.onPause();
		}
	
		@Override
		protected void onDestroy() {
			// Cancelling the timer first stops further posts to the UI thread after destruction.
			checkStillConnected.cancel();
			if (cursor != null) {
				cursor.close();
			}
			if (connectedMReceiver != null) {
	            unregisterReceiver(connectedMReceiver);
	        }
	        if (bluetoothReceiver != null) {
	            unregisterReceiver(bluetoothReceiver);
	        }
			// These receivers were registered in onCreate, so they are removed only here.
			unregisterReceiver(serialNumberReceiver);
			unregisterReceiver(GPSReceiver);
			unregisterReceiver(NOGPSReceiver);
			databaseManager.closeReadableDatabase();
			// Releases the speech engine created in onCreate.
			tts.shutdown();
			super.onDestroy();
		}
	
		@Override
		public void onBackPressed() {
			// Before the service connects there is no recording to end.
			if (local != null) {
				// Notifies the service that the screen is closing, marks the session finished, and
				// then stops recording, in that order.
				local.activityClosed();
				finishedWithCurrentSession = true;
			    local.stopRecording();
			}
			    super.onBackPressed();
		            }
	
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			if (savedInstanceState != null) {
				// The session ID is saved and restored only when setupGUI had already run.
				started = savedInstanceState.getBoolean("CurrentState");
				finishedWithCurrentSession = savedInstanceState.getBoolean("CurrentFinishState");
				if (started) {
					sessionID = savedInstanceState.getInt("CurrentSessionID");
					// Also puts it back into the launch intent, which is where onCreate reads it.
					this.getIntent().putExtra("CurrentSessionID", sessionID);
				}
			}
		}
	
		// Save the variables if they re-rotate.
		@Override
		protected void onSaveInstanceState(Bundle savedInstanceState) {
			// Keys must match those read in onRestoreInstanceState.
			savedInstanceState.putBoolean("CurrentState", started);
			savedInstanceState.putBoolean("CurrentFinishState",
					finishedWithCurrentSession);
			if (started) {
				savedInstanceState.putInt("CurrentSessionID", sessionID);
			} 
			super.onSaveInstanceState(savedInstanceState);
		}
	
		/**
		 * A broadcast receiver to receive database updates from the Caliper
		 * Service.
		 *
		 */
		private class DataUpdateReceiver extends BroadcastReceiver {
			/**
			 * Two kinds of broadcast arrive here. One carries an update-mode edit, marked by the
			 * measurement-ID extra; the other signals new data, which lights the activity
			 * indicator and stamps the time for the timer.
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				// This has been sent from the update mode.
				if (intent.hasExtra(ExtraName.updateMeasurementID)){
					// With 0, any edited value is shown once the grid has data.
					if(displayColumnNumber==0){
						if (adapter.getCount()>0){
							topMeasurement.setText(intent.getStringExtra(ExtraName.updateMeasurementValue));
						}
					}else if (adapter.getCount()>0){
						// Otherwise the edit is shown only when position mod settingsColumns
						// equals the chosen column, with the last column mapped to remainder 0.
						// With 3 columns, choice 3 matches positions 3, 6, 9 and choice 1 matches
						// 1, 4, 7. A missing position defaults to -1, whose remainder is negative
						// and never matches.
						int checkMod = (displayColumnNumber);
						if(checkMod==settingsColumns){
							checkMod=0;
						}
						if((intent.getIntExtra(ExtraName.updateMeasurementPosition, -1)%settingsColumns)==checkMod){
							topMeasurement.setText(intent.getStringExtra(ExtraName.updateMeasurementValue));
						}
					}
				}

				else{
					activityImageView.setImageResource(R.drawable.circle);
					lastMeasurementTime = System.currentTimeMillis();
				}
	
	
			}
		}
	
		/**
		 * Creates the Loader for the measurements of the current session.
		 */
		@Override
		public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Now create and return a CursorLoader that will take care of creating a
			// Cursor for the data being displayed.
	
			String[] projection = { "_id",
					"measurement" };
			// Selects _id and measurement for rows of the current sessionID, passed as a string
			// argument, with no sort order. sessionID is read when the loader is created.
			return new CursorLoader(this, SQLiteDatabaseAccessContentProvider.CONTENT_URI, projection,
					"frgnsession =? ", new String[] { Integer.valueOf(sessionID).toString() }, null);
		}
	
		/**
		 * Callback that's invoked when the Loader is reset and its data is no
		 * longer available. Removes the reference to the old Cursor.
		 */
		@Override
		public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
			if (adapter != null) {
				adapter.swapCursor(null);
			}
		}
	
		/**
		 * Callback that's invoked when the Loader has finished loading. Swaps the
		 * new Cursor into the adapter, scrolls the grid and updates the large
		 * measurement display.
		 */
		@Override
		public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader,Cursor cursor) {
			// pastLength taken before the swap and cursorLength after it tell whether rows were
			// added; speech is triggered only on a change.
			if (adapter != null) {
				if (cursor != null) {
					boolean speak = false;
					int cursorLength;
					int pastLength = adapter.getCount();
					// Swap the new cursor in. (The framework will take care of closing the
					// old cursor once we return.)
					adapter.swapCursor(cursor);
					cursorLength = adapter.getCount();
					int count = adapter.getCount();
	
					// initLoader only runs after `local` is set, so the service is available here.
					if(local.isUpdateMode()){
						int position = local.getUpdatePosition();
						gridView.requestFocusFromTouch();
						// Converts a data position to a grid index by adding the leading ID cell
						// and one ID cell per full row: with 2 columns, position 3 gives 3 + 1 + 1
						// = 5. The result is clamped to the last cell.
						int scrollRow = position + (position / settingsColumns +1);
						if (scrollRow >(gridView.getCount()-1)){
							gridView.setSelection(gridView.getCount()-1);
						}else{
							gridView.setSelection(scrollRow );
						}
	
					}else{
						// Outside update mode the grid follows the newest cell; an empty grid is
						// treated as count 1 so the selection is 0.
						if(count==0){
							count = 1;
						}
						int scrollRow = count;
						gridView.requestFocusFromTouch();
						gridView.setSelection(scrollRow-1);
	
						if (cursorLength != pastLength) {
							if (sharedPreferences.getBoolean("speak_measurement", false)) {
								// speak only decides how the row number below is queued: when true
								// it is appended after 500 ms of silence, otherwise it replaces
								// anything already queued.
								speak = true;
							}
	
						}
	
	
						if(settingsColumns==1){
							// With one column the row number is count/2, so a count of 6 announces
							// row 3.
							Integer rowID = count/(settingsColumns+1);
							if(cursorLength != pastLength){
								if (sharedPreferences.getBoolean("speak_ID", false)) {
									if (speak){
										tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
										tts.speak(rowID.toString(), TextToSpeech.QUEUE_ADD, null);
									}else{
										tts.speak(rowID.toString(), TextToSpeech.QUEUE_FLUSH, null);
									}
								}
	
							}
	
						}else if ((count)%(settingsColumns+1)==2 ){
							// With several columns the row number is announced once per row, when
							// count mod (columns+1) is 2. With 3 columns and count 6, 6 mod 4 is 2
							// and row 6/4+1 = 2 is spoken.
							Integer rowID = ((count)/(settingsColumns+1))+1;
							if(cursorLength != pastLength){
								if (sharedPreferences.getBoolean("speak_ID", false)) {
									if (speak){
										tts.playSilence(500, TextToSpeech.QUEUE_ADD, null);
										tts.speak(rowID.toString(), TextToSpeech.QUEUE_ADD, null);
									}else{
										tts.speak(rowID.toString(), TextToSpeech.QUEUE_FLUSH, null);
									}
								}
	
							}
	
						}
	
					}
	
					// The large readout is not changed during update mode, because the receiver
					// sets it from the edited value.
					if (!local.isUpdateMode() && cursor.getCount() > 0) {
						if(displayColumnNumber==0){
							cursor.moveToLast();
							topMeasurement.setText(
									cursor.getString(cursor.getColumnIndex("measurement")));
						}else if (cursor.getCount() > 0){
							// Same column rule as the receiver, applied to the data count: with 2
							// columns and choice 2, checkMod is 0, so the readout updates at
							// counts 2, 4, 6.
							int checkMod = (displayColumnNumber);
							if(checkMod==settingsColumns){
								checkMod=0;
							}
							if(adapter.getDataCount()%(settingsColumns)==checkMod){
								cursor.moveToLast();
								topMeasurement.setText(
										cursor.getString(cursor.getColumnIndex("measurement")));
							}
	
						}
	
					}
	
				}
	
			}
	
		}
	
		//The Up button in the action bar behaves like the back button.
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				// The Up button takes the same path as Back, so it also stops recording.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
	
		//Caliper Service Connection
		private ServiceConnection mConnection = new ServiceConnection() {
	
			public void onServiceConnected(ComponentName className, IBinder localBinder) {
				// This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.  Because we have bound to a explicit service that we know is running in our own process, we can cast its IBinder to a concrete class and directly access it.
				local = ((CaliperIntentService.CaliperServiceBinder)localBinder).getService();
				// The service's session is adopted before initLoader, so the query filters on the
				// right session.
				sessionID = local.getCurrentSession();
				loaderManager.initLoader(URL_LOADER, null, CaliperGridActivity.this);
				setupGUI();
				// The loader and the grid are set up before the service is told the screen is
				// open.
				local.activityOpen();
	
				String battery = local.getBattery();
				if(!battery.equals("")){
					// The last character is dropped and the rest is parsed as the progress value;
					// an empty string leaves the bar unchanged, and a non-numeric remainder would
					// throw NumberFormatException.
					String batLevel = battery.substring(0, battery.length()-1);
					int bat = Integer.parseInt(batLevel);
					batteryProgressBar.setProgress(bat);
				}
	
				String currentServiceSerialNumber = local.getSerialNumber();
				if(!currentServiceSerialNumber.equals("")){
					String displaySN = "SN: "+currentServiceSerialNumber;
					serialNumberTextView.setText(displaySN);
				}
				
				checkGPSVisualScreen();

			}
	
			public void onServiceDisconnected(ComponentName className) {
				// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.  Because it is running in our same process, we should never see this happen.
				local=null;
			}
		};
	
	
	
		private final BroadcastReceiver serialNumberReceiver = new BroadcastReceiver() {
	
			@Override
			public void onReceive(Context context, Intent intent) {
				// Before the service connects, onServiceConnected shows the status instead.
				if (local == null) {
					return;
				}
				// Values are read from the service, not the intent. An empty battery string makes
				// substring(0, -1) throw, which is caught and leaves the bar unchanged.
				String battery = local.getBattery();
				try{
					int bat = Integer.parseInt(battery.substring(0,battery.length()-1));
					batteryProgressBar.setProgress(bat);
				}catch(StringIndexOutOfBoundsException e){
				}
				String currentServiceSerialNumber =local.getSerialNumber();
				// The serial number is shown even when empty, as "SN: ".
				String displaySN = "SN: ".concat(currentServiceSerialNumber);
				serialNumberTextView.setText(displaySN);
			}
	
		};
        private final BroadcastReceiver connectedMReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Links to other devices, such as a headset, leave the recording alone.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the device whose address is saved in preferences counts; any other device's
                // events are ignored.
                if (device == null || !device.getAddress().equals(sharedPreferences.getString(PreferenceNameHolder.selectedDevicePreferenceAddress, ""))) {
                    return;
                }
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    System.out.println("Connected");
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    System.out.println("Disconnected");
                    // Losing the caliper link ends the recording and leaves the screen through the
                    // Back path.
                    onBackPressed();
                }
            }
        };

        BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final Bundle extras = intent.getExtras();

                // A change of the adapter's own state carries EXTRA_STATE; switching Bluetooth off
                // closes the screen the same way as a disconnect.
                int connectionState = extras.getInt(BluetoothAdapter.EXTRA_STATE);

                if (connectionState == BluetoothAdapter.STATE_ON) {
                    System.out.println("Bluetooth Enabled Recevier");
                } else if (connectionState == BluetoothAdapter.STATE_OFF) {
                    System.out.println("Bluetooth Not-Enabled Recevier");
                    onBackPressed();
                }

            }
        };
		private BroadcastReceiver NOGPSReceiver = new BroadcastReceiver(){
	
			// Without a fix the icon depends on the provider: no-lock when GPS is enabled, cross
			// when it is off.
			public void onReceive(Context context, Intent intent) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(gpsEnable){
					imageViewGPS.setImageResource(R.drawable.gpssatelitenolock);
				}else{
					imageViewGPS.setImageResource(R.drawable.gpssatelitecross);
				}
	
			}
	
		};
		private BroadcastReceiver GPSReceiver = new BroadcastReceiver(){
	
			public void onReceive(Context context, Intent intent) {
				// A fix was reported, so the icon shows the locked satellite.
				imageViewGPS.setImageResource(R.drawable.gpssatelite);	
			}
	
		};
	
	}
