/*
 * Turns each caliper message into output. Command replies set the battery or serial-number
 * strings, and every other message is parsed as a reading. A reading is converted to the selected
 * unit, checked against the configured limits, stored through the content provider, then spoken
 * and shown. startRecording and stopRecording decide whether readings are stored, and
 * setUpdateCells switches storage from inserting rows to overwriting a run of existing ones.
 * activityClosed and activityOpen choose between a toast and a refresh broadcast. The owning
 * CaliperIntentService supplies GPS values for each stored reading.
 */
package nz.co.zaldelor.welcaliper.caliperservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.GridView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

import nz.co.zaldelor.welcaliper.utility.DatabaseManager;
import nz.co.zaldelor.welcaliper.utility.ExtraName;
import nz.co.zaldelor.welcaliper.utility.RefreshTask;
import nz.co.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider;
import nz.co.zaldelor.welcaliper.utility.SerialStatusTask;

public class OutputManager implements TextToSpeech.OnInitListener {

    TextToSpeech tts;
    Context context;
    CaliperIntentService caliperIntentService;
    DatabaseManager databaseManager;
    GridView gridView;

    int columns = 2;
    int currentColumn = 0;
    /**
     * True between startRecording and stopRecording; only then do in-range readings reach the
     * database.
     */
    boolean ifWriteToDB = false;
    long sessionID;
    /**
     * True while the recording screen is closed, so readings are shown as toasts instead of being
     * broadcast to it.
     */
    boolean displayNote = false;
    SharedPreferences sharedPreferences;
    /**
     * One toast is reused, so a new reading replaces the text on screen.
     */
    Toast toast;
    String batteryStatus = "";
    String serialNumber = "";
    /**
     * Time in ms of the last message of any kind, exposed by getLastMessageTime.
     */
    long lastMessage;
    /**
     * Set when an update run ends by inserting a new row; getUpdatePosition then reports -2.
     */
    boolean lastUpdate = false;

    final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

    /**
     * Update mode holds the row _id to overwrite next, the _id at which overwriting stops, and the
     * matching grid position. A value of -1 in all three means readings are appended.
     */
    int updateLocation = -1;
    int updateLocationEnd = -1;
    int position = -1;
    /**
     * Bound to the looper of the thread that builds this object, which is the service's main
     * thread because CaliperIntentService builds it in onCreate. Toasts posted from the serial
     * reader thread therefore run there.
     */
    Handler handler = new Handler();
    ArrayList<String> array = new ArrayList<String>();






