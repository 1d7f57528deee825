/*
 * Receives a triggered proximity entry's "datas" object while its validity window is current.
 */
package eu.pellavio.sdk.platform;

import org.json.simple.JSONObject;

public interface SBPlatformListener 
{
	public void onBeaconTriggerInformation(JSONObject dataObject);
}
