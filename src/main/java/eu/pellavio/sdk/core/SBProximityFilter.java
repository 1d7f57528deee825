/*
 * Keeps a bounded history of proximity readings for each beacon id, stored as their integer
 * values, and turns that history into one smoothed proximity. A single shared instance is created
 * lazily by getInstance, which also sets the default cap of 5 readings. addValue appends readings
 * and getProximity reads them back, so the result follows the weighted recent majority rather than
 * the last raw reading.
 */
package eu.pellavio.sdk.core;

import eu.pellavio.sdk.utils.SBLogger;
import eu.pellavio.sdk.utils.SBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SBProximityFilter {

    private static SBProximityFilter _instance = null;

    public static final int SB_DEFAULT_MAX_HISTORY_VALUES = 5;

    private HashMap<String, ArrayList<Integer>> datas;
    private int historyValues;

    /**
     * Returns the instance of SBProximityFilter
     *
     * @return instance of the {@link eu.pellavio.sdk.core.SBProximityFilter}
     */
    public static SBProximityFilter getInstance() {
        if (_instance == null) {
            _instance = new SBProximityFilter();
            _instance.historyValues = SB_DEFAULT_MAX_HISTORY_VALUES;
            _instance.datas = new HashMap<String, ArrayList<Integer>>();
        }
        return _instance;
    }

    public void setMaxHistoryValues(int maxHistoryValues) {
        this.historyValues = maxHistoryValues;
    }

    public void clear() {
        this.datas.clear();
    }

    public void addValue(String beaconId, SBBeacon.Proximity proximity) {
        if (!datas.containsKey(beaconId)) {
            datas.put(beaconId, new ArrayList<Integer>());
        }

        // When the history is full, the oldest reading at index 0 is dropped, so the list keeps
        // arrival order and stays at the cap.
        if (datas.get(beaconId).size() >= historyValues) {
            datas.get(beaconId).remove(0);
        }
        datas.get(beaconId).add(proximity.getValue());
    }

    public void clearValuesForBeaconId(String beaconId) {
        if (datas.containsKey(beaconId)) {
            datas.remove(beaconId);
        }
    }

    // Weighted vote over the history; later values weigh more.
    public SBBeacon.Proximity getProximity(SBBeacon beacon) {
        String beaconId = SBUtils.uniqueIDForBeacon(beacon);
        // A beacon that has never been seen gets an empty history here, so its id appears in
        // allKeys from then on.
        if (!datas.containsKey(beaconId)) {
            datas.put(beaconId, new ArrayList<Integer>());
        }

        float unknownScore = 0f;
        float farScore = 0f;
        float nearScore = 0f;
        float immediateScore = 0f;

        float weight = 1.f;
        SBLogger.d("VALUES FOR (" + beaconId + ")" + datas.get(beaconId));
        for (Integer val : datas.get(beaconId)) {
            SBBeacon.Proximity p = SBBeacon.Proximity.fromValue(val);
            switch (p) {
                case FAR:
                    farScore += weight;
                    break;
                case NEAR:
                    nearScore += weight;
                    break;
                case IMMEDIATE:
                    immediateScore += weight;
                    break;
                default:
                    unknownScore += weight;
                    break;
            }
            // The weights run 1, 1.2, 1.4, and so on. For example, the history FAR, NEAR, NEAR
            // gives FAR 1 and NEAR 2.6, so the result is NEAR.
            weight += 0.2;
        }

        float maxValue = Math.max(Math.max(unknownScore, farScore), Math.max(nearScore, immediateScore));

        // Ties resolve in the order FAR, NEAR, IMMEDIATE, UNKNOWN. An empty history scores all
        // zeros and therefore returns FAR.
        if (maxValue == farScore) return SBBeacon.Proximity.FAR;
        else if (maxValue == nearScore) return SBBeacon.Proximity.NEAR;
        else if (maxValue == immediateScore) return SBBeacon.Proximity.IMMEDIATE;
        return SBBeacon.Proximity.UNKNOWN;
    }

    public Set<String> allKeys() {
        return this.datas.keySet();
    }
}
