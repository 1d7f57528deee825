/*
 * Builds and takes apart beacon keys made of proximity UUID, major and minor joined by '#', checks
 * whether the device reports Bluetooth LE support, and gives English names for proximity values.
 * Region identifiers and proximity UUIDs are shared constants, with the deprecated set kept next
 * to the current one.
 */
package eu.pellavio.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.core.SBRegion;

public class SBUtils {

    private static final String SBDefaultSeparator = "#";
    private static final String SBDefaultLogTypeName = "-";
    private static final String SBDefaultFromObjectName = "Unknown";

    public static final String SBRegionID_A = "eu.pellavio.region.id.A";
    public static final String SBRegionID_B = "eu.pellavio.region.id.B";
    public static final String SBRegionID_C = "eu.pellavio.region.id.C";

    public static final String SBBaseProximityUuid = "85FC11DD-4CCA-4B27-AFB3-876854BB5C3B";

    @Deprecated
    public static final String SBDefaultRegionIdentifier = "eu.pellavio.region.identifier.one";
    @Deprecated
    public static final String SBDefaultTwoRegionIdentifier = "eu.pellavio.region.identifier.two";
    @Deprecated
    public static final String SBDefaultThreeRegionIdentifier = "eu.pellavio.region.identifier.three";
    @Deprecated
    public static final String SBEstimoteProximityUuid = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    public static boolean bluetoothLowEnergyIsSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Beacons and regions produce the same key for equal UUID, major and minor, for example
     * 'uuid#12#7', so the two can be matched by string.
     */
    public static String uniqueIDForBeacon(SBBeacon beacon) {
        return beacon.getProximityUuid() + SBDefaultSeparator + beacon.getMajor() + SBDefaultSeparator + beacon.getMinor();
    }

    public static String uniqueIDForRegion(SBRegion region) {
        return region.getProximityUuid() + SBDefaultSeparator + region.getMajor() + SBDefaultSeparator + region.getMinor();
    }

    public static Integer majorForBeaconId(String beaconId) {
        // The separator is used as a regex by split; a key without a second field yields null, and
        // a non-numeric field throws NumberFormatException. For 'uuid#12#7' the result is 12.
        String[] components = beaconId.split(SBDefaultSeparator);
        if((components != null) && (components.length > 1)) {
            return Integer.valueOf(components[1]);
        }
        return null;
    }

    public static Integer minorForBeaconId(String beaconId) {
        // Same parsing as majorForBeaconId but needs a third field: 'uuid#12#7' gives 7, while
        // 'uuid#12' gives null.
        String[] components = beaconId.split(SBDefaultSeparator);
        if((components != null) && (components.length > 2)) {
            return Integer.valueOf(components[2]);
        }
        return null;
    }

    public static String englishNameForProximity(SBBeacon.Proximity proximity) {
        switch (proximity) {
            case UNKNOWN:
                return "Unknown";
            case FAR:
                return "Far";
            case NEAR:
                return "Near";
            case IMMEDIATE:
                return "Immediate";
            // Any other constant also reads as Unknown.
            default:
                return SBDefaultFromObjectName;
        }
    }
}
