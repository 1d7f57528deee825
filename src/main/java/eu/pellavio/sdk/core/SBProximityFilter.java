package eu.pellavio.sdk.core;

import eu.pellavio.sdk.utils.SBLogger;
import eu.pellavio.sdk.utils.SBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * One shared history per beacon id, holding at most historyValues proximity codes, oldest first.
 */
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

    /**
     * Lowering the limit does not trim existing histories; each drops only one value per later
     * addValue.
     */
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

        // Drops the oldest value so the list stays at the limit, for example 5 after the sixth
        // reading.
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
    public SBBeacon.Proximity getProximity(SBBeacon forBeaconID) {
        String forID = SBUtils.uniqueIDForBeacon(forBeaconID);
        // Reading an unseen beacon creates an empty history, which scores all zeros and so returns
        // FAR.
        if (!datas.containsKey(forID)) {
            datas.put(forID, new ArrayList<Integer>());
        }

        float _u = 0f;
        float _f = 0f;
        float _n = 0f;
        float _i = 0f;

        float eval = 1.f;
        SBLogger.d("VALUES FOR (" + forID + ")" + datas.get(forID));
        for (Integer val : datas.get(forID)) {
            SBBeacon.Proximity p = SBBeacon.Proximity.fromValue(val);
            switch (p) {
                case FAR:
                    _f += eval;
                    break;
                case NEAR:
                    _n += eval;
                    break;
                case IMMEDIATE:
                    _i += eval;
                    break;
                default:
                    _u += eval;
                    break;
            }
            eval += 0.2;
        }

        float maxValue = Math.max(Math.max(_u, _f), Math.max(_n, _i));

        if (maxValue == _f) return SBBeacon.Proximity.FAR;
        else if (maxValue == _n) return SBBeacon.Proximity.NEAR;
        else if (maxValue == _i) return SBBeacon.Proximity.IMMEDIATE;
        return SBBeacon.Proximity.UNKNOWN;
    }

    public Set<String> allKeys() {
        return this.datas.keySet();
    }
}
