/*
 * Checks the SDK's app helpers under Robolectric. PrefUtils must keep typed values in a named
 * SharedPreferences file. ContextManagerUtils must report internet only with both permissions and
 * a connected active network, and must name the top activity. BitmapUtils must resize, rotate,
 * round-trip through Base64 and honour EXIF orientation.
 */
package eu.pellavio.sdk.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void prefsKeepTheirTypesUnderTheNameSet() {
        PrefUtils.setSharedPrefName("host.prefs");
        // There is one value of each kept type: String, Integer, Float, Boolean and Long.
        // assertEquals on Object also compares the class, so 7 must come back as an Integer, not a
        // Long.
        Object[] values = { "u-1", 7, 0.5f, true, 1765000000L };
        for (int i = 0; i < values.length; i++) {
            PrefUtils.setPref(app, "key" + i, values[i]);
        }
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], PrefUtils.getPref(app, "key" + i));
        }
        // Read straight from SharedPreferences to prove the values went into the file named above.
        assertTrue(app.getSharedPreferences("host.prefs", Context.MODE_PRIVATE).contains("key0"));

        PrefUtils.removePref(app, "key0");
        assertFalse(PrefUtils.prefContainsKey(app, "key0"));
        // The default applies only when the key is absent; key1 still returns its stored 7.
        assertEquals("default", PrefUtils.getPrefOrDefault(app, "key0", "default"));
        assertEquals(7, PrefUtils.getPrefOrDefault(app, "key1", 0));

        PrefUtils.setPref(app, "double", 0.5d);
        // A Double is not one of the kept types, so nothing is stored and the key stays absent.
        assertFalse(PrefUtils.prefContainsKey(app, "double"));
    }

    @Test
    public void internetNeedsBothPermissionsAndAConnectedNetwork() {
        // No permissions are granted yet, so the answer is false before any network is looked at.
        assertFalse(ContextManagerUtils.internetConnectionIsAvailable(app));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // INTERNET alone is not enough; ACCESS_NETWORK_STATE is needed as well.
        assertFalse(ContextManagerUtils.internetConnectionIsAvailable(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Both permissions are now granted, but the active network is disconnected, so the answer
        // is still false.
        assertFalse(ContextManagerUtils.internetConnectionIsAvailable(app));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ContextManagerUtils.internetConnectionIsAvailable(app));
    }

    @Test
    public void displayedPackageNamesTheTopActivity() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.host", "com.host.MainActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // The expected text is the package and the full class name joined by a slash.
        assertEquals("com.host/com.host.MainActivity", ContextManagerUtils.getDisplayedPackageName(app));
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void bitmapsResizeRotateAndTravelAsBase64() throws Exception {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // A 400x200 bitmap in a 100x100 box keeps its 2:1 ratio: the scale is 100/400, which gives
        // 100x50.
        assertEquals("100x50", size(BitmapUtils.resizeBitmap(wide, 100, 100, false, false)));
        // Rotated by 90 it is 200x400, and the same box scales it by 100/400 to 50x100.
        assertEquals("50x100", size(BitmapUtils.resizeBitmap(BitmapUtils.rotateBitmap(wide, 90), 100, 100, false, false)));
        assertEquals("200x400", size(BitmapUtils.rotateBitmap(wide, 90)));
        // The Base64 round trip is checked only for its dimensions, not its pixels.
        assertEquals("400x200", size(BitmapUtils.base64StringToBitmap(BitmapUtils.bitmapToBase64String(wide))));

        File photo = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A JPEG with no orientation tag gives back the very same Bitmap object.
        assertSame(wide, BitmapUtils.autoRotateBitmap(photo.getPath(), wide));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Once ORIENTATION_ROTATE_90 is written to the file, the bitmap comes back turned, with
        // 400x200 becoming 200x400.
        assertEquals("200x400", size(BitmapUtils.autoRotateBitmap(photo.getPath(), wide)));
    }
}
