/*
 * Turns a beacon's RSSI into an estimated distance and sorts that distance into immediate, near or
 * far bands whose upper limits live in one shared instance. defaultCalibrator creates that
 * instance with all three limits at -1, so hasValues stays false until limits arrive from
 * setValues, the setters or importConfigurationFromPrefs. The limit setters and cleanConfiguration
 * save the whole configuration to private SharedPreferences as one pipe-separated string, which
 * importConfigurationFromPrefs parses back through importFromString.
 */
package eu.pellavio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import eu.pellavio.sdk.core.SBBeacon;

import java.util.Locale;
import java.util.Map;

public class SBCalibrator {

	private Context _context;
	private int _baseTxPower;
	private float _immediateLimit;
	private float _nearLimit;
	private float _farLimit;
	private float _minDistance;

	/**
	 * Defaults copied into a new instance; invalidLimit marks a limit as not yet set, which
	 * hasValues checks for.
	 */
	private static int baseTxPower = -68;
	private static float minDistance = 0.0f;
	private static float invalidLimit = -1.0f;

	private static String prefRootName = "eu.pellavio.sdk.utils.prefs";
	private static String prefKeyName = "calibration_user_defaults";

	private static String devicePlatformKey = "Android";

	private static SBCalibrator _defaultCalibrator;
	/**
	 * Creates the shared instance on the first call only; a context passed on later calls is
	 * ignored, and the first one serves every prefs read and write.
	 */
	public static SBCalibrator defaultCalibrator(Context context) {
		if(_defaultCalibrator == null) {
			_defaultCalibrator = new SBCalibrator();
			_defaultCalibrator._context = context;
			_defaultCalibrator._baseTxPower = baseTxPower;
			_defaultCalibrator._minDistance = minDistance;
			_defaultCalibrator._immediateLimit = invalidLimit;
			_defaultCalibrator._nearLimit = invalidLimit;
			_defaultCalibrator._farLimit = invalidLimit;
		}
		return _defaultCalibrator;
	}

	/**
	 * Resets the calibration values to their defaults and saves them into prefs
	 */
	public void cleanConfiguration() {
		_baseTxPower = baseTxPower;
		_minDistance = minDistance;
		_immediateLimit = _minDistance;
		_nearLimit = invalidLimit;
		_farLimit = invalidLimit;
		saveConfigurationIntoPrefs();
	}

	private void importFromString(String exportedConfiguration) {
		if(exportedConfiguration == null) {
			SBLogger.w("importFromString: string argument is null!");
			return;
		}

		// The string needs exactly five fields in configurationAsString order (tx power, minimum
		// distance, immediate, near, far limit), otherwise nothing changes; a non-numeric field
		// throws NumberFormatException after the fields before it were already assigned.
		String[] components = exportedConfiguration.split("\\|");
		if(components.length != 5) {
			SBLogger.w("importFromString: invalid format for string argument");
			return;
		}

		_baseTxPower = Integer.valueOf(components[0]);
		_minDistance = Float.valueOf(components[1]);
		_immediateLimit = Float.valueOf(components[2]);
		_nearLimit = Float.valueOf(components[3]);
		_farLimit = Float.valueOf(components[4]);
	}

	public SBBeacon.Proximity customProximity(float accuracy) {
        // Each band excludes its lower bound: with limits 0.5, 5 and 15, an accuracy of 1.01 is
        // NEAR and exactly 0.5 is IMMEDIATE, while anything at or below the minimum distance or
        // above the far limit is UNKNOWN.
        if (accuracy > _minDistance && accuracy <= _immediateLimit) {
            return SBBeacon.Proximity.IMMEDIATE;
        } else if (accuracy > _immediateLimit && accuracy <= _nearLimit) {
            return SBBeacon.Proximity.NEAR;
        } else if (accuracy > _nearLimit && accuracy <= _farLimit) {
            return SBBeacon.Proximity.FAR;
        }
        return SBBeacon.Proximity.UNKNOWN;
	}

