/*
 * Owns the SQLite schema for operators (the people table), sessions and measurements: it creates
 * and upgrades the tables and offers the inserts, lookups, deletes and CSV export used by the app
 * and the content provider. Measurements point at their session through frgnsession and sessions
 * at their operator through frgnoperatorid, with no declared foreign keys, so deleting methods
 * clear each table themselves. Writes fetch the writable database per call, while the
 * cursor-returning reads share one cached handle, dbReadable, which connectReadDatabase reopens
 * once closed. Several methods close the database or the whole helper when done, and because
 * SQLiteOpenHelper hands out one database object, that also closes the handle behind any cursor
 * obtained earlier.
 */
package nz.co.zaldelor.welcaliper.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nz.co.zaldelor.welcaliper.Operator;

public class SQLiteDatabaseHelper extends SQLiteOpenHelper {

	//The following name/type association is important and I use colName+type to identify the attribute in this class.

	//===================================================== DATABASE NAMES =====================================================================

	public static final String dbName = "welcaliper.db";

	//=============================================== People Table ======================================================

	public static final String peopleTable = "people";


	//==============================================Session Table ========================================================	

	public static final String sessionTable = "session";

	public static final String colSessionIdentifier = "sessionIdentifier";
	public static final String colSessionColumnAmount = "sessionColumnAmount";
	public static final String colSessionDateTime = "datetime";
	/**
	 * A select expression rather than a column: CURRENT_TIMESTAMP stores UTC, so this converts to
	 * local time and aliases the result back to datetime, letting
	 * getColumnIndex(colSessionDateTime) find it in query results.
	 */
	public static final String colSessionDateTimeConvert = "datetime(datetime , 'localtime') as " + colSessionDateTime;
	
	public static final String colSessionDevice = "devicemac";
	
	public static final String colSessionComment = "sessionComment";
	
	public static final String colSessionFrgnOperatorID = "frgnoperatorid";
	
	public static final String colSessionRecordedGPS = "recordedGPS";

	public static final String colSessionDateTimeConverted = "datetimeconverted";
	
	public static final String colSessionGPSLatitude = "latitude";
	public static final String colSessionGPSLongitude = "longitude";
	
	
	//==============================================Measurements Table ===================================================	

	public static final String measurementTable = "measurement";

	public static final String colMeasurementValue = "measurement";
	public static final String colMeasurementFrgnSession = "frgnsession";
	
	/**
	 * Latitude, longitude and accuracy are TEXT and may be NULL; getSessionDump writes a fix only
	 * when all three are present.
	 */
	public static final String colMeasurementGPSLatitude = "latitude";
	public static final String colMeasurementGPSLongitude = "longitude";
	public static final String colMeasurementGPSAccuracy = "accuracy";
	
	//=================================================== END Database Names/Column Names ========================================================

	//================================================ ID Definitions ================================

	public static final String colPeopleID = BaseColumns._ID;
	public static final String colPeopleFirstName = "firstname";
	public static final String colPeopleLastName = "lastname";

	/**
	 * All three tables key on BaseColumns._ID, and the cursor queries alias it as _id, the column
	 * Android's cursor adapters look for.
	 */
	public static final String colSessionID = BaseColumns._ID;

	public static final String colMeasurementID = BaseColumns._ID;

	//=============================================== END ID Definitions ============================

	//==========================Version	========================

	public static final int version = 5;

	//===================db and Context ========================

	Context context;  
	/**
	 * Shared readable handle for the cursor-returning queries; null until first use and possibly
	 * closed by other methods, which is why connectReadDatabase checks isOpen.
	 */
	SQLiteDatabase dbReadable;


