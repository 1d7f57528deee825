/*
 * Turns a beacon's RSSI into an estimated distance and maps that distance onto immediate, near and
 * far bands bounded by three limits. A calibrator holds a base transmit power and those limits,
 * which come from server maps through setValues, from a saved "tx|immediate|near|far" string in
 * shared preferences, or from the limit setters, which save at once. The process-wide default
 * calibrator keeps the context used for saving; instances made with new have none.
 */
package eu.pellavio.sdk.calibrator;

import android.content.Context;
import android.content.SharedPreferences;

import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.utils.SBLogger;

import java.util.Locale;
import java.util.Map;

public final class SBCalibrator {

    /**
     * Default base power: an RSSI equal to it gives a ratio of 1 and an accuracy of about 1.01 in
     * getAccuracy.
     */
    private static int baseTxPower  = -68;

    /**
     * Sentinel for a limit not yet set; hasValues compares against it exactly.
     */
    private static float invalidLimit       = -1.0f;
    /**
     * Lower bound of the immediate band, itself excluded.
     */
    private static float minDistance        = 0.0f;

    /// User configuration name
    private static String prefRootName   = "eu.pellavio.sdk.utils.prefs";
    /**
     * Key holding configurationAsString output inside the prefRootName file.
     */
    private static String prefKeyName    = "calibration_user_defaults";

    private int     _baseTxPower;
    private float   _minDistance;
    private float   _immediateLimit;
    private float   _nearLimit;
    private float   _farLimit;

    private Context _context;

    ///////////////////////////////////////////////////////////////////////
    // CONFIGURATION STATIC VALUES ////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    /// Default unknwon proximity max value
    public static final float getDefaultUnknwonMaxAccuracy() { return 0.0f; }
    /// Default immediate proximity max limit value
    public static final float getDefaultImmediateMaxAccuracy() { return 0.5f; }
    /// Default Near proximity max distance
    public static final float getDefaultNearMaxAccuracy() { return 5.0f; }
    /// Default Far proximity max distance
    public static final float getDefaultFarMaxAccuracy() { return 15.0f; }

    /// Platform type
    public static final String getPlatformType() { return "Android"; }

    ///////////////////////////////////////////////////////////////////////
    // SINGLETON SHARED INSTANCE //////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    private static SBCalibrator _defaultCalibrator;

    /**
     * The context of the first call is kept and later ones are ignored. Limits start at the
     * sentinel, so hasValues is false and every accuracy maps to UNKNOWN until limits are set or
     * imported.
     */
    public static SBCalibrator  defaultCalibrator(Context ctx)
    {
        if (SBCalibrator._defaultCalibrator == null)
        {
            SBCalibrator._defaultCalibrator = new SBCalibrator();
            SBCalibrator._defaultCalibrator._context         = ctx;
            SBCalibrator._defaultCalibrator._baseTxPower     = SBCalibrator.baseTxPower;
            SBCalibrator._defaultCalibrator._minDistance     = SBCalibrator.minDistance;
            SBCalibrator._defaultCalibrator._immediateLimit  = SBCalibrator.invalidLimit;
            SBCalibrator._defaultCalibrator._nearLimit       = SBCalibrator.invalidLimit;
            SBCalibrator._defaultCalibrator._farLimit        = SBCalibrator.invalidLimit;
        }

        return _defaultCalibrator;
    }

    ///////////////////////////////////////////////////////////////////////
    ///  SBCalibrator Object Methods  /////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    public boolean hasValues()
    {
        return (this._immediateLimit != SBCalibrator.invalidLimit && this._nearLimit != SBCalibrator.invalidLimit && this._farLimit != SBCalibrator.invalidLimit);
    }

    public SBBeacon.Proximity customProximity(float forAccuracy)
    {
        // Bands are half-open with the lower bound excluded: with limits 0.5, 5 and 15, an
        // accuracy of 0.5 is IMMEDIATE, 1.01 is NEAR, 20 is UNKNOWN, and the -1 of a zero RSSI is
        // UNKNOWN.
        if (forAccuracy > this._minDistance && forAccuracy <= this._immediateLimit)
            return SBBeacon.Proximity.IMMEDIATE;
        else if (forAccuracy > this._immediateLimit && forAccuracy <= this._nearLimit)
            return SBBeacon.Proximity.NEAR;
        else if (forAccuracy > this._nearLimit && forAccuracy <= this._farLimit)
            return SBBeacon.Proximity.FAR;

        return SBBeacon.Proximity.UNKNOWN;
    }

    public SBBeacon.Proximity proximityUsingCustomAccuracy(SBBeacon forBeacon)
    {
        return this.customProximity(this.getAccuracy(forBeacon));
    }

    public void setImmediateLimit(float immediateLimit)
    {
        this._immediateLimit = immediateLimit;
        // Each limit setter saves the whole configuration, so it relies on the context that only
        // defaultCalibrator sets.
        this.saveConfigurationIntoPrefs();
    }

    public float getImmediateLimit()
    {
        return this._immediateLimit;
    }

