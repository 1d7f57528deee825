/*
 * Receives a ready SBBeaconActivity Intent when a beacon content entry triggers.
 */
package eu.pellavio.sdk.platform;

import android.content.Intent;

public interface SBPlatformActivityListener 
{
	public void onBeaconTriggerActivityIntent(Intent intent);
}
