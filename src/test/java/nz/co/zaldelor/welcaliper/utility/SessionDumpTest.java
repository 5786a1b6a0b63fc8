/*
 * Checks the text DatabaseManager.getSessionDump builds for a session: a quoted header line, the
 * session comment, then readings in rows as wide as the session's column count, with GPS cells
 * when the session records GPS. Readings go in through the content provider.
 */
package nz.co.zaldelor.welcaliper.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionDumpTest {

    private final DatabaseManager databaseManager = new DatabaseManager(RuntimeEnvironment.getApplication());

    /**
     * GPS is stored only when exactly three strings (latitude, longitude, accuracy) are passed.
     */
    private void reading(long session, String value, String... gps) {
        ContentValues values = new ContentValues();
        values.put("measurement", value);
        values.put("frgnsession", session);
        if (gps.length == 3) {
            values.put("latitude", gps[0]);
            values.put("longitude", gps[1]);
            values.put("accuracy", gps[2]);
        }
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(SQLiteDatabaseAccessContentProvider.CONTENT_URI, values);
    }

    private List<String> dump(long session) {
        // The -1 limit keeps trailing empty strings, so a final "" in an expected list asserts
        // that the dump ends with a line break.
        return Arrays.asList(databaseManager.getSessionDump((int) session).split("\n", -1));
    }

    @Test
    public void aDumpHoldsTheHeaderCommentAndRowsOfTheSessionsColumnCount() {
        long session = databaseManager.createSession(1, 3, "LOG-1", "north block", false);
        for (int i = 1; i <= 7; i++) {
            reading(session, i + ".00");
        }
        List<String> lines = dump(session);
        assertTrue(lines.get(0), lines.get(0).matches(
                "\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d (AM|PM)\",\"Caliper User\",\"LOG-1\","));
        // Seven readings at three per row give two full rows and a last row of "7.00" padded with
        // two empty cells.
        assertEquals(List.of("\"north block\"", "\"1.00\",\"2.00\",\"3.00\"", "\"4.00\",\"5.00\",\"6.00\"",
                "\"7.00\",,", ""), lines.subList(1, lines.size()));
        assertEquals(7, new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication()).getAllMeasurements().getCount());
    }

    @Test
    public void gpsFollowsEachRowFromItsFirstLocatedReadingAndTheLastReadingsOwn() {
        long session = databaseManager.createSession(1, 2, "LOG-2", "", true);
        reading(session, "1.00");
        reading(session, "2.00", "-41.1", "174.1", "5.0");
        reading(session, "3.00", "-41.2", "174.2", "4.0");
        reading(session, "4.00", "-41.3", "174.3", "3.0");
        reading(session, "5.00", "-41.4", "174.4", "2.0");
        // At two per row, row one takes 2.00's GPS because 1.00 has none, row two takes 3.00's,
        // and the last row holds only 5.00 with its own.
        assertEquals(List.of("\"1.00\",\"2.00\",\"-41.1, 174.1\",\"5.0\"", "\"3.00\",\"4.00\",\"-41.2, 174.2\",\"4.0\"",
                "\"5.00\",,\"-41.4, 174.4\",\"2.0\"", ""), dump(session).subList(2, 6));
    }

    @Test
    public void aSessionWithoutReadingsOrWithADeletedOperatorStillDumps() {
        long session = databaseManager.createSession(7, 2, "LOG-3", "none", false);
        List<String> lines = dump(session);
        // Operator 7 does not exist, so the header names "Deleted User"; with no readings only
        // empty lines follow the comment.
        assertTrue(lines.get(0), lines.get(0).endsWith(",\"Deleted User\",\"LOG-3\","));
        assertEquals(List.of("\"none\"", "", ""), lines.subList(1, lines.size()));
    }
}
