/*
 * Image helpers on Android Bitmap: rotate by an angle or by the EXIF orientation stored in the
 * image's file, scale with or without keeping proportions, and convert to and from Base64 text.
 * autoRotateBitmap returns the input bitmap itself when the orientation calls for no turn.
 */
package eu.pellavio.sdk.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is on, and a quarter turn swaps the sides: a 400×200 source rotated by 90
        // comes out 200×400.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap autoRotateBitmap(String basePath, Bitmap b) throws IOException
    {
        ExifInterface exif = new ExifInterface(basePath);
        Bitmap finalBitmap;

        // Files without an orientation tag read as normal and come back unrotated.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                finalBitmap = BitmapUtils.rotateBitmap(b, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                finalBitmap = BitmapUtils.rotateBitmap(b, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                finalBitmap = BitmapUtils.rotateBitmap(b, 270);
                break;
            // Mirrored and transposed orientations also land here, so b is returned as it is.
            default:
                finalBitmap = b;
        }

        return finalBitmap;
    }

    public static Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight)
    {
        // Defaults: no filtering and distortion allowed, so the bitmap is stretched to exactly the
        // size asked for.
        return BitmapUtils.resizeBitmap(bm, newWidth, newHeight, false, true);
    }

    public static Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight, boolean filter, boolean allowDistortion)
    {
        if (allowDistortion == false)
        {
            // Example: 400×200 into 100×100 gives newHeight = 200*100/400 = 50, so 100×50; a
            // square source keeps both requested values. Integer division truncates.
            int width = bm.getWidth();
            int height = bm.getHeight();

            // keep the source aspect ratio along the longer side
            if (width > height)
                newHeight = (height * newWidth) / width;
            else if (height > width)
                newWidth = (width * newHeight) / height;
        }

        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, filter);
    }

    public static String bitmapToBase64String(Bitmap bitmap)
    {
        return BitmapUtils.bitmapToBase64String(bitmap, Bitmap.CompressFormat.JPEG);
    }

    public static String bitmapToBase64String(Bitmap bitmap, Bitmap.CompressFormat compressionFormat)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; lossless formats such as PNG ignore it.
        bitmap.compress(compressionFormat, 100, baos);

        // DEFAULT encoding inserts line breaks into the output; base64StringToBitmap decodes with
        // the same flag.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap base64StringToBitmap(String base64)
    {
        byte[] encodeByte = Base64.decode(base64, Base64.DEFAULT);

        // decodeByteArray returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

}
