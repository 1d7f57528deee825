package eu.pellavio.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import eu.pellavio.sdk.BuildConfig;
import eu.pellavio.sdk.calibrator.SBCalibrator;
import eu.pellavio.sdk.utils.SBErrorMessage;
import eu.pellavio.sdk.utils.SBLogger;
import eu.pellavio.sdk.utils.SBUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Singleton that drives a scan cycle: scanning runs for one frequencyDelay, then stops, diffs what
 * was seen against the previous cycle and notifies listeners, then pauses for another
 * frequencyDelay before scanning again.
 */
public class SBLocationManager implements BluetoothAdapter.LeScanCallback {

    /**
     * Holds the first Context ever passed to getInstance; later calls keep using it.
     */
    private static SBLocationManager _instance = null;

    private Context context;
    private boolean isMonitoring;
    private boolean isScanning;
    private BluetoothAdapter bluetoothAdapter;
    private Handler serviceHandler;
    private Frequency frequencyDelay;
    /**
     * Keyed by SBUtils.uniqueIDForRegion, so two regions with the same UUID, major and minor share
     * one entry.
     */
    private HashMap<String, SBRegion> regions;
    /**
     * Beacons from the last completed cycle; replaced wholesale at the end of each cycle.
     */
    private HashMap<String, SBBeacon> rangedBeacons;
    /**
     * Beacons seen in the cycle now running; moved into rangedBeacons and emptied when scanning
     * stops.
     */
    private HashMap<String, SBBeacon> rangingBeacons;
    /**
     * Filled once per beacon id with a starting proximity and never cleared here, so it grows with
     * every distinct beacon seen.
     */
    private HashMap<String, Integer> rangedBeaconsProximities;
    private BluetoothGatt bluetoothGatt;

    private ArrayList<SBScanDeviceListener> scanDeviceListeners;
    private ArrayList<SBLocationManagerListener> locationListeners;

    /**
     * Delay in milliseconds between switching scanning on and off while monitoring.
     */
    public static enum Frequency {
        HIGH(1000),
        DEFAULT(3000),
        LOW(5000);

        private final long value;

        private Frequency(long value) {
            this.value = value;
        }

        public final long getValue() {
            return this.value;
        }
    }