	public float getAccuracy(SBBeacon beacon) {
		int rssi = beacon.getRssi();

		// An RSSI of 0 counts as no reading and gives -1, which customProximity maps to UNKNOWN
		// while the minimum distance is 0.
		if (rssi == 0) {
			return -1.0f;
		}

		// Both values are negative, so the ratio grows as the signal weakens; when RSSI equals the
		// base tx power, -68 / -68 is 1 and the result is 0.89976 + 0.111, about 1.01.
		double ratio = rssi * 1.0f / _baseTxPower;
		double accuracy = (0.89976f) * Math.pow(ratio, 7.7095f) + 0.111f;

		return (float)accuracy;
	}

	public int getBaseTxPower() {
		return _baseTxPower;
	}

	public float getFarLimit() {
		return _farLimit;
	}

	public float getImmediateLimit() {
		return _immediateLimit;
	}

	public float getNearLimit() {
		return _nearLimit;
	}

	public static float getDefaultFarMaxAccuracy() {
		return 15.0f;
	}

	public static float getDefaultImmediateMaxAccuracy() {
		return 0.5f;
	}

	public static float getDefaultNearMaxAccuracy() {
		return 5.0f;
	}

	public static float getDefaultUnknwonMaxAccuracy() {
		return 0.0f;
	}

	public boolean hasValues() {
		// Exact float comparison with the -1 marker; a single unset limit makes the configuration
		// incomplete.
		if((_immediateLimit == invalidLimit) || (_nearLimit == invalidLimit) || (_farLimit == invalidLimit)) {
			return false;
		}
		return true;
	}

	public void importConfigurationFromPrefs() {
		SharedPreferences sharedPrefs = _context.getSharedPreferences (prefRootName, Context.MODE_PRIVATE);
		if(sharedPrefs.contains(prefKeyName)) {
			String value = sharedPrefs.getString(prefKeyName, null);
			if(value == null) {
				return;
			}
			importFromString(value);
		}
	}

	/**
	 * Unlike the limit setters this does not write to prefs; the value is stored only by a later
	 * save.
	 */
	public void setBaseTxPower(int baseTxPower) {
		_baseTxPower = baseTxPower;
	}

	public void setFarLimit(float farLimit) {
		_farLimit = farLimit;
		saveConfigurationIntoPrefs();
	}

	public void setImmediateLimit(float immediateLimit) {
		_immediateLimit = immediateLimit;
		saveConfigurationIntoPrefs();
	}

	public void setNearLimit(float nearLimit) {
		_nearLimit = nearLimit;
		saveConfigurationIntoPrefs();
	}

	public SBBeacon.Proximity proximityUsingCustomAccuracy(SBBeacon beacon) {
		float accuracy = getAccuracy(beacon);
		return this.customProximity(accuracy);
	}

	public boolean saveConfigurationIntoPrefs() {
		SharedPreferences sharedPreferences = _context.getSharedPreferences(prefRootName, Context.MODE_PRIVATE);
		return sharedPreferences.edit().putString(prefKeyName, this.configurationAsString()).commit();
	}

	public void setValues(Map<String, Object> map) {
		if(map == null) {
			return;
		}
		if(map.isEmpty() == true) {
			return;
		}
		// Only the nested map under the key Android is read, and each value goes through toString,
		// so numbers and numeric strings both parse; nothing is saved to prefs and the minimum
		// distance is left as it was.
		if(map.containsKey(devicePlatformKey) == true) {
			Map<String, Object> androidMap = (Map<String, Object>)map.get(devicePlatformKey);
			_baseTxPower = Integer.valueOf(androidMap.get("tx_power").toString());
			_immediateLimit = Float.valueOf(androidMap.get("immediate_limit").toString());
			_nearLimit = Float.valueOf(androidMap.get("near_limit").toString());
			_farLimit = Float.valueOf(androidMap.get("far_limit").toString());
		}
	}

	public String configurationAsString() {
		// Limits are written with one decimal, so a value such as 0.25 comes back from prefs
		// rounded. Locale.US keeps the decimal point that Float.valueOf reads back.
		return String.format(Locale.US, "%d|%.1f|%.1f|%.1f|%.1f", _baseTxPower, _minDistance, _immediateLimit, _nearLimit, _farLimit);
	}

	@Override
	public String toString() {
		return this.configurationAsString();
	}
}
