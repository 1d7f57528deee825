/*
 * Checks three parts of beacon bookkeeping that work from scan data alone. The first is the id
 * string joined from UUID, major and minor, and parsed back again. The second is region matching
 * that narrows from UUID to major to minor. The third is the proximity filter that weighs a
 * beacon's recent readings. Every beacon here comes from an iBeacon record with a measured power
 * of -59, heard at an RSSI of -59.
 */
package eu.pellavio.sdk.core;

import static eu.pellavio.sdk.TestSupport.OTHER_UUID;
import static eu.pellavio.sdk.TestSupport.UUID;
import static eu.pellavio.sdk.TestSupport.iBeaconRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.pellavio.sdk.TestSupport;
import eu.pellavio.sdk.utils.SBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconIdsAndRegionsTest {

    private static SBBeacon beacon(String uuid, int major, int minor) {
        return SBBeacon.fromScanData(iBeaconRecord(uuid, major, minor, -59), -59);
    }

    @Test
    public void beaconIdsGiveBackMajorAndMinor() {
        // 65535 is the largest unsigned 16-bit value, and it comes back unchanged, so parsing the
        // minor does not wrap it or make it negative.
        String id = SBUtils.uniqueIDForBeacon(beacon(UUID, 258, 65535));
        assertEquals(UUID + "#258#65535", id);
        assertEquals(Integer.valueOf(258), SBUtils.majorForBeaconId(id));
        assertEquals(Integer.valueOf(65535), SBUtils.minorForBeaconId(id));
        // An id with only a UUID and a major has no third part, so its minor is null rather than
        // an exception.
        assertNull(SBUtils.minorForBeaconId(UUID + "#258"));
    }

    @Test
    public void regionsNarrowByUuidThenMajorThenMinor() {
        // The region gets the UUID lower-cased while the beacons carry UUID as written, and the
        // two must still match.
        SBRegion uuidOnly = SBRegion.create("all", UUID.toLowerCase());
        assertTrue(uuidOnly.isMatching(beacon(UUID, 1, 2)));
        assertFalse(uuidOnly.isMatching(beacon(OTHER_UUID, 1, 2)));

        // Only a major is given here; it matches beacons of UUID with major 1 whatever their
        // minor, and refuses major 2.
        SBRegion major = SBRegion.sbCreate("floor", 1);
        assertTrue(major.isMatching(beacon(UUID, 1, 7)));
        assertFalse(major.isMatching(beacon(UUID, 2, 7)));

        // All three parts must agree: a different minor alone, or a different UUID alone, is
        // enough to fail the match.
        SBRegion minor = SBRegion.create("door", UUID.toLowerCase(), 1, 2);
        assertTrue(minor.isMatching(beacon(UUID, 1, 2)));
        assertFalse(minor.isMatching(beacon(UUID, 1, 3)));
        assertFalse(minor.isMatching(beacon(OTHER_UUID, 1, 2)));
    }

    @Test
    public void theFilterKeepsItsLimitAndWeighsLaterValuesMore() throws Exception {
        TestSupport.bleHostApp();
        SBProximityFilter filter = SBProximityFilter.getInstance();
        SBBeacon b = beacon(UUID, 1, 2);
        String id = SBUtils.uniqueIDForBeacon(b);
        // A beacon with no recorded values reads as FAR.
        assertEquals(SBBeacon.Proximity.FAR, filter.getProximity(b));

        filter.addValue(id, SBBeacon.Proximity.FAR);
        filter.addValue(id, SBBeacon.Proximity.NEAR);
        // FAR then NEAR gives NEAR, because the later value weighs more (1.2 against 1.0 by the
        // weights in the comment below).
        assertEquals(SBBeacon.Proximity.NEAR, filter.getProximity(b));

        // FAR, FAR, FAR, NEAR, NEAR: 3.6 against 3.4 with five values, 1.0 against 2.6 with three
        filter.clearValuesForBeaconId(id);
        for (SBBeacon.Proximity p : new SBBeacon.Proximity[] { SBBeacon.Proximity.FAR, SBBeacon.Proximity.FAR,
                SBBeacon.Proximity.FAR, SBBeacon.Proximity.NEAR, SBBeacon.Proximity.NEAR }) {
            filter.addValue(id, p);
        }
        // The default limit keeps all five values here. With only four kept (FAR, FAR, NEAR,
        // NEAR), the weights would be 2.2 against 3.0 and the result would be NEAR.
        assertEquals(SBBeacon.Proximity.FAR, filter.getProximity(b));
        filter.clearValuesForBeaconId(id);
        // With the limit at three, the oldest two FARs drop out, leaving FAR, NEAR, NEAR.
        filter.setMaxHistoryValues(3);
        for (SBBeacon.Proximity p : new SBBeacon.Proximity[] { SBBeacon.Proximity.FAR, SBBeacon.Proximity.FAR,
                SBBeacon.Proximity.FAR, SBBeacon.Proximity.NEAR, SBBeacon.Proximity.NEAR }) {
            filter.addValue(id, p);
        }
        assertEquals(SBBeacon.Proximity.NEAR, filter.getProximity(b));
    }
}