    private SBLocationManager(Context context) {
        this.context =  context;

        this.isMonitoring = false;
        this.rangedBeacons = new HashMap<String, SBBeacon>();
        this.rangingBeacons = new HashMap<String, SBBeacon>();
        this.rangedBeaconsProximities = new HashMap<String, Integer>();
        this.scanDeviceListeners = new ArrayList<SBScanDeviceListener>();
        this.locationListeners = new ArrayList<SBLocationManagerListener>();

        // bluetoothAdapter, serviceHandler, frequencyDelay and regions stay null when BLE is
        // unsupported, so the region and monitoring methods cannot be used on such a device.
        if (SBUtils.bluetoothLowEnergyIsSupported(context)) {
            BluetoothManager bm = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bm.getAdapter();

            if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
                SBLogger.e(SBErrorMessage.SB_LOCATION_MANAGER_BLE_NOT_POWERED_ON);
            }

            this.frequencyDelay = Frequency.DEFAULT;
            // Handler() binds to the calling thread's Looper, so the first getInstance call must
            // come from a thread that has one.
            this.serviceHandler = new Handler();
            this.regions = new HashMap<String, SBRegion>();
        } else {
            SBLogger.w(SBErrorMessage.SB_LOCATION_MANAGER_BLE_NOT_SUPPORTED);
        }
    }

    /**
     * Returns the instance of SBLocationManager.
     * @param context Context used for the Bluetooth service and the calibrator.
     */
    public static SBLocationManager getInstance(Context context) {
        // Not synchronized; concurrent first calls can each build an instance.
        if (_instance == null) {
            _instance = new SBLocationManager(context);
        }

        return _instance;
    }

    /**
     * Sets how often scanning is switched on and off, and so how often listeners are updated.
     * @param newValue Mode of frequency
     */
    public void setUpdateFrequency(Frequency newValue) {
        // Takes effect at the next scheduled toggle, not for the phase already posted.
        this.frequencyDelay = newValue;
    }

    /**
     * Add a listener to receive scan events from this service.
     * @param listener
     * @return this instance
     */
    public SBLocationManager addScanDeviceListener(SBScanDeviceListener listener) {
        // Listeners are compared with equals, so adding the same listener twice has no effect.
        if (!scanDeviceListeners.contains(listener)) {
            scanDeviceListeners.add(listener);
        }

        return this;
    }

    /**
     * Remove a listener added by addScanDeviceListener.
     * @param listener
     * @return this instance
     */
    public SBLocationManager removeScanDeviceListener(SBScanDeviceListener listener) {
        scanDeviceListeners.remove(listener);

        return this;
    }

    /**
     * Add a listener to receive location events from this service.
     * @param listener
     * @return this instance
     */
    public SBLocationManager addBeaconLocationListener(SBLocationManagerListener listener) {
        if (!locationListeners.contains(listener)) {
            locationListeners.add(listener);
        }

        return this;
    }

    /**
     * Remove a listener added by addBeaconLocationListener.
     * @param listener
     * @return this instance
     */
    public SBLocationManager removeBeaconLocationListener(SBLocationManagerListener listener) {
        locationListeners.remove(listener);

        return this;
    }

    /**
     * Adds a single region to listen for.
     * Never add two regions with the same identifier. The previous saved wins.
     * When added it will not stop the current scanning.
     *
     * @param newRegion the region which you want to add to the list of monitored regions
     * @return {@code true} if the region is added, {@code false} otherwise
     */
    public boolean addBeaconRegion(final SBRegion newRegion) {
        if (newRegion != null) {
            // Identifiers are compared case-insensitively, so "Shop" and "shop" count as
            // duplicates.
            for (SBRegion r : regions.values()) {
                if (r.getIdentifier().equalsIgnoreCase(newRegion.getIdentifier())) {
                    SBLogger.w(String.format(SBErrorMessage.SB_LOCATION_MANAGER_SAME_BEACON_IDENTIFIER_FOUND, newRegion.getIdentifier()));
                    return false;
                }
            }
            String _id = SBUtils.uniqueIDForRegion(newRegion);
            // Also rejects a region whose identifier differs but whose UUID, major and minor match
            // one already stored.
            if (!regions.keySet().contains(_id)) {
                regions.put(_id, newRegion);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the default PellaVio region to listen for.
     * When added it will not stop the current scanning.
     *
     * @return {@code true} if the region is added, {@code false} otherwise
     */
    public boolean addEntireSBRegion() {
        SBRegion entireRegion = SBRegion.entireSBRegion();
        return addBeaconRegion(entireRegion);
    }

    /**
     * Removes a single region .
     *
     * @param oldRegion the region which you want to remove from the list of monitored regions
     * @return {@code true} if the region is removed, {@code false} otherwise
     */
    public boolean removeBeaconRegion(final SBRegion oldRegion) {
        if (oldRegion != null) {
            String _id = SBUtils.uniqueIDForRegion(oldRegion);
            // Matches by UUID, major and minor only; the identifier of oldRegion plays no part.
            if (regions.keySet().contains(_id)) {
                regions.remove(_id);
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the beacons ranged during the last completed scan cycle.
     *
     * @return a collection of ranged beacons
     */
    public Collection<SBBeacon> getRangedBeacons() {
        // Live view of the map, which is cleared and refilled at the end of every cycle; copy it
        // to keep a snapshot.
        return rangedBeacons.values();
    }

    /**
     * Determines whether this device is currently monitoring beacons.
     * <p/>
     * To stop monitoring beacons, use {@link #stopMonitoringAllBeaconRegions()}.
     *
     * @return {@code true} if this device is currently monitoring beacons, {@code false} otherwise.
     * @see SBLocationManagerListener#onUpdatedProximity(SBBeacon, SBBeacon.Proximity, SBBeacon.Proximity)
     */
    public boolean isMonitoring() {
        return isMonitoring;
    }

    /**
     * Ends one cycle. Entered means seen now but not last cycle, discovered means seen in both,
     * exited means seen last cycle only.
     */
    private void onStopLeScan() {
        ArrayList<SBBeacon> beaconsEntered = new ArrayList<SBBeacon>();
        ArrayList<SBBeacon> beaconsDiscovered = new ArrayList<SBBeacon>();
        ArrayList<SBBeacon> beaconsExited = new ArrayList<SBBeacon>();
        ArrayList<String> identifiers = new ArrayList<String>();

        for (SBBeacon b : rangingBeacons.values()) {
            String _id = SBUtils.uniqueIDForBeacon(b);
            identifiers.add(_id);
            if (!rangedBeacons.keySet().contains(_id)) {
                beaconsEntered.add(b);
            } else {
                beaconsDiscovered.add(b);
            }
        }

        // Beacons seen again must be gathered first, since exit is decided by absence from that
        // list.
        for (String _id : rangedBeacons.keySet()) {
            if (!identifiers.contains(_id)) {
                beaconsExited.add(rangedBeacons.get(_id));
            }
        }

        if (!beaconsEntered.isEmpty()) {
            for (SBLocationManagerListener l : locationListeners) {
                l.onEnteredBeacons(beaconsEntered);
            }
        }

        if (!beaconsDiscovered.isEmpty()) {
            for (SBLocationManagerListener l : locationListeners) {
                l.onDiscoveredBeacons(beaconsDiscovered);
            }
        }

        if (!beaconsExited.isEmpty()) {
            for (SBLocationManagerListener l : locationListeners) {
                l.onExitedBeacons(beaconsExited);
            }
        }

        /**
         * Determine the proximity if needed
         */
        SBCalibrator calibrator = SBCalibrator.defaultCalibrator(context);
        SBProximityFilter filter = SBProximityFilter.getInstance();
        // Only beacons seen this cycle get a new sample, so an exited beacon keeps its last
        // filtered proximity and gets no update callback.
        for (SBBeacon beacon : rangingBeacons.values()) {

            // Read before addValue so the callback can report the change that this cycle's sample
            // caused.
            SBBeacon.Proximity oldProximity = filter.getProximity(beacon);
            SBBeacon.Proximity newProximity = beacon.getProximity();

            // With no calibration values the beacon's own proximity is used as the sample.
            if (calibrator.hasValues()) {
                newProximity = calibrator.proximityUsingCustomAccuracy(beacon);
            }
            filter.addValue(SBUtils.uniqueIDForBeacon(beacon), newProximity);
            SBBeacon.Proximity avgProximity = filter.getProximity(beacon);

            if (oldProximity != avgProximity) {
                for (SBLocationManagerListener l : locationListeners) {
                    l.onUpdatedProximity(beacon, oldProximity, avgProximity);
                }
            }
        }

        // Must run last: the diff and proximity steps above still read both maps.
        rangedBeacons.clear();
        rangedBeacons.putAll(rangingBeacons);
        rangingBeacons.clear();
    }

    // While monitoring, alternates between scanning and pausing, each phase lasting frequencyDelay.
    private void startScanBLEDevices(final boolean enable) {
        // Stopping monitoring does not stop an active scan immediately; the next toggle stops it,
        // runs onStopLeScan once more and posts nothing further.
        if (enable && isMonitoring) {
            isScanning = true;
            this.bluetoothAdapter.startLeScan(null, this);
        } else {
            isScanning = false;
            this.bluetoothAdapter.stopLeScan(this);
            onStopLeScan();
        }

        // Each call posts the opposite phase, so one cycle takes two frequencyDelay periods, for
        // example 6000 ms at DEFAULT.
        if (isMonitoring) {
            serviceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScanBLEDevices(!enable);
                }
            }, frequencyDelay.getValue());
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] bytes) {
        boolean isListening = true;

        SBBeacon beacon = SBBeacon.fromScanData(bytes, rssi);
        if (beacon == null) return;

        if (!regions.isEmpty()) {
            isListening = false;
            for (SBRegion r : regions.values()) {
                if (r.isMatching(beacon)) {
                    isListening = true;
                    break;
                }
            }
        }

        if (isListening) {
            String _id = SBUtils.uniqueIDForBeacon(beacon);
            // A beacon seen several times in one cycle keeps only its latest reading.
            rangingBeacons.put(_id, beacon);
            if (!rangedBeaconsProximities.containsKey(_id)) {
                SBCalibrator calibrator = SBCalibrator.defaultCalibrator(context);
                SBBeacon.Proximity startProximity = calibrator.proximityUsingCustomAccuracy(beacon);
                rangedBeaconsProximities.put(_id, startProximity.getValue());
            }

            // Raw scan data reaches scan listeners only for devices that pass the region check.
            if (!this.scanDeviceListeners.isEmpty()) {
                for (SBScanDeviceListener l : scanDeviceListeners) {
                    l.onDeviceScan(bluetoothDevice, rssi, bytes);
                }
            }
        }
    }

    public boolean isScanning() {
        return isScanning;
    }

    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * Starts one toggle chain; a toggle still pending from an earlier start is dropped first.
     */
    public void startMonitoringAllBeaconRegions() {
        serviceHandler.removeCallbacksAndMessages(null);
        isMonitoring = true;
        startScanBLEDevices(true);
    }

    public void stopMonitoringAllBeaconRegions() {
        isMonitoring = false;
    }
}