    public void setNearLimit(float nearLimit)
    {
        this._nearLimit = nearLimit;
        this.saveConfigurationIntoPrefs();
    }
    public float getNearLimit()
    {
        return this._nearLimit;
    }
    public void setFarLimit(float farLimit)
    {
        this._farLimit = farLimit;
        this.saveConfigurationIntoPrefs();
    }
    public float getFarLimit()
    {
        return this._farLimit;
    }

    public void cleanConfiguration()
    {
        this._baseTxPower       = SBCalibrator.baseTxPower;
        this._minDistance       = SBCalibrator.minDistance;
        // The immediate limit is reset to the minimum distance, 0, rather than the sentinel, and
        // the result is saved.
        this._immediateLimit    = this._minDistance;
        this._nearLimit         = SBCalibrator.invalidLimit;
        this._farLimit          = SBCalibrator.invalidLimit;

        this.saveConfigurationIntoPrefs();

    }

    public void setBaseTxPower(int txPower)
    {
        // Unlike the limit setters, this does not save.
        this._baseTxPower = txPower;
    }
    public int getBaseTxPower() { return this._baseTxPower; }

    public void setValues(Map<String, Object> mapValues)
    {
        // Only the "Android" entry is read; a null, empty or other-platform map leaves the
        // calibrator unchanged. That entry must hold all four keys, each parsed from its toString,
        // so numbers and numeric text both work. Nothing is saved.
        if (mapValues == null || mapValues.isEmpty() || mapValues.containsKey(SBCalibrator.getPlatformType()) == false)
            return;

        Map<String, Object> deviceValues = (Map<String, Object>) mapValues.get(SBCalibrator.getPlatformType());
        this._baseTxPower       = Integer.valueOf(deviceValues.get("tx_power").toString());
        this._immediateLimit    = Float.valueOf(deviceValues.get("immediate_limit").toString());
        this._nearLimit         = Float.valueOf(deviceValues.get("near_limit").toString());
        this._farLimit          = Float.valueOf(deviceValues.get("far_limit").toString());
    }

    public boolean allValuesAreSet()
    {
        if (this._immediateLimit > -1 && this._nearLimit > -1 && this._farLimit > 1)
            return true;

        return false;
    }

    public float getAccuracy(SBBeacon forBeacon)
    {
        // A zero RSSI means no reading; -1 lies below every band, so customProximity gives
        // UNKNOWN.
        if (forBeacon.getRssi() == 0) {
            return -1.0f;
        }

        float ratio = forBeacon.getRssi()*1.0f / this._baseTxPower;

        // Both values are negative, so a weaker signal raises the ratio and the distance. Example
        // with base -68: RSSI -68 gives ratio 1 and 0.89976 + 0.111 ≈ 1.01; RSSI -80 gives ratio ≈
        // 1.176 and ≈ 0.89976*3.50 + 0.111 ≈ 3.26.
        return (float) (0.89976f * Math.pow(ratio, 7.7095f) + 0.111f);
    }

    /**
     * Limits are rounded to one decimal, so 2.47 is saved and later imported as 2.5; defaults give
     * "-68|-1.0|-1.0|-1.0".
     */
    public String configurationAsString()
    {
        // Locale.US keeps a decimal point, which Float.valueOf reads back on import.
        return String.format(Locale.US, "%d|%.1f|%.1f|%.1f", this._baseTxPower, this._immediateLimit, this._nearLimit, this._farLimit);
    }

    public void importConfigurationFromPrefs()
    {
        SharedPreferences prefs = this._context.getSharedPreferences(SBCalibrator.prefRootName, Context.MODE_PRIVATE);

        // A missing or null entry leaves the current values untouched.
        if (prefs.contains(SBCalibrator.prefKeyName) == false)
        {
            return;
        }
        else if (prefs.getString(SBCalibrator.prefKeyName, null) == null)
        {
            return;
        }

        this.importFromString(prefs.getString(SBCalibrator.prefKeyName, null));
    }

    private void importFromString(String string)
    {
        if (string == null) {
            SBLogger.w("importFromString: string argument is null!");
            return;
        }

        // split() takes a regex, so the separator must be escaped
        String[] parts = string.split("\\|");

        // Example: "-68|0.5|5.0|15.0" splits into four parts; any other count is ignored with a
        // warning.
        if (parts.length != 4) {
            SBLogger.w("importFromString: invalid format for string argument");
            return;
        }

        // All four parts parse before any field is written, so one bad part leaves the calibrator
        // as it was.
        try {
            int     txPower         = Integer.valueOf(parts[0]);
            float   immediateLimit  = Float.valueOf(parts[1]);
            float   nearLimit       = Float.valueOf(parts[2]);
            float   farLimit        = Float.valueOf(parts[3]);

            this._baseTxPower       = txPower;
            this._immediateLimit    = immediateLimit;
            this._nearLimit         = nearLimit;
            this._farLimit          = farLimit;
        } catch (NumberFormatException e) {
            SBLogger.w("importFromString: invalid format for string argument");
        }
    }

    public final boolean saveConfigurationIntoPrefs()
    {
        // Returns commit's result, true when the write succeeded.
        return this._context.getSharedPreferences(SBCalibrator.prefRootName, Context.MODE_PRIVATE).edit().putString(SBCalibrator.prefKeyName, this.configurationAsString()).commit();
    }

    @Override
    public String toString()
    {
        return this.configurationAsString();
    }

}
