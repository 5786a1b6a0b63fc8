/*
 * Exercises the measurement, operator and session content URIs through the application's
 * ContentResolver under Robolectric, and checks that the database helper upgrades old schema
 * versions. Provider checks insert, update or delete rows, then read one column back in _id order
 * and compare the whole table to an expected list. Upgrade checks write an old-style database file
 * by hand, stamp it with a version, close it, and reopen it through SQLiteDatabaseHelper so its
 * upgrade runs.
 */
package nz.co.zaldelor.welcaliper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Projects a single column sorted by _id, so the list keeps insertion order and compares
     * directly with List.of; an empty table gives an empty list.
     */
    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[]{column}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    @Test
    public void measurementsSessionsAndOperatorsGoThroughTheProvider() {
        Uri measurements = SQLiteDatabaseAccessContentProvider.CONTENT_URI;
        // The first measurement gets _id 1, so the returned row URI is the table URI with "/1"
        // appended.
        assertEquals(Uri.parse(measurements + "/1"), resolver.insert(measurements, values("measurement", "1.50")));
        resolver.insert(measurements, values("measurement", "2.50"));
        assertEquals(1, resolver.update(measurements, values("measurement", "9.90"), "_id =? ", new String[]{"2"}));
        assertEquals(List.of("1.50", "9.90"), column(measurements, "measurement"));
        assertEquals(1, resolver.delete(measurements, "_id =? ", new String[]{"1"}));
        assertEquals(List.of("9.90"), column(measurements, "measurement"));

        Uri operators = SQLiteDatabaseAccessContentProvider.CONTENT_URI_OPERATOR;
        // The operator table already holds one row, the "Caliper" operator read back below, so
        // this first insert gets _id 2.
        assertEquals(Uri.parse(operators + "/2"), resolver.insert(operators, values("firstname", "Ann")));
        resolver.update(operators, values("firstname", "Anna"), "_id =? ", new String[]{"2"});
        assertEquals(List.of("Caliper", "Anna"), column(operators, "firstname"));
        resolver.delete(operators, "_id =? ", new String[]{"2"});
        assertEquals(List.of("Caliper"), column(operators, "firstname"));

        Uri sessions = SQLiteDatabaseAccessContentProvider.CONTENT_URI_SESSION;
        // The session is created through DatabaseManager, not the provider; the update and delete
        // below pass a null selection and so act on every session row.
        new DatabaseManager(RuntimeEnvironment.getApplication()).createSession(1, 2, "LOG-1", "", false);
        resolver.update(sessions, values("sessionIdentifier", "LOG-9"), null, null);
        assertEquals(List.of("LOG-9"), column(sessions, "sessionIdentifier"));
        resolver.delete(sessions, null, null);
        assertEquals(List.of(), column(sessions, "sessionIdentifier"));
    }

    @Test
    public void anUnknownUriIsRefused() {
        // Query, update and delete must each throw IllegalArgumentException for this URI, which
        // the provider does not match.
        Uri unknown = Uri.parse("content://co.nz.zaldelor.welcaliper.utility.SQLiteDatabaseAccessContentProvider/measurements/1");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, values("measurement", "1"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    private List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return names;
    }

    private SQLiteDatabase upgradeFrom(int version, String sessionColumns) {
        // Opens the welcaliper.db file the helper opens afterwards and builds tables without GPS
        // columns; sessionColumns adds columns a later version already had, and the seeded
        // measurement shows whether data survives the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("welcaliper.db"), null);
        old.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, firstname TEXT, lastname TEXT)");
        old.execSQL("CREATE TABLE measurement (_id INTEGER PRIMARY KEY AUTOINCREMENT, measurement TEXT, frgnsession INTEGER)");
        old.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + " sessionColumnAmount INTEGER, frgnoperatorid INTEGER, sessionIdentifier TEXT, sessionComment TEXT"
                + sessionColumns + ")");
        old.execSQL("INSERT INTO measurement (measurement, frgnsession) VALUES ('1.50', 1)");
        old.setVersion(version);
        old.close();
        // getWritableDatabase reads the stamped version and runs the helper's upgrade on this file
        // before returning it.
        return new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @Test
    public void aVersionThreeDatabaseGainsTheGpsColumns() {
        SQLiteDatabase db = upgradeFrom(3, "");
        assertTrue(columns(db, "session").contains("recordedGPS"));
        assertTrue(columns(db, "measurement").containsAll(List.of("latitude", "longitude", "accuracy")));
        assertEquals(List.of("1.50"), column(SQLiteDatabaseAccessContentProvider.CONTENT_URI, "measurement"));
    }

    @Test
    public void aVersionFourDatabaseGainsOnlyTheMeasurementGpsColumns() {
        SQLiteDatabase db = upgradeFrom(4, ", recordedGPS BOOLEAN");
        // A version 4 session table already has recordedGPS, so the upgrade must leave exactly one
        // such column while still adding the measurement GPS columns.
        assertEquals(1, columns(db, "session").stream().filter("recordedGPS"::equals).count());
        assertTrue(columns(db, "measurement").containsAll(List.of("latitude", "longitude", "accuracy")));
    }
}
