/*
 * Receives each scanned device with its signal strength and raw advertisement bytes.
 */
package eu.pellavio.sdk.core;

import android.bluetooth.BluetoothDevice;

public interface SBScanDeviceListener {

    public void onDeviceScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord);

}
