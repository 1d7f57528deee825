package eu.pellavio.sdk.core;

import java.util.List;

/**
 * Callbacks run once per cycle, in the order entered, discovered, exited, then proximity updates,
 * and only for non-empty lists.
 */
public interface SBLocationManagerListener {

    /**
     * Called when beacons were ranged that were not ranged in the previous scan cycle.
     *
     * @param matchedBeacons Listener receives the newly ranged beacons.
     */
    public void onEnteredBeacons(List<SBBeacon> matchedBeacons);

    /**
     * Called when beacons were ranged that were also ranged in the previous scan cycle.
     *
     * @param rangedBeacons Listener receives the beacons ranged again.
     */
    public void onDiscoveredBeacons(List<SBBeacon> rangedBeacons);

    /**
     * Called when some beacons become out of range. A beacon is out of range if it was ranged
     * in the previous scan cycle and it was not ranged in the current one.
     *
     * @param missedBeacons list of out of range beacons
     */
    public void onExitedBeacons(List<SBBeacon> missedBeacons);

    /**
     * Called when a beacon changes proximity. Proximity can take one of four values:
     * <ul>
     * <li>Proximity.IMMEDIATE</li>
     * <li>Proximity.NEAR</li>
     * <li>Proximity.FAR</li>
     * <li>Proximity.UNKNOWN</li>
     * </ul>
     * This callback will give listeners the beacon, the old proximity state, and the new
     * proximity state.
     *
     * @see SBBeacon.Proximity
     * @param changedBeacon the beacon which has changed it's proximity
     * @param oldProximity  previous proximity of the beacon
     * @param newProximity  current proximity of the beacon
     */
    public void onUpdatedProximity(SBBeacon changedBeacon, SBBeacon.Proximity oldProximity,
                                   SBBeacon.Proximity newProximity);
}
