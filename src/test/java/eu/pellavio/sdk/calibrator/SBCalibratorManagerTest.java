/*
 * Checks the calibrators. SBCalibratorManager must match beacons to per-beacon limits from a CMS
 * answer, round-trip its representation, overwrite every beacon with one configuration and report
 * an incomplete set. SBCalibrator must band accuracies into proximities and read only the
 * "Android" platform entry. The default calibrator must keep its settings in prefs in a form that
 * survives a locale with a decimal comma. Each test starts from TestSupport.bleHostApp, which
 * clears the SDK singletons so that getInstance and defaultCalibrator give fresh objects.
 */
package eu.pellavio.sdk.calibrator;

import static eu.pellavio.sdk.TestSupport.UUID;
import static eu.pellavio.sdk.TestSupport.iBeaconRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eu.pellavio.sdk.TestSupport;
import eu.pellavio.sdk.core.SBBeacon;

import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SBCalibratorManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.bleHostApp();
    }

    /**
     * Builds the CMS shape for one beacon, with the limits nested under the platform key
     * "Android"; the numbers are passed as text so they land in the JSON unquoted.
     */
    private static JSONObject values(String txPower, String immediate, String near, String far) {
        return (JSONObject) JSONValue.parse("{\"Android\": {\"tx_power\": " + txPower + ", \"immediate_limit\": " + immediate
                + ", \"near_limit\": " + near + ", \"far_limit\": " + far + "}}");
    }

    private static SBCalibrator calibrator(String immediate, String near, String far) {
        SBCalibrator calibrator = new SBCalibrator();
        calibrator.setValues(values("-59", immediate, near, far));
        return calibrator;
    }

    /**
     * Joins tx power and the three limits with "|" so a whole calibrator compares in one
     * assertion, for example "-59|0.5|1.0|10.0".
     */
    private static String limits(SBCalibrator c) {
        return c.getBaseTxPower() + "|" + c.getImmediateLimit() + "|" + c.getNearLimit() + "|" + c.getFarLimit();
    }

    @Test
    public void calibratesEachBeaconFromTheCmsAnswer() {
        SBCalibratorManager manager = SBCalibratorManager.getInstance();
        // Beacon 7's UUID is lower case, while SBBeacon.fromScanData writes upper-case hex, so the
        // lookup below only finds it if the match ignores case.
        JSONArray representations = (JSONArray) JSONValue.parse("[{\"id\": 7, \"pu\": \"" + UUID.toLowerCase()
                + "\", \"ma\": 1, \"mi\": 2}, {\"id\": 8, \"pu\": \"" + UUID + "\", \"ma\": 1, \"mi\": 3}]");
        for (Object representation : representations) {
            manager.addBeaconRepresentation((JSONObject) representation);
        }
        JSONObject cmsValues = new JSONObject();
        // Keys are the beacon ids as strings, each mapped to that beacon's own calibration values.
        cmsValues.put("7", values("-59", "0.5", "1.0", "10.0"));
        cmsValues.put("8", values("-70", "0.3", "2.0", "12.0"));
        manager.updateValuesWithMap(cmsValues);
        assertTrue(manager.hasDatas());
        assertNull(manager.getError());

        // 1.01 m at the measured power: FAR for this beacon's near limit of 1 m
        SBCalibrator seven = manager.getCalibratorByBeacon(SBBeacon.fromScanData(iBeaconRecord(UUID, 1, 2, -59), -59));
        assertSame(manager.getCalibratorByBeaconId("7"), seven);
        assertEquals(SBBeacon.Proximity.FAR, seven.proximityUsingCustomAccuracy(SBBeacon.fromScanData(iBeaconRecord(UUID, 1, 2, -59), -59)));
        // By the formula the comment above uses, -45 against -59 gives a ratio of about 0.763 and
        // an accuracy of about 0.22 m, inside the 0.5 immediate limit.
        assertEquals(SBBeacon.Proximity.IMMEDIATE, seven.proximityUsingCustomAccuracy(SBBeacon.fromScanData(iBeaconRecord(UUID, 1, 2, -59), -45)));
        // Minor 9 matches no representation, so no calibrator is found.
        assertNull(manager.getCalibratorByBeacon(SBBeacon.fromScanData(iBeaconRecord(UUID, 1, 9, -59), -59)));

        // what getRepresentation gives, updateValuesWithMap reads back into new calibrators
        manager.updateValuesWithMap(new JSONObject(manager.getRepresentation()));
        // Reading the representation back builds new calibrator objects that carry the same
        // limits.
        assertNotSame(seven, manager.getCalibratorByBeaconId("7"));
        assertEquals("-59|0.5|1.0|10.0", limits(manager.getCalibratorByBeaconId("7")));
        assertEquals("-70|0.3|2.0|12.0", limits(manager.getCalibratorByBeaconId("8")));

        // Every beacon takes the given limits and tx power, so beacon 8's -70 becomes -59.
        manager.applyToAllUsingCalibratorConfiguration(calibrator("0.4", "4.0", "14.0"));
        assertEquals("-59|0.4|4.0|14.0", limits(manager.getCalibratorByBeaconId("7")));
        assertEquals("-59|0.4|4.0|14.0", limits(manager.getCalibratorByBeaconId("8")));

        JSONObject incomplete = new JSONObject();
        // The far limit equals the near limit, which makes the set incomplete; the error names the
        // beacon by the UUID, major and minor from its representation.
        incomplete.put("8", values("-59", "0.5", "1.0", "1.0"));
        manager.updateValuesWithMap(incomplete);
        assertEquals("Missing values for beacon with proximity uuid: " + UUID + ", major: 1 and minor: 3", manager.getError().getMessage());
    }

    @Test
    public void bandsAreHalfOpenAndUnsetOrIncompleteLimitsAreTold() {
        SBCalibrator c = calibrator("0.5", "5.0", "15.0");
        // Each band includes its upper limit: 0.5 is IMMEDIATE, 5 is NEAR and 15 is FAR. An
        // accuracy of 0, or one above the far limit, is UNKNOWN.
        assertEquals(SBBeacon.Proximity.UNKNOWN, c.customProximity(0f));
        assertEquals(SBBeacon.Proximity.IMMEDIATE, c.customProximity(0.5f));
        assertEquals(SBBeacon.Proximity.NEAR, c.customProximity(0.51f));
        assertEquals(SBBeacon.Proximity.NEAR, c.customProximity(5f));
        assertEquals(SBBeacon.Proximity.FAR, c.customProximity(15f));
        assertEquals(SBBeacon.Proximity.UNKNOWN, c.customProximity(15.1f));
        // An RSSI of 0 yields UNKNOWN here too, whatever the limits.
        assertEquals(SBBeacon.Proximity.UNKNOWN, c.proximityUsingCustomAccuracy(SBBeacon.fromScanData(iBeaconRecord(UUID, 1, 2, -59), 0)));

        assertTrue(c.hasValues() && c.allValuesAreSet());
        // A far limit below the near limit still counts as having values, but not as all values
        // set.
        SBCalibrator farOfOne = calibrator("0.5", "5.0", "1.0");
        assertTrue(farOfOne.hasValues());
        assertFalse(farOfOne.allValuesAreSet());
        // The default calibrator of a fresh app has no values until they are set or imported.
        SBCalibrator unset = SBCalibrator.defaultCalibrator(app);
        assertFalse(unset.hasValues() || unset.allValuesAreSet());

        JSONObject otherPlatform = new JSONObject();
        // Values under "iOS" alone are ignored, so the Android limits stay as they were.
        otherPlatform.put("iOS", values("-40", "1.0", "2.0", "3.0").get("Android"));
        c.setValues(otherPlatform);
        assertEquals("-59|0.5|5.0|15.0", limits(c));
    }

    @Test
    public void theDefaultCalibratorKeepsItsSettingsInPrefs() throws Exception {
        // saved and read back on a phone whose locale writes a decimal comma
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        SBCalibrator read;
        try {
            SBCalibrator saved = SBCalibrator.defaultCalibrator(app);
            // Only setters are called on saved, yet a new calibrator imports these values, so each
            // setter writes to prefs itself.
            saved.setBaseTxPower(-61);
            saved.setImmediateLimit(0.7f);
            saved.setNearLimit(4.5f);
            saved.setFarLimit(12f);

            // bleHostApp clears the singleton, so this returns a new object that stays empty until
            // importConfigurationFromPrefs.
            read = SBCalibrator.defaultCalibrator(TestSupport.bleHostApp());
            assertNotSame(saved, read);
            assertFalse(read.hasValues());
            read.importConfigurationFromPrefs();
            assertEquals("-61|0.7|4.5|12.0", limits(read));

            // and so does the other calibrator of the SDK, in its five fields
            eu.pellavio.sdk.utils.SBCalibrator other = eu.pellavio.sdk.utils.SBCalibrator.defaultCalibrator(app);
            other.setFarLimit(12.5f);
            // Under the French locale, the value set and then imported comes back unchanged.
            other.importConfigurationFromPrefs();
            assertEquals(12.5f, other.getFarLimit(), 0f);
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests in the
            // French locale.
            Locale.setDefault(locale);
        }

        // the other calibrator of the SDK writes five fields under the same key
        app.getSharedPreferences("eu.pellavio.sdk.utils.prefs", 0).edit().putString("calibration_user_defaults", "-50|0.0|1.0|2.0|3.0").commit();
        read.importConfigurationFromPrefs();
        app.getSharedPreferences("eu.pellavio.sdk.utils.prefs", 0).edit().putString("calibration_user_defaults", "-50|x|1.0|2.0").commit();
        read.importConfigurationFromPrefs();
        // Neither the five-field value nor the value with a non-number is taken, so the limits
        // imported earlier remain.
        assertEquals("-61|0.7|4.5|12.0", limits(read));
    }
}
