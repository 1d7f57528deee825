/*
 * Checks DBManager against AnalyticData rows in the "SBAnalytics" database. An insert returns a
 * positive id, an update changes one row, and a delete reports whether a row went. A where-clause
 * delete removes only the matching rows. Reopening at a higher version leaves the table empty but
 * usable. Rows are compared as strings "ID:unix_time,beacon_id,from,to,debug", so one assertion
 * covers every column.
 */
package eu.pellavio.sdk.analytics.data.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eu.pellavio.sdk.analytics.data.models.AnalyticData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The analytics store as SBPlatform sets it up.
     */
    private DBManager store(int version) {
        // Each call opens a new manager on the same database name, so store(2) after store(1)
        // meets the earlier file.
        DBManager db = new DBManager(app, "SBAnalytics", version);
        db.addEntityModelClass(AnalyticData.class);
        return db;
    }

    private static AnalyticData row(long beaconId, int from, int to) {
        AnalyticData row = new AnalyticData();
        // unix_time is tied to beaconId so expected strings follow from the id: beaconId 12 gives
        // 1765000012.
        row.unix_time = 1765000000L + beaconId;
        row.beacon_id = beaconId;
        row.from_proximity = from;
        row.to_proximity = to;
        row.debug = 0;
        return row;
    }

    private static List<String> rows(DBManager db) {
        List<String> rows = new ArrayList<String>();
        for (Object o : db.findAll(AnalyticData.class)) {
            AnalyticData r = (AnalyticData) o;
            rows.add(r.ID + ":" + r.unix_time + "," + r.beacon_id + "," + r.from_proximity + "," + r.to_proximity + "," + r.debug);
        }
        return rows;
    }

    @Test
    public void storesUpdatesAndDeletesAnalyticRows() throws Exception {
        DBManager db = store(1);
        AnalyticData first = row(12, 3, 2);
        long id = db.insertEntity(first);
        assertTrue(id > 0);
        assertEquals(1, db.getNumberOfRows(AnalyticData.class));
        assertEquals(List.of(id + ":1765000012,12,3,2,0"), rows(db));

        first.to_proximity = 1;
        // Returns 1: exactly one row changed, and only its to_proximity differs afterwards.
        assertEquals(1, db.updateEntity(first));
        assertEquals(List.of(id + ":1765000012,12,3,1,0"), rows(db));

        AnalyticData second = row(13, 2, 1);
        db.insertEntity(second);
        db.insertEntity(row(14, 1, 2));
        assertTrue(db.deleteEntity(second));
        // The second delete of the same entity returns false because no such row is left.
        assertFalse(db.deleteEntity(second));
        // The condition is SQL text on the column name; only beacon 14 goes, which leaves row 12
        // alone.
        assertTrue(db.deleteAll(AnalyticData.class, "beacon_id = 14"));
        assertEquals(List.of(id + ":1765000012,12,3,1,0"), rows(db));
        assertTrue(db.deleteAll(AnalyticData.class));
        assertEquals(0, db.getNumberOfRows(AnalyticData.class));
    }

    @Test
    public void aNewerVersionDropsTheRows() throws Exception {
        DBManager db = store(1);
        db.insertEntity(row(12, 3, 2));
        // Closed so that the next manager can open the file at a new version.
        db.close();

        DBManager upgraded = store(2);
        // Version 2 over a version-1 file leaves zero rows, and the table still accepts an insert.
        assertEquals(0, upgraded.getNumberOfRows(AnalyticData.class));
        assertTrue(upgraded.insertEntity(row(13, 3, 2)) > 0);
    }
}
