/*
 * Thin facade over SQLiteDatabaseHelper: each method forwards its arguments to the helper method
 * of the same name, except getPeopleCursor, which calls getOperatorCursor, and returns the
 * helper's result unchanged. It adds no checks, caching or transactions, so nulls, unknown ids and
 * exceptions behave as the helper makes them. One helper is created per manager in the
 * constructor; CaliperIntentService builds its manager as a field and calls close from onDestroy.
 */
package nz.co.zaldelor.welcaliper.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import nz.co.zaldelor.welcaliper.Operator;

public class DatabaseManager {
	Context context;
	SQLiteDatabaseHelper sqLiteDatabaseHelper;
	
	/**
	 * The helper is built once here, and every later call on this manager goes through it.
	 */
	public DatabaseManager(Context context)
	{
		this.context=context;
		
		sqLiteDatabaseHelper = new SQLiteDatabaseHelper(context);
	}
	
	
	public void close(){
		sqLiteDatabaseHelper.close();
		
	}


	public ArrayList<Operator> getOperators() {
		return sqLiteDatabaseHelper.getOperators();
		
		
	}


	public int getPeople() {
		
		return sqLiteDatabaseHelper.getPeople();
		
	}
	
	public Cursor getMeasurements(long sessionID)
	{
		return sqLiteDatabaseHelper.getMeasurements(sessionID);
	}


	public Cursor getPeopleCursor() {

		return sqLiteDatabaseHelper.getOperatorCursor();
	}


	public void addOperator(ContentValues values) {
		 sqLiteDatabaseHelper.addOperator(values);
		
	}
	
	
	/**
	 * Returns the helper's new-session id as a long; CaliperIntentService narrows it to int for
	 * currentSessionID.
	 */
	public long createSession(int currentUserID, int sessionColumnAmount,
			String sessionName, String sessionNotes,boolean gpsLocation) {
		
		 return sqLiteDatabaseHelper.createSession(currentUserID,sessionColumnAmount,sessionName,sessionNotes,gpsLocation);
		
	}
	
	
	public long insertMeasurement(String measurement,long sessionID)
	{
		return sqLiteDatabaseHelper.insertMeasurement(measurement, sessionID);
	
	}


	public Cursor getOperatorDetailsCursor(int operatorID) {
		return sqLiteDatabaseHelper.getOperatorDetailsCursor(operatorID);
	}


	public void updateOperator(Integer operatorID, String firstName,
			String lastName) {
		sqLiteDatabaseHelper.updateOperator(operatorID,firstName,lastName);
		
	}



	public Cursor getSessionCursor() {
		return sqLiteDatabaseHelper.getSessionCursor();
	}


	public String getSessionDump(int sessionID) {
		return sqLiteDatabaseHelper.getSessionDump(sessionID);
	}


	public void closeReadableDatabase() {
		sqLiteDatabaseHelper.closeReadableDatabase();
	
	}


	public void deleteSessionAndMeasurements(int sessionID) {
		sqLiteDatabaseHelper.deleteSessionAndMeasurements(sessionID);
		
	}


	public void deleteAllSessionsAndMeasurements() {
		sqLiteDatabaseHelper.deleteAllSessionsAndMeasurements();
		
	}


	public void deleteOperator(int currentUserID) {
		sqLiteDatabaseHelper.deleteOperator(currentUserID);
		
	}


	public void deleteSession(int currentSessionID) {
		sqLiteDatabaseHelper.deleteSession(currentSessionID);
		
	}
	
	/**
	 * Keyed by an int id, unlike getMeasurementCount; CaliperIntentService uses this one to decide
	 * whether to delete an empty session.
	 */
	public int getNumberOfSessionMeasurements(int sessionID)
	{
		return sqLiteDatabaseHelper.getNumberOfSessionMeasurements(sessionID);	
	}


	public int getMeasurementCount(long sessionID){
		return sqLiteDatabaseHelper.getMeasurementCount(sessionID);
		
	}
}
