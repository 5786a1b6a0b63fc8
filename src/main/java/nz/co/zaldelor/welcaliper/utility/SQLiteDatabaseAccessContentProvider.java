package nz.co.zaldelor.welcaliper.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SQLiteDatabaseAccessContentProvider extends ContentProvider {
	
	//Content providers must be able to process these values to reference a specific table and the index of a row in that table.
	private static final String AUTHORITY = "co.nz.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider";
	private static final String BASE_PATH = "measurements";
	private static final String BASE_PATH_SESSION = "session";
	private static final String BASE_PATH_OPERATOR = "operator";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
	public static final Uri CONTENT_URI_SESSION = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_SESSION);
	public static final Uri CONTENT_URI_OPERATOR = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_OPERATOR);
	/**
	 * The codes only need to be distinct; unmatched URIs give UriMatcher.NO_MATCH, which every
	 * switch rejects.
	 */
	private static final int MEASUREMENT = 110;	
	private static final int OPERATOR = 120;
	private static final int SESSION = 100;
	public static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	//This allows the UriMatcher (sURIMatcher) to match the URIs specified above (BASE_PATH, BASE_PATH_OPERATOR, BASE_PATH_SESSION) with their respective integer identifiers (MEASUREMENT, OPERATOR, SESSION).
	static {
		// Only the bare paths are registered, so a URI with a row id appended, such as those
		// returned by insert, matches none of them.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_SESSION, SESSION);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, MEASUREMENT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_OPERATOR, OPERATOR);
	}
	//This is the DB helper which manages creation, deletion and upgrades of the database; it is also used to execute queries.
	SQLiteDatabaseHelper db;

	public SQLiteDatabaseAccessContentProvider() {

	}

	//========================================== DATA MANIPULATION ============================================

	//The following five methods are overriden methods from ContentProvider. They are used for the common database operations; insert, delete, update and query.
	//These methods are synchronized to ensure (to the best of my knowledge) that only one database operation is called at a time.
	
	//CONTENT PROVIDER OVERRIDE
	@Override
	synchronized public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		String Table;
		int rowsDeleted = 0;

		//First detects the type (ie operator, session or measurement) of the URI
		switch (uriType) {
			//applies the delete operation to different table names depending on the type of the URI
			case (SESSION):
				Table = SQLiteDatabaseHelper.sessionTable;
				break;
			case (MEASUREMENT):
				Table = SQLiteDatabaseHelper.measurementTable;
				break;
			case OPERATOR:
				Table = SQLiteDatabaseHelper.peopleTable;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI");
		}
		SQLiteDatabase sqldb = db.getWritableDatabase();
		rowsDeleted = sqldb.delete(Table, selection, selectionArgs); 
		// Notifies cursors registered through setNotificationUri on this URI so they reload after
		// the delete.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;	
	}

	//CONTENT PROVIDER OVERRIDE
	@Override
	synchronized public String getType(Uri uri) {

		// No MIME type is reported for any URI.
		return null;
	}

	//CONTENT PROVIDER OVERRIDE
	@Override
	synchronized public Uri insert(Uri uri, ContentValues values) {
		long newID;

		// Measurement URIs insert into the measurement table and operator URIs into the people
		// table; any other URI is refused.
		if(sURIMatcher.match(uri) == MEASUREMENT){
			newID = db.insertMeasurement(values);
			getContext().getContentResolver().notifyChange(uri, null);
			// A failed insert gives -1, so the returned URI then ends in "/-1".
			return Uri.parse(CONTENT_URI + "/" + newID);
		}
		else if(sURIMatcher.match(uri) == OPERATOR){
			// addOperator closes the database after inserting, while insertMeasurement leaves it
			// open.
			newID = db.addOperator(values);
			getContext().getContentResolver().notifyChange(uri, null);
			//Return a URI referencing the row just inserted
			return Uri.parse(CONTENT_URI_OPERATOR + "/" + newID);
		}
		throw new IllegalArgumentException("Unknown URI");
	}

	//CONTENT PROVIDER OVERRIDE
	//This is called on class startup
	@Override
	synchronized public boolean onCreate() {
		// Constructing the helper does not open the database; the first getReadableDatabase or
		// getWritableDatabase call does.
		if(db == null){
			db = new SQLiteDatabaseHelper(getContext()); //Creates the database, with the current context.
			if(db == null){
				return false;
			}
		}
		return true;
	}

	//CONTENT PROVIDER OVERRIDE
	@Override
	synchronized public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String Table;
		Cursor cursor;
		int uriType = sURIMatcher.match(uri);

		switch (uriType) {
			case SESSION:
				Table = SQLiteDatabaseHelper.sessionTable;
				break;
			case MEASUREMENT:
				Table = SQLiteDatabaseHelper.measurementTable;
				break;
			case OPERATOR:
				Table = SQLiteDatabaseHelper.peopleTable;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI");
		}

		// The returned cursor stays open; the caller owns and must close it.
		SQLiteDatabase sqldb = db.getReadableDatabase();
		cursor = sqldb.query(Table, projection, selection, selectionArgs, null, null, sortOrder);

		// Makes sure that potential listeners of this cursor are aware when the data changes.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	//CONTENT PROVIDER OVERRIDE
	@Override
	synchronized public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsUpdated = 0;
		String Table;
		SQLiteDatabase sqldb = db.getWritableDatabase();

		int uriType = sURIMatcher.match(uri);
		//applies the update operation to different table names depending on the type of the URI
		switch (uriType) {
			case SESSION:
				Table = SQLiteDatabaseHelper.sessionTable;
				break;
			case MEASUREMENT:
				Table = SQLiteDatabaseHelper.measurementTable;
				break;
			case OPERATOR:
				Table = SQLiteDatabaseHelper.peopleTable;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI");
		}

		rowsUpdated = sqldb.update(Table, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

}
