package eu.pellavio.sdk.core;

import eu.pellavio.sdk.calibrator.SBCalibrator;

/**
 * One iBeacon advertisement: proximity UUID, major, minor, the measured power at 1 m and the RSSI
 * it was received with.
 */
public class SBBeacon {

    /**
     * Apple's company id (little-endian) followed by the iBeacon type and length bytes.
     */
    private static final int[] IBEACON_PREFIX = { 0x4C, 0x00, 0x02, 0x15 };
    /**
     * UUID 16 bytes, major 2, minor 2 and measured power 1 make 21 bytes after the prefix.
     */
    private static final int IBEACON_DATA_LENGTH = 16 + 2 + 2 + 1;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private String proximityUuid;
    private Integer major;
    private Integer minor;
    private int measuredPower;
    private int rssi;

    /**
     * A lower value is closer, except UNKNOWN.
     */
    public static enum Proximity {
        UNKNOWN(0),
        IMMEDIATE(1),
        NEAR(2),
        FAR(3);

        private final int value;

        private Proximity(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        /**
         * Any unlisted value, such as 4 or -1, maps to UNKNOWN.
         */
        public static Proximity fromValue(int value) {
            for (Proximity p : values()) {
                if (p.value == value) {
                    return p;
                }
            }
            return UNKNOWN;
        }
    }

    private SBBeacon(String proximityUuid, Integer major, Integer minor, int measuredPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    /**
     * Reads the iBeacon block of a raw advertisement.
     *
     * @param scanRecord the advertisement as handed to the scan callback
     * @param rssi       the RSSI it was received with
     * @return the beacon, or {@code null} when the record holds no iBeacon block
     */
    public static SBBeacon fromScanData(byte[] scanRecord, int rssi) {
        if (scanRecord == null) {
            return null;
        }

        // The bound keeps every read inside the array: a match needs 4 + 21 = 25 bytes from start,
        // so a shorter record gives null. The first match wins.
        for (int start = 0; start + IBEACON_PREFIX.length + IBEACON_DATA_LENGTH <= scanRecord.length; start++) {
            boolean found = true;
            for (int i = 0; i < IBEACON_PREFIX.length; i++) {
                if ((scanRecord[start + i] & 0xFF) != IBEACON_PREFIX[i]) {
                    found = false;
                    break;
                }
            }
            if (!found) {
                continue;
            }

            int pos = start + IBEACON_PREFIX.length;
            StringBuilder uuid = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                // dashes after the 4th, 6th, 8th and 10th byte: 8-4-4-4-12
                if (i == 4 || i == 6 || i == 8 || i == 10) {
                    uuid.append('-');
                }
                int b = scanRecord[pos + i] & 0xFF;
                uuid.append(HEX_DIGITS[b >> 4]).append(HEX_DIGITS[b & 0x0F]);
            }
            pos += 16;
            // Major and minor are big-endian: bytes 0x01 0x02 give 258.
            int major = ((scanRecord[pos] & 0xFF) << 8) | (scanRecord[pos + 1] & 0xFF);
            int minor = ((scanRecord[pos + 2] & 0xFF) << 8) | (scanRecord[pos + 3] & 0xFF);
            // Measured power is kept signed, without & 0xFF, because it is negative: byte 0xC5
            // reads as -59.
            int measuredPower = scanRecord[pos + 4];

            return new SBBeacon(uuid.toString(), major, minor, measuredPower, rssi);
        }

        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The beacon's own proximity: its distance from the RSSI against the advertised measured
     * power, banded by the calibrator's default limits.
     */
    public Proximity getProximity() {
        // An RSSI of 0 is taken as no reading.
        if (rssi == 0) {
            return Proximity.UNKNOWN;
        }

        // An RSSI equal to the measured power gives ratio 1 and accuracy 0.89976 + 0.111 = 1.011.
        // A weaker RSSI, such as -70 against -59, gives a ratio above 1 and a larger value.
        double ratio = rssi * 1.0 / measuredPower;
        double accuracy = 0.89976 * Math.pow(ratio, 7.7095) + 0.111;

        // Each limit is inclusive, and anything past the far limit is UNKNOWN.
        if (accuracy <= SBCalibrator.getDefaultImmediateMaxAccuracy()) {
            return Proximity.IMMEDIATE;
        } else if (accuracy <= SBCalibrator.getDefaultNearMaxAccuracy()) {
            return Proximity.NEAR;
        } else if (accuracy <= SBCalibrator.getDefaultFarMaxAccuracy()) {
            return Proximity.FAR;
        }
        return Proximity.UNKNOWN;
    }
}
