/*
 * Static helpers over SharedPreferences in private mode: store, remove, read and test single keys.
 * Each operation comes as a pair, one taking a file name and one using the name kept by
 * setSharedPrefName, which must be set before the shorter forms are called. Writes go through
 * commit, so they finish before the method returns.
 */
package eu.pellavio.sdk.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PrefUtils {

    /**
     * Shared by every short-form call; stays null until setSharedPrefName runs.
     */
    private static String _sharedPrefName = null;
    public static void setSharedPrefName(String _name)
    {
        _sharedPrefName = _name;
    }

    public static void setPref(Context ctx, String key, Object value)
    {
        PrefUtils.setPref(ctx, _sharedPrefName, key, value);
    }

    public static void setPref(Context ctx, String sharedPrefName, String key, Object value)
    {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();

        // Only these five boxed types are stored; a Double, for example, is printed as unsupported
        // and the commit writes nothing. A null value throws from getClass.
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else
            System.out.println("(" + value.getClass() + ") not supported by setPrefs");

        editor.commit();
    }

    public static void removePref(Context ctx, String key)
    {
        PrefUtils.removePref(ctx, _sharedPrefName, key);
    }

    public static void removePref(Context ctx, String sharedPrefName, String key)
    {
        // A missing key leaves the file untouched.
        if (ctx.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).contains(key))
            ctx.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    public static Object getPref(Context ctx, String key)
    {
        return PrefUtils.getPref(ctx, _sharedPrefName, key);
    }

    public static Object getPref(Context ctx, String sharedPrefName, String key)
    {
        // Reads the whole map to fetch one key; a missing key gives null, and a value comes back
        // as the boxed type it was stored as.
        Map<String, ?> prefsMap = ctx.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).getAll();

        return prefsMap.get(key);
    }

    public static Object getPrefOrDefault(Context ctx, String key, Object defaultValue)
    {
        return PrefUtils.getPrefOrDefault(ctx, _sharedPrefName, key, defaultValue);
    }

    public static Object getPrefOrDefault(Context ctx, String sharedPrefName, String key, Object defaultValue)
    {
        // Example: with no key "n", getPrefOrDefault(ctx, "n", 5) returns 5; with n stored as 3 it
        // returns 3.
        if (PrefUtils.prefContainsKey(ctx, sharedPrefName, key))
            return PrefUtils.getPref(ctx, sharedPrefName, key);
        else
            return defaultValue;
    }

    public static boolean prefContainsKey(Context ctx, String key)
    {
        return PrefUtils.prefContainsKey(ctx, _sharedPrefName, key);
    }

    public static boolean prefContainsKey(Context ctx, String sharedPrefName, String key)
    {
        return ctx.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).contains(key);
    }

}
