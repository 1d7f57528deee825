package eu.pellavio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a host app with BLE, fresh SDK singletons, and iBeacon advertisements.
 */
public final class TestSupport {

    public static final String UUID = "85FC11DD-4CCA-4B27-AFB3-876854BB5C3B";
    public static final String OTHER_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    private TestSupport() {
    }

    /**
     * A new Application with BLE, and the SDK's singletons cleared so that none holds an old one.
     */
    public static Application bleHostApp() throws Exception {
        // The classes are looked up by name, and a renamed one fails with ClassNotFoundException.
        // Every field named _instance or _defaultCalibrator must be static, since set(null, ...)
        // throws for an instance field.
        for (String name : new String[] { "eu.pellavio.sdk.core.SBLocationManager", "eu.pellavio.sdk.core.SBProximityFilter",
                "eu.pellavio.sdk.calibrator.SBCalibrator", "eu.pellavio.sdk.calibrator.SBCalibratorManager",
                "eu.pellavio.sdk.platform.SBPlatform" }) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (f.getName().equals("_instance") || f.getName().equals("_defaultCalibrator")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // Without this feature the host would not report BLE support.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return app;
    }

    /**
     * Lets the SDK's asynchronous requests run: their background threads, then the main looper.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The limit is ten seconds, polled every 20 ms. The sleep gives background threads time,
        // and idle runs what they posted to the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The callback that the SDK registered with startLeScan: the tests play the radio through it.
     */
    public static BluetoothAdapter.LeScanCallback scanCallback(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Set<BluetoothAdapter.LeScanCallback> callbacks = shadowOf(adapter).getLeScanCallbacks();
        // Exactly one scan must be running.
        assertEquals(1, callbacks.size());
        return callbacks.iterator().next();
    }

    /**
     * A raw advertisement: the flags block, then the manufacturer block of an iBeacon.
     */
    public static byte[] iBeaconRecord(String uuid, int major, int minor, int measuredPower) {
        String hex = uuid.replace("-", "");
        // 9 header bytes + 16 UUID + 2 major + 2 minor + 1 power = 30. Bytes 5 to 8 are the prefix
        // SBBeacon searches for.
        byte[] record = new byte[30];
        byte[] head = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15 };
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            // The UUID needs 32 hex digits once the dashes are removed.
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are written big-endian. The casts keep the low byte, so -59 reads back
        // as -59 through SBBeacon's signed read.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) measuredPower;
        return record;
    }
}
