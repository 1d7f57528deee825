/*
 * User-facing error texts kept as constants; the duplicate-identifier message carries a %s
 * placeholder to be filled with the clashing region identifier through String.format.
 */
package eu.pellavio.sdk.utils;

public class SBErrorMessage {

    public static final String SB_REGION_INVALID_IDENTIFIER = "Identifier may not be null!";

    public static final String SB_LOCATION_MANAGER_BLE_NOT_SUPPORTED = "Bluetooth Low Energy (BLE) not supported!";
    public static final String SB_LOCATION_MANAGER_BLE_NOT_POWERED_ON = "Bluetooth seems to be inactive! Switch on to use PellaVio library!";
    public static final String SB_LOCATION_MANAGER_SAME_BEACON_IDENTIFIER_FOUND = "Another region with same identifier [%s] was found! Region skipped! Pick another one!";

}
