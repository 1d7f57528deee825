/*
 * Drives the location manager through its scan cycles by calling the BLE scan callback by hand and
 * advancing the main looper's clock. It then compares what the listeners heard. The first test
 * follows two beacons of a monitored region as they enter, change proximity and leave. The second
 * test stops and restarts monitoring within one cycle and checks when scanning ends. The listener
 * fills events, and cycle empties and reads it, so only reports made while a scan runs out are
 * compared.
 */
package eu.pellavio.sdk.core;

import static eu.pellavio.sdk.TestSupport.OTHER_UUID;
import static eu.pellavio.sdk.TestSupport.UUID;
import static eu.pellavio.sdk.TestSupport.iBeaconRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import eu.pellavio.sdk.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SBLocationManagerTest {

    private final List<String> events = new ArrayList<String>();

    private String ids(List<SBBeacon> beacons) {
        List<String> minors = new ArrayList<String>();
        for (SBBeacon b : beacons) {
            // The minors are sorted as strings, so the result does not depend on the order in
            // which beacons are reported; "[2, 3]" is what List.toString gives for such a list.
            minors.add(b.getMinor().toString());
        }
        Collections.sort(minors);
        return minors.toString();
    }

    /**
     * One scan cycle in which beacon 1#2 is heard at -59 dBm (1 m for its measured -59) and beacon
     * 1#3 at the given RSSI; returns what the listener heard, sorted.
     */
    private List<String> cycle(BluetoothAdapter.LeScanCallback radio, Integer rssiOfThree) {
        // A null RSSI stands for a cycle in which no beacon is heard at all.
        if (rssiOfThree != null) {
            radio.onLeScan(null, -59, iBeaconRecord(UUID, 1, 2, -59));
            radio.onLeScan(null, rssiOfThree, iBeaconRecord(UUID, 1, 3, -59));
            // Beacon 1#4 belongs to OTHER_UUID, outside the region of the first test, and the next
            // record is written by hand rather than built by iBeaconRecord; the expected events
            // never name either one.
            radio.onLeScan(null, -40, iBeaconRecord(OTHER_UUID, 1, 4, -59));
            radio.onLeScan(null, -40, new byte[] { 0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE });
        }
        // The list is cleared only after the readings went in, so anything reported during
        // onLeScan itself is dropped, and heard gets only what the end of the scan reports.
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));   // scan stops, cycle ends
        // The events are copied before the pause, so whatever the pause or the next scan start
        // reports is left out.
        List<String> heard = new ArrayList<String>(events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));   // pause ends, next scan starts
        Collections.sort(heard);
        return heard;
    }

    @Test
    public void reportsBeaconsOfItsRegionsEnteringStayingAndLeaving() throws Exception {
        Application app = TestSupport.bleHostApp();
        SBLocationManager manager = SBLocationManager.getInstance(app);
        // addBeaconRegion returns true when the region is taken on.
        assertTrue(manager.addBeaconRegion(SBRegion.create("shop", UUID)));
        manager.addBeaconLocationListener(new SBLocationManagerListener() {
            public void onEnteredBeacons(List<SBBeacon> beacons) { events.add("entered " + ids(beacons)); }
            public void onDiscoveredBeacons(List<SBBeacon> beacons) { events.add("discovered " + ids(beacons)); }
            public void onExitedBeacons(List<SBBeacon> beacons) { events.add("exited " + ids(beacons)); }
            public void onUpdatedProximity(SBBeacon beacon, SBBeacon.Proximity from, SBBeacon.Proximity to) {
                events.add(beacon.getMinor() + ": " + from + " -> " + to);
            }
        });
        manager.startMonitoringAllBeaconRegions();
        assertTrue(manager.isScanning());
        // Readings are fed straight into this callback in place of a radio.
        BluetoothAdapter.LeScanCallback radio = TestSupport.scanCallback(app);

        // In the first cycle both beacons move from the filter's starting FAR to NEAR, hearing -59
        // against a measured -59, and they enter together.
        assertEquals(List.of("2: FAR -> NEAR", "3: FAR -> NEAR", "entered [2, 3]"), cycle(radio, -59));
        // Beacons heard again in the next cycle are reported as discovered, not as entered.
        assertEquals(List.of("discovered [2, 3]"), cycle(radio, -59));
        // one reading at 0.36 m does not outweigh two at 1 m; a second one does
        assertEquals(List.of("discovered [2, 3]"), cycle(radio, -50));
        assertEquals(List.of("3: NEAR -> IMMEDIATE", "discovered [2, 3]"), cycle(radio, -50));
        // A cycle with no readings reports both beacons as exited, with no proximity change.
        assertEquals(List.of("exited [2, 3]"), cycle(radio, null));
        // The exit is reported only once, so the following cycle is silent.
        assertEquals(List.of(), cycle(radio, null));
    }

    @Test
    public void aScreenClosedAndOpenedAgainWithinADelayGetsOneScanCycleAndNoMoreScans() throws Exception {
        Application app = TestSupport.bleHostApp();
        SBLocationManager manager = SBLocationManager.getInstance(app);
        List<Integer> scans = new ArrayList<Integer>();
        // This listener gets raw scan results and stands for the screen that is open.
        SBScanDeviceListener closedScreen = (device, rssi, record) -> scans.add(rssi);
        manager.addScanDeviceListener(closedScreen);
        manager.startMonitoringAllBeaconRegions();
        // The stop comes 1000 ms into the first scan, well before that scan's 3000 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        manager.stopMonitoringAllBeaconRegions();
        manager.removeScanDeviceListener(closedScreen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The restart comes 1500 ms after the first start; the listener removed above gets nothing
        // from the reading below.
        manager.startMonitoringAllBeaconRegions();
        TestSupport.scanCallback(app).onLeScan(null, -59, iBeaconRecord(UUID, 1, 2, -59));
        assertTrue(scans.isEmpty());
        // the toggle that the first start posted was due here: scanning goes on a whole delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(manager.isScanning());
        // At 4600 ms, 3100 ms after the restart, the restarted scan has ended and no new one has
        // begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(manager.isScanning());
    }
}