	/**
	 * Opening is lazy: the file is created or upgraded only on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public SQLiteDatabaseHelper(Context context) {
		super(context, dbName, null, version);
		this.context = context;
		dbReadable = null;
	}

	/**
	 * Runs only when no database file exists and builds the version 5 schema directly, so each
	 * change added to onUpgrade must also appear here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(
				"CREATE TABLE " + peopleTable + " ("
						+ " " + colPeopleID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ colPeopleFirstName + " TEXT ,"
						+ colPeopleLastName + " TEXT);"
				);

		db.execSQL(
				"CREATE TABLE " + measurementTable + " ("
						+ " " + colMeasurementID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ colMeasurementValue + " TEXT , "
						+ colMeasurementFrgnSession + " INTEGER , "
						+ colMeasurementGPSLatitude + " TEXT ,"
						+ colMeasurementGPSLongitude + " TEXT ,"
						+ colMeasurementGPSAccuracy + " TEXT );"
				);

		// Indexes frgnsession, the column every per-session count, select and delete filters on.
		db.execSQL(
				"CREATE INDEX " + 
						colMeasurementFrgnSession+ "_" +"idx ON " +
						measurementTable+ "(" +
						colMeasurementFrgnSession+ ");"
				);

		// datetime defaults to CURRENT_TIMESTAMP, so createSession leaves it out.
		db.execSQL(
				"CREATE TABLE " + sessionTable + " ("
						+ " " + colSessionID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ colSessionDateTime + " DATETIME DEFAULT CURRENT_TIMESTAMP ,"
						+ colSessionColumnAmount + " INTEGER ,"
						+ colSessionFrgnOperatorID + " INTEGER ,"
						+ colSessionIdentifier + " TEXT , "
						+ colSessionComment + " TEXT , "
						+ colSessionRecordedGPS + " BOOLEAN );"
				);

		db.execSQL(
				"CREATE INDEX " + 
						colSessionFrgnOperatorID + "_" +"idx ON " +
						sessionTable + "(" +
						colSessionFrgnOperatorID + ");"
				);


		// Uses the db passed in, since SQLiteOpenHelper forbids calling getWritableDatabase from
		// inside onCreate; a fresh install thus starts with one operator row.
		writeDefaultOperator(db);

	}  

	@Override  
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {    
		// Cases fall through, so an old version runs every step from its own onward: from 1 to 3
		// recordedGPS is added and then the three measurement GPS columns, from 4 only the GPS
		// columns, and any other value runs nothing.
		switch (oldVersion){
		case 1:
		case 2:
		case 3:  
			 db.execSQL("ALTER TABLE " + sessionTable + " " + "ADD COLUMN " + colSessionRecordedGPS + " BOOLEAN ;");
		case 4:
					db.execSQL("ALTER TABLE " + measurementTable + " " + "ADD COLUMN " + colMeasurementGPSLatitude + " TEXT ;");
					db.execSQL("ALTER TABLE " + measurementTable + " " + "ADD COLUMN " + colMeasurementGPSLongitude + " TEXT ;");
					db.execSQL("ALTER TABLE " + measurementTable + " " + "ADD COLUMN " + colMeasurementGPSAccuracy + " TEXT ;");
		}
	}

	//establishes a reusable read connection to the db:
	private void connectReadDatabase(){
		// Reopen when never opened, or when close(), a per-method db.close() or
		// closeReadableDatabase has shut the shared object.
		if(dbReadable == null){
			dbReadable = this.getReadableDatabase();
		}
		else if(dbReadable.isOpen() == false){
			dbReadable = this.getReadableDatabase();
		}
	}



	//==========================People Table methods==========================>

	public void deleteOperator(int ID){

		// Sessions that still name this operator keep the ID, and getOperatorName then reports
		// them as Deleted User.
		SQLiteDatabase db = this.getWritableDatabase();
		String args[] = {Integer.valueOf(ID).toString()};
		db.delete(peopleTable, colPeopleID.concat(" =? "), args);
		db.close();
	}

	public int getPeople(){
		return 0;
	}

	//===================Add an operator:========================

	public long addOperator(ContentValues operator){
		// Returns the new row ID, or -1 when SQLite rejects the insert; the content provider
		// builds its returned operator URI from this value, so -1 ends up in that URI.
		SQLiteDatabase db = this.getWritableDatabase();
		long newID = db.insert(peopleTable, null, operator);
		db.close();
		return newID;
	}
	
	//===================Update an operator:========================
	
	public void updateOperator(Integer ID, String colPeopleFirstNameUpdate, String colPeopleLastNameUpdate){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues names = new ContentValues();
		names.put(colPeopleFirstName, colPeopleFirstNameUpdate);
		names.put(colPeopleLastName, colPeopleLastNameUpdate);
		db.update(peopleTable, names, colPeopleID + " = " + ID.toString(),null);
		db.close();
	}

	//==========================Session Table methods====================>

	private void writeDefaultOperator(SQLiteDatabase db){

		ContentValues values = new ContentValues();
		values.put(colPeopleFirstName, "Caliper");
		values.put(colPeopleLastName, "User");  
		db.insert(peopleTable, null, values);
	}
		
	//comment may be null
	public long createSession(int operatorID, final int sessionColumnAmount, final String identifier, final String comment, final boolean recordedGPS){

		// Returns the new session ID, or -1 on failure, and leaves the writable handle open.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(colSessionColumnAmount, sessionColumnAmount);
		values.put(colSessionFrgnOperatorID, operatorID);
		values.put(colSessionIdentifier, identifier);
		// A null comment is stored as SQL NULL and appears in the CSV export as the text null
		// between quotes.
		values.put(colSessionComment, comment);
		// The boolean is stored as 1 or 0, and getSessionDump turns on GPS output only for 1.
		values.put(colSessionRecordedGPS, recordedGPS);

		long id = db.insert(sessionTable, null, values);

		return id;
	}

	//=========================Measurement Table methods===============>
	
	//This method is for inserting measurements with GPS values NULL
	public long insertMeasurement(String measurement, long session){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(colMeasurementValue, measurement);
		// Session IDs must fit in an int, because the cast keeps only the low 32 bits.
		values.put(colMeasurementFrgnSession, (int) session);

		return db.insert(measurementTable, null, values);
	}
	//This method is for inserting measurements with GPS values (details stored in inputted values)
	public long insertMeasurement(ContentValues values){
		// The caller supplies every column, including frgnsession and any GPS values; the content
		// provider's measurement inserts land here.
		SQLiteDatabase db = this.getWritableDatabase();
		return db.insert(measurementTable, null, values);
	}

	//=========================Database insertion methods END=============>

	//=========================Database access methods==================>

	public Cursor getAllMeasurements(){
		// Reads every measurement row from the shared handle; the cursor stays valid only while
		// that handle is open.
		connectReadDatabase();
		return dbReadable.query(measurementTable, null, null, null, null, null, null);
	}

	public int getMeasurementCount(long Session){
		// Opens and closes its own handle, unlike getNumberOfSessionMeasurements, which counts the
		// same rows on dbReadable and leaves it open.
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = ("SELECT COUNT(*) FROM " + measurementTable + " WHERE " + colMeasurementFrgnSession + "= " + Integer.valueOf((int)Session).toString() + ";");
		String[] elements = {};
		Cursor count = db.rawQuery(sql, elements);
		// COUNT(*) always returns one row, so moveToFirst succeeds and a session with no
		// measurements gives 0.
		count.moveToFirst();
		int measurements = count.getInt(0);
		count.close();
		db.close();
		return measurements;
	}
	
	public Cursor getMeasurements(long Session){
		connectReadDatabase();
		Integer sessionInt = (int) Session;
		String sql = ("SELECT " + colMeasurementID + " as _id," + colMeasurementValue + " from " + measurementTable + " WHERE " + colMeasurementFrgnSession + "= " + sessionInt.toString() + ";");
		String[] sessionData = {};
		Cursor measurementsCursor = dbReadable.rawQuery(sql, sessionData);	
		return measurementsCursor;
	}

	public Cursor getOperatorDetailsCursor(int op){
		connectReadDatabase();
		String sql = ("Select " + colPeopleID + " as _id," + colPeopleFirstName + ", " + colPeopleLastName + " from " + peopleTable + " where " + colPeopleID + " = " + op);
		String[] operatorData = {};
		Cursor myCursor = dbReadable.rawQuery(sql, operatorData);
		return myCursor;
	}

	public int getNumberOfSessionMeasurements(int session){
		String sql;
		String[] measurementCount;
		int measurements;
		connectReadDatabase();
		// For a session with seven measurements this yields one row holding 7; the cursor is
		// closed but dbReadable stays open.
		sql = "Select count(*) as count from " + measurementTable + " where " + colMeasurementFrgnSession + " = " + Integer.valueOf(session).toString();
		measurementCount = new String[]{};
		Cursor myCursor = dbReadable.rawQuery(sql, measurementCount);
		myCursor.moveToFirst();
		measurements = myCursor.getInt(0);
		myCursor.close();
		return measurements;
	}

	/**
	 * Gives "First Last", or Deleted User when no people row has the ID, as after deleteOperator.
	 */
	private String getOperatorName(int id){
		connectReadDatabase();  
		String sql = ("Select " + colPeopleID + " as _id," + colPeopleFirstName + ", " + colPeopleLastName + " from " + peopleTable + " where " + colPeopleID + " = " + Integer.valueOf(id).toString());
		String[] operatorName = {};
		Cursor userCursor = dbReadable.rawQuery(sql, operatorName);
		String name ="Deleted User";
		if(userCursor.getCount() > 0){  
			userCursor.moveToFirst();
			name = getField(userCursor, colPeopleFirstName).concat(" ").concat(getField(userCursor, colPeopleLastName));
		}
		userCursor.close();
		return name;
	}

