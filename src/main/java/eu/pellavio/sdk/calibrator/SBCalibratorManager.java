/*
 * Keeps two maps keyed by beacon id: beacon descriptions, with proximity uuid "pu", major "ma" and
 * minor "mi", and one calibrator per beacon built from server values. A beacon seen at runtime is
 * matched to a description by those three fields, and that description's id picks the calibrator.
 * One shared instance holds both maps. getRepresentation and valuesOf write values in the same
 * nested per-platform shape that updateValuesWithMap and setValues read.
 */
package eu.pellavio.sdk.calibrator;

import eu.pellavio.sdk.core.SBBeacon;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class SBCalibratorManager {

    /**
     * Beacon id to calibrator; reset empties only this map.
     */
    private HashMap<String, SBCalibrator>   valuesMap;
    /**
     * Beacon id to its JSON description with "id" removed.
     */
    private HashMap<String, Object>         beaconsMap;

    ///////////////////////////////////////////////////////////////////////
    // SBCALIBRATOR MANAGER SHARED INSTANCE ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    private static SBCalibratorManager _instance;

    public static SBCalibratorManager   getInstance()
    {
        if (SBCalibratorManager._instance == null)
            SBCalibratorManager._instance = new SBCalibratorManager();

        return SBCalibratorManager._instance;
    }

    ///////////////////////////////////////////////////////////////////////
    // SBCALIBRATOR MANAGER CONSTRUCTOR ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    private SBCalibratorManager()
    {
        this.valuesMap  = new HashMap<String, SBCalibrator>();
        this.beaconsMap = new HashMap<String, Object>();
    }

    ///////////////////////////////////////////////////////////////////////
    // SBCALIBRATOR MANAGER METHODS ///////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    public boolean hasDatas()
    {
        return this.valuesMap.isEmpty() == false;
    }

    public void addBeaconRepresentation(JSONObject repr)
    {
        // The id is removed from repr itself, so the caller's object loses its "id" key; a later
        // description with the same id replaces the earlier one.
        String  key         = repr.get("id").toString();

        if (this.beaconsMap.containsKey(key))
            this.beaconsMap.remove(key);

        repr.remove("id");
        this.beaconsMap.put(key, repr);
    }

    /**
     * Each key is a beacon id, each value that beacon's values per platform type; a new calibrator
     * takes them and replaces any earlier one of that id.
     */
    public void updateValuesWithMap(JSONObject _jsonObject)
    {
        for (Object key : _jsonObject.keySet())
        {
            // A calibrator made here has no context and Java's zero defaults; if its entry lacks
            // the "Android" key, setValues leaves those zeros, so allValuesAreSet is false and
            // getError reports it.
            SBCalibrator calibrator = new SBCalibrator();
            calibrator.setValues((Map<String, Object>) _jsonObject.get(key));
            this.valuesMap.put(key.toString(), calibrator);
        }
    }

    /**
     * The calibrator of the beacon description whose proximity uuid (case aside), major and minor
     * are the beacon's.
     */
    public SBCalibrator getCalibratorByBeacon(SBBeacon beacon)
    {
        for (String key : this.beaconsMap.keySet())
        {
            Map<String, Object> beaconMap = (Map<String, Object>) this.beaconsMap.get(key);

            // Fields compare as text, so a major stored as the number 1 or the string "1" both
            // match getMajor() of 1. With several matching descriptions the one found first in
            // HashMap order wins; a match with no calibrator gives null.
            if (beacon.getProximityUuid().equalsIgnoreCase(String.valueOf(beaconMap.get("pu")))
                    && String.valueOf(beacon.getMajor()).equals(String.valueOf(beaconMap.get("ma")))
                    && String.valueOf(beacon.getMinor()).equals(String.valueOf(beaconMap.get("mi"))))
                return this.getCalibratorByBeaconId(key);
        }

        return null;
    }

    public SBCalibrator getCalibratorByBeaconId(String beaconId)
    {
        return this.valuesMap.get(beaconId);
    }

    public Error getError()
    {
        Error   retError = null;
        Set<String> keys = this.valuesMap.keySet();
        for (String key : keys)
        {
            SBCalibrator calibrator = this.valuesMap.get(key);

            // The first incomplete calibrator met in HashMap order is reported and the rest are
            // not checked; its id needs a description in beaconsMap for the message.
            if (calibrator.allValuesAreSet() == false)
            {
                Map<String, Object> beaconMap = (Map<String, Object>) this.beaconsMap.get(key);
                retError = new Error("Missing values for beacon with proximity uuid: " + beaconMap.get("pu") + ", major: " + beaconMap.get("ma") + " and minor: " + beaconMap.get("mi"));
                break;
            }
        }

        return retError;
    }

    public void reset()
    {
        // Descriptions stay, so a later updateValuesWithMap can still be matched against them.
        this.valuesMap.clear();
    }

    /**
     * Every calibrator's id mapped to its values per platform type, as updateValuesWithMap reads
     * them.
     */
    public Map<String, Object> getRepresentation()
    {
        HashMap<String, Object> representation = new HashMap<String, Object>();

        for (String key : this.valuesMap.keySet())
            representation.put(key, SBCalibratorManager.valuesOf(this.valuesMap.get(key)));

        return representation;
    }

    /**
     * Goes through setValues, so nothing is saved into prefs.
     */
    public void applyToAllUsingCalibratorConfiguration(SBCalibrator calibrator)
    {
        // Each stored calibrator takes the given one's transmit power and all three limits.
        JSONObject values = SBCalibratorManager.valuesOf(calibrator);

        for (SBCalibrator kept : this.valuesMap.values())
            kept.setValues(values);
    }

    private static JSONObject valuesOf(SBCalibrator calibrator)
    {
        JSONObject deviceValues = new JSONObject();
        // Stored as boxed Integer and Float; setValues parses them back through toString.
        deviceValues.put("tx_power", calibrator.getBaseTxPower());
        deviceValues.put("immediate_limit", calibrator.getImmediateLimit());
        deviceValues.put("near_limit", calibrator.getNearLimit());
        deviceValues.put("far_limit", calibrator.getFarLimit());

        JSONObject values = new JSONObject();
        values.put(SBCalibrator.getPlatformType(), deviceValues);
        return values;
    }

}