    public OutputManager(Context context, DatabaseManager databaseManager){
        this.context = context;
        // The context must be the CaliperIntentService itself, because its GPS getters are read
        // for each stored reading; any other context fails this cast.
        this.caliperIntentService = (CaliperIntentService)context;
        this.databaseManager = databaseManager;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // TextToSpeech starts asynchronously and calls onInit once its engine is ready.
        if (tts == null)
            tts = new TextToSpeech(context, this);

    }



    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {

            // Speech uses the device's current locale; if its voice data is missing or
            // unsupported, the TTS data installer is opened.
            int result = tts.setLanguage(context.getResources().getConfiguration().locale);

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                // FLAG_ACTIVITY_NEW_TASK is required because the context is a service, not an
                // activity.
                installTTSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installTTSIntent);
            }
        }
    }

    public void activityClosed(){
        displayNote = true;
    }

    public void activityOpen(){
        displayNote = false;
    }

    public void printStatus(String message) {
        System.out.println(message);

    }

    public void printError(String message) {
        System.out.println(message);
    }

    public String getBatteryStatus(){
        return batteryStatus;
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    public void resetDeviceStats(){
        batteryStatus = "";
        serialNumber = "";
    }

    public long getLastMessageTime(){
        return lastMessage;
    }

    /**
     * Expects a whole line that still has its two-character terminator. An '=' as the third
     * character marks a command reply: "BC=" sets the battery string, and "SN=" sets the serial
     * number and broadcasts SERIAL_STATUS_INTENT so a status view can refresh. Any other message
     * is treated as a reading.
     */
    public void displayMeasurement(String message) {
        lastMessage = System.currentTimeMillis();
        // Need to check to see if there is a command inside the string
        if (message.substring(2,3).equals("=")){
            if (message.substring(0,3).equals("BC=")){
                // getCommandResult drops the three-character prefix and the terminator, so "BC=85"
                // followed by CR LF gives "85".
                batteryStatus = getCommandResult(message);
            }
            else if (message.substring(0,3).equals("SN=")){
                serialNumber = getCommandResult(message);
                context.sendBroadcast(new Intent(new SerialStatusTask().SERIAL_STATUS_INTENT));
            }
        }
        // Normal measurement
        else {


            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);

            // Holds the position from before this reading, because update mode below may advance
            // or reset the field; the broadcast reports both values.
            int newPosition = position;



            // The terminator is cut and every character except digits, '.', '-' and ',' is
            // removed. For example, "12.70 mm" plus CR LF becomes 12.7 as a number and "12.70" as
            // text.
            Double currentValue = Double.parseDouble(removeUnit(stripEnd(message)));
            String currentValueText = removeUnit(stripEnd(message));

            String convertedUnits = "mm";
            String unitType = sharedPreferences.getString("unit_type_list_preference", "mm");
            // For inches the millimetre value is divided by 25.4 and the text is reformatted to
            // exactly four decimal places, so 50.8 mm becomes 2, shown as "2.0000".
            if (unitType.equals("in")){
                currentValue = currentValue/25.4;
                convertedUnits = "in";
                System.out.println("currentValue" + currentValue);

                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(4);
                df.setMinimumFractionDigits(4);

                currentValueText = df.format(currentValue);

            }


            // Insert the Value within the sections to display

            if (ifWriteToDB) {

                // Insert the Value within the session section - If it is between customer limits
                double minValue = Double.parseDouble(sharedPreferences.getString("min_value_limit", "0"));
                double maxValue = Double.parseDouble(sharedPreferences.getString("max_value_limit", "0"));

                // Limits are read as strings on every reading and compared in the selected unit,
                // after any inch conversion. Both ends are inclusive: with limits 10 and 20,
                // readings of 10, 15 and 20 are stored, while 20.01 is only announced as invalid.
                if ((minValue < currentValue && currentValue < maxValue) || (currentValue == minValue) || (currentValue == maxValue)) {
                    ContentValues values = new ContentValues();

                    values.put("measurement", currentValueText);
                    values.put("frgnsession", (int) sessionID);

                    // A location is attached only if a fix has been recorded (accuracy is not -1)
                    // and that fix is under 10 s old.
                    if (caliperIntentService.getGPSAccuracy() != -1 && caliperIntentService.getLastGPSUpdateValid()){
                        values.put("latitude", caliperIntentService.getLat());
                        values.put("longitude", caliperIntentService.getLong());
                        values.put("accuracy", caliperIntentService.getGPSAccuracy());
                    }

                    // In update mode each reading overwrites row updateLocation, then
                    // updateLocation and position each advance by one. Once updateLocation equals
                    // updateLocationEnd, the next reading is inserted as a new row and update mode
                    // ends. Example: after setUpdateCells(5, 7, 2), the first reading updates row
                    // 5 (now 6, position 3). The second updates row 6 (now 7, position 4) and
                    // posts the finished toast, and the third is inserted and sets lastUpdate. A
                    // start of 0 or below behaves like append mode.
                    if (updateLocation > 0) {
                        if (updateLocation == updateLocationEnd){
                            context.getContentResolver().insert(SQLiteDatabaseAccessContentProvider.CONTENT_URI, values);
                            updateLocation = -1;
                            updateLocationEnd = -1;
                            position = -1;
                            lastUpdate = true;
                        }
                        else {
                            lastUpdate = false;
                            Uri uri = SQLiteDatabaseAccessContentProvider.CONTENT_URI;
                            context.getContentResolver().update(uri, values, "_id =? ", new String[]{Long.valueOf(updateLocation).toString()});
                            updateLocation++;
                            position++;
                            if (updateLocation == updateLocationEnd){
                                // Posted to the handler because this code runs on the thread that
                                // delivers serial data.
                                handler.post(new Runnable(){
                                    public void run(){
                                        Toast.makeText(context, "Updating Cells Finished", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Append mode: the reading becomes a new row in the current session.
                        lastUpdate = false;
                        context.getContentResolver().insert(SQLiteDatabaseAccessContentProvider.CONTENT_URI, values);
                    }



                    if (sharedPreferences.getBoolean("speak_measurement", false)){
                        // Spoken as the unformatted double, such as 2.0 rather than "2.0000";
                        // QUEUE_FLUSH cuts off any reading still being spoken.
                        tts.speak(currentValue.toString(),TextToSpeech.QUEUE_FLUSH, null);
                    }
                } else {
                    if (sharedPreferences.getBoolean("speak_measurement", false)){
                        tts.speak("Invalid Reading",TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            }
            else {
                if (sharedPreferences.getBoolean("speak_measurement", false)){
                    tts.speak(currentValue.toString(),TextToSpeech.QUEUE_FLUSH, null);
                }
            }

            // While the screen is open, REFRESH_DATA_INTENT carries the reading's text. In update
            // mode it also carries the position before and after this reading, plus the value, so
            // the grid can change that cell.
            if (displayNote == false) {

                Intent databaseRefreshIntent = new Intent(RefreshTask.REFRESH_DATA_INTENT);
                databaseRefreshIntent.putExtra(ExtraName.measurementExtra, currentValueText);

                if (newPosition != -1) {

                    databaseRefreshIntent.putExtra(ExtraName.updateMeasurementID, newPosition);
                    databaseRefreshIntent.putExtra(ExtraName.updateMeasurementPosition, position);
                    databaseRefreshIntent.putExtra(ExtraName.updateMeasurementValue, currentValueText);
                }

                context.sendBroadcast(databaseRefreshIntent);
            }

            // Show the measurement as a toast while the activity is closed
            if (displayNote == true) {
                displayNote(currentValueText + convertedUnits, false);
            }

        }
        // Counted for every message, command replies included.
        currentColumn++;

}

    /**
     * Stored as given; the next readings apply them as described in displayMeasurement.
     */
    public void setUpdateCells(int updateLocation, int updateLocationEnd, int position){
        this.updateLocation = updateLocation;
        this.updateLocationEnd = updateLocationEnd;
        this.position = position;

    }

    public void disableUpdateCells(){
        this.updateLocation = -1;
        this.updateLocationEnd = -1;
        this.position = -1;
    }

    /**
     * Update mode is judged by updateLocation alone.
     */
    public boolean isUpdateMode(){
        if (updateLocation == -1)
            return false;
        return true;
    }

    private String getCommandResult(String message) {
        // Assumes a three-character prefix and a two-character terminator, so "SN=1234" plus CR LF
        // yields "1234".
        return message.substring(3, message.length()-2);
    }

    /** Remove the trailing line terminator **/
    public String stripEnd(String currentMessage){
        return currentMessage.substring(0, currentMessage.length()-2);
    }

    /**
     * Both branches post to the handler, so the toast is created and changed on the handler's
     * thread. The first call creates the toast, and later calls only change its text and duration
     * before showing it again.
     */
    public void displayNote(final String output, final boolean longDuration){
        if (toast != null){

            handler.post(new Runnable() {
                public void run() {
                    toast.setText(output);

                    if (longDuration)
                        toast.setDuration(Toast.LENGTH_LONG);
                    else
                        toast.setDuration(Toast.LENGTH_SHORT);

                    toast.show();
                }
            });

        }
        else {
            handler.post(new Runnable() {
                public void run() {
                    if (longDuration) {
                        toast = Toast.makeText(context, output, Toast.LENGTH_LONG);

                    } else {
                        toast = Toast.makeText(context, output, Toast.LENGTH_SHORT);
                    }

                    toast.show();
                }
            });
        }

    }

    public void startRecording(int id){
        sessionID = id;
        ifWriteToDB = true;
        // Column count comes from the same string preference the service reads, default "2".
        columns = Integer.parseInt(sharedPreferences.getString("column_list_preference", "2"));
    }

    public void stopRecording(){
        ifWriteToDB= false;
    }

    /**
     * Returns -2 right after an update run ends with an insert; otherwise it returns the current
     * grid position, which is -1 outside update mode.
     */
    public int getUpdatePosition(){
        if (lastUpdate)
            return -2;

        return position;
    }

    public String removeUnit(String message){
        String strippedMessage = "";

        for (char c : message.toCharArray()){
            // Keeps only digits, '.', '-' and ',', a decimal comma read as '.'. For example,
            // "-1.25 mm" and "-1,25 mm" become "-1.25".
            if ((c >= '0' && c <= '9') | c == '.' | c == '-' | c == ',') {
                strippedMessage  = strippedMessage.concat(String.valueOf(c == ',' ? '.' : c));
            }
        }

        return strippedMessage;
    }

    /**
     * Shuts down the speech engine and frees the tone generator; neither can be used afterwards.
     */
    public void unRegister(){
        if (tts != null){
            tts.shutdown();
        }
        toneGenerator.release();
    }
}