	/**
	 * Builds one session's CSV: a header line with local date and time, operator name and
	 * identifier (ending in a separator), a line with the comment, then the measurements laid out
	 * columnAmount to a row. The session row must exist and columnAmount must be at least 1, since
	 * the header reads and the row layout depend on them. With no measurements only the two header
	 * lines and a closing newline are produced.
	 */
	public String getSessionDump(int session){
		// closing current open db connection to ensure extraction of current data:
		close();

		String sessionString = Integer.valueOf(session).toString();
		StringBuilder sessionInfo = new StringBuilder();
		SQLiteDatabase readableDB = this.getReadableDatabase();
		//Session is being read:
		String sql = "Select "
						+	  colSessionID + " as _id, " 
						+ colSessionDateTimeConvert + ", " 
						+ colSessionFrgnOperatorID + " , " 
						+ colSessionColumnAmount + " , " 
						+ colSessionIdentifier + " , " 
						+ colSessionComment + " , "
						+ colSessionRecordedGPS
						+ " from " + sessionTable 
						+ " where " + colSessionID + " = " + sessionString;
		String[] sqlParameters = {};
		//The session details are received:
		Cursor dailySession = readableDB.rawQuery(sql, sqlParameters);

		//Opening the measurements for the specific session
		Cursor sessionMeasurements = readableDB.rawQuery("Select " 
				+	 colMeasurementID + " as _id," 
				+ colMeasurementValue  + " , " 
				+ colMeasurementGPSLatitude + " , " 
				+ colMeasurementGPSLongitude + " , " 
				+ colMeasurementGPSAccuracy	+
												" from " 
				+ measurementTable + " where " 
				+ colMeasurementFrgnSession + " = " 
				+ sessionString, sqlParameters);
		
		int measurementValueColumn = sessionMeasurements.getColumnIndex(colMeasurementValue);

		dailySession.moveToFirst();

		int columnAmount = dailySession.getInt(dailySession.getColumnIndex(colSessionColumnAmount));
		// Any recordedGPS value other than 1 turns off all GPS output for the export.
		boolean gpsDataRecorded = (1 == dailySession.getInt(dailySession.getColumnIndex(colSessionRecordedGPS))) ? true : false;
		System.out.println("NO GPS");
		System.out.println(gpsDataRecorded);
	
		// dt parses the local-time text from colSessionDateTimeConvert and am rewrites it in
		// 12-hour form, so 14:05:09 becomes 02:05:09 PM in an English locale.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",context.getResources().getConfiguration().locale);
		SimpleDateFormat am = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa",context.getResources().getConfiguration().locale);
		// If parsing fails the export carries the current time, since sessionDate starts as new
		// Date().
		Date sessionDate = new Date();
		try {
			sessionDate = dt.parse(dailySession.getString(dailySession.getColumnIndex(colSessionDateTime)));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		Utility.addCSVValue(sessionInfo, am.format(sessionDate));
		Utility.addCSVSeperator(sessionInfo);
		Utility.addCSVValue(sessionInfo, 
				this.getOperatorName(dailySession.getInt(dailySession.getColumnIndex(colSessionFrgnOperatorID))));
		Utility.addCSVSeperator(sessionInfo);
		Utility.addCSVValue(sessionInfo, dailySession.getString(dailySession.getColumnIndex(colSessionIdentifier)));
		Utility.addCSVSeperator(sessionInfo);
		Utility.addCSVNewLine(sessionInfo);
		Utility.addCSVValue(sessionInfo, dailySession.getString(dailySession.getColumnIndex(colSessionComment)));
		Utility.addCSVNewLine(sessionInfo);
		
		int latIndex = sessionMeasurements.getColumnIndex(colMeasurementGPSLatitude);
		int longIndex = sessionMeasurements.getColumnIndex(colMeasurementGPSLongitude);
		int acIndex = sessionMeasurements.getColumnIndex(colMeasurementGPSAccuracy);
		
		// 1-based position of the current value within its output row.
		int columnCount = 1;
		
		// One slot per row position holding latitude, longitude and accuracy; a full row prints
		// the fix from its first filled slot.
		String[][] gpsValues = new String[columnAmount][3];
		
		while (sessionMeasurements.moveToNext()) {
			Utility.addCSVValue(sessionInfo, sessionMeasurements.getString(measurementValueColumn));
			
			//GPS values are only stored when all three GPS columns hold data.
			//GPS data collected at this stage is stored in gpsValues, and later is written into the output stringbuilder
			if (gpsDataRecorded) {
				String tempLat = sessionMeasurements.getString(latIndex);
				String tempLong = sessionMeasurements.getString(longIndex);
				String tempAc = sessionMeasurements.getString(acIndex);
				// A fix missing any of the three parts leaves the slot null, so it is never
				// chosen.
				if (!((tempLat == null) | (tempLong == null) | (tempAc == null))) {
					gpsValues[columnCount-1][0] = tempLat;
					gpsValues[columnCount-1][1] = tempLong;
					gpsValues[columnCount-1][2] = tempAc;
				}
			}
			
			// The final value pads the row with separators up to columnAmount, then prints only
			// its own fix, not the row's earlier slots. With columnAmount 3 and five values a to
			// e, the second row is "d","e", with one padding comma.
			if (sessionMeasurements.isLast()) {
				while (columnCount != columnAmount) {
					Utility.addCSVSeperator(sessionInfo);
					columnCount++;
				}
				if (gpsDataRecorded) {
					String latitude = sessionMeasurements.getString(sessionMeasurements.getColumnIndex(colMeasurementGPSLatitude));
					String longitude = sessionMeasurements.getString(sessionMeasurements.getColumnIndex(colMeasurementGPSLongitude));
					String accuracy = sessionMeasurements.getString(sessionMeasurements.getColumnIndex(colMeasurementGPSAccuracy));
					if (!((latitude == null) | (longitude == null) | (accuracy == null))) {
						Utility.addCSVSeperator(sessionInfo);
						Utility.addCSVValue(sessionInfo, latitude + ", " + longitude);
						Utility.addCSVSeperator(sessionInfo);
						Utility.addCSVValue(sessionInfo, accuracy);
					}
				}
				break;
			}
			
			// A full row prints the first stored fix after its values, resets columnCount and
			// starts a new line. With columnAmount 2, values a (no fix) and b (fix x, y, z) give
			// "a","b","x, y","z"; if c with fix p, q, r follows and is last, its row is "c",,"p,
			// q","r".
			if (columnCount == columnAmount) {
				//columnCount is reset to 1
				if (gpsDataRecorded) {
					row: for (String[] rowValues : gpsValues) {
						if (rowValues[0] != null) {
							Utility.addCSVSeperator(sessionInfo);
							Utility.addCSVValue(sessionInfo, rowValues[0] + ", " + rowValues[1]);
							Utility.addCSVSeperator(sessionInfo);
							Utility.addCSVValue(sessionInfo, rowValues[2]);
							break row;
						}
					}
					// A new array clears the slots so the next row cannot print a fix from this
					// one.
					gpsValues = new String[columnAmount][3];
				}
				columnCount = 1;
				Utility.addCSVNewLine(sessionInfo);
			}
			else {
				Utility.addCSVSeperator(sessionInfo);
				columnCount++;
			}
		}
		// Ends the final row; the two cursors are closed here, while readableDB itself stays open.
		Utility.addCSVNewLine(sessionInfo);
		dailySession.close();
		sessionMeasurements.close();
		
		String result = sessionInfo.toString();
		return result;
	}

	//The two cursor methods below are useful for obtaining data for ListViews - the cursor method creates a 'fast' adapter:
	public Cursor getSessionCursor(){
		connectReadDatabase();
		String sql = ("Select " 
				+ colSessionID + " as _id," 
				+ colSessionDateTimeConvert + " , " 
				+ colSessionColumnAmount + 					
				" from " + sessionTable);
		String[] sessionData = {};

		Cursor myCursor = dbReadable.rawQuery(sql, sessionData);
		return myCursor;
	}

	public Cursor getOperatorCursor(){
		connectReadDatabase();
		String sql = ("Select " + colPeopleID + " as _id," + colPeopleFirstName + ", " + colPeopleLastName + " from " + peopleTable);
		String[] operatorData = {};
		Cursor myCursor = dbReadable.rawQuery(sql, operatorData);
		return myCursor;
	}

	/**
	 * The field must be among the cursor's columns, and the cursor must sit on a row.
	 */
	private String getField(Cursor cursor, String field){
		return(cursor.getString(cursor.getColumnIndex(field))); 
	} 

	/**
	 * Returns the operators in table order, or an empty list when the table is empty; it closes
	 * its handle and then the whole helper, which also shuts dbReadable.
	 */
	public ArrayList<Operator> getOperators(){

		SQLiteDatabase readableDB = this.getReadableDatabase();

		String sql = ("Select " + colPeopleID + "," + colPeopleFirstName + ", " + colPeopleLastName + " from " + peopleTable);
		String[] operatorData = {};

		Cursor myCursor = readableDB.rawQuery(sql, operatorData);

		ArrayList<Operator> operators = new ArrayList<Operator>();

		if(myCursor.getCount() >0){
			myCursor.moveToFirst();
			operators.add(new Operator(myCursor.getInt(myCursor.getColumnIndex(colPeopleID)), getField(myCursor, colPeopleFirstName ), getField(myCursor, colPeopleLastName))); 
			while (myCursor.moveToNext()){
				operators.add(new Operator(myCursor.getInt(myCursor.getColumnIndex(colPeopleID)), getField(myCursor, colPeopleFirstName ), getField(myCursor, colPeopleLastName)));
			} 
		} 
		myCursor.close();
		readableDB.close();
		close();
		return operators;
	}
	//=========================Database access methods END===============>

	//=========================Closing======================>

	public void closeReadableDatabase(){
		if(dbReadable != null){
			dbReadable.close();
		}
	}

	//=========================deleting======================>

	public void deleteSessionAndMeasurements(final int session){
		// Measurements go first, then the session row; with no cascading keys both deletes are
		// needed to leave no readings behind. The writable handle stays open.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(measurementTable, colMeasurementFrgnSession +"=?",  new String[]{String.valueOf(session)});
		db.delete(sessionTable, colSessionID + "=?", new String[]{String.valueOf(session)});
	}

	//==STAND-ALONE SESSION DELETER==//
	public void deleteSession(int sessionID){

		SQLiteDatabase db = this.getWritableDatabase();
		String args[] = {Integer.valueOf(sessionID).toString()};
		// Removes only the session row; its measurements keep the old frgnsession value and still
		// count under that ID.
		db.delete(sessionTable, colSessionID.concat(" =? "), args);
		db.close();
	}

	public void deleteAllSessionsAndMeasurements(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(sessionTable, null, null);
		db.delete(measurementTable, null, null);
		// Deleting the sqlite_sequence rows resets AUTOINCREMENT, so new session and measurement
		// IDs start at 1 again; people keep their rows, so SQLite continues their IDs after the
		// largest existing one.
		db.delete("sqlite_sequence", "name=?", new String[]{sessionTable});
		db.delete("sqlite_sequence", "name=?", new String[]{measurementTable});
		db.delete("sqlite_sequence", "name=?", new String[]{peopleTable});
		db.close();
	}

}
