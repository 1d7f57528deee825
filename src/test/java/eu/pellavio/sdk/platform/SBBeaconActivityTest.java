/*
 * Checks the screen that shows a beacon's content. Each test builds a datas map, starts
 * SBBeaconActivity with it through Robolectric, and reads the three children of the root view:
 * title, media container and description. Text, image, web page and a video without an address
 * each get their own layout checks. Datas without a media type make the start throw.
 */
package eu.pellavio.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import eu.pellavio.sdk.app.utils.BitmapUtils;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SBBeaconActivityTest {

    /**
     * Starts the screen with the datas that SBPlatform hands on, and returns its title, media
     * container and description.
     */
    private static ViewGroup show(String title, String mediaType, String mediaContent) {
        // A missing title or media type is left out of the map rather than put as null;
        // description is always set, and media_content is put even when it is null.
        JSONObject datas = new JSONObject();
        if (title != null) {
            datas.put("title", title);
        }
        datas.put("description", "Today's offers");
        if (mediaType != null) {
            datas.put("media_type", mediaType);
        }
        datas.put("media_content", mediaContent);
        // json-simple's JSONObject is a HashMap, which is why it fits into a Serializable extra;
        // the platform test reads the same "datas" key back from the intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SBBeaconActivity.class).putExtra("datas", datas);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        SBBeaconActivity activity = Robolectric.buildActivity(SBBeaconActivity.class, intent).setup().get();
        // The first child of the content frame is the screen's root, and its children are title,
        // media container and description, in that order.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsTheContentOfEachMediaType() {
        ViewGroup text = show("Welcome", "text", "");
        assertEquals("Welcome", ((TextView) text.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, text.getChildAt(0).getVisibility());
        // The text type puts nothing in the media container, which is gone.
        assertEquals(View.GONE, text.getChildAt(1).getVisibility());
        assertEquals("Today's offers", ((TextView) text.getChildAt(2)).getText().toString());

        Bitmap picture = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The image travels as a Base64 PNG. A 6x4 red bitmap is checked back by its size and a
        // pixel near its middle, so a wrong decode or a rescale would fail.
        ViewGroup image = show("Welcome", "image", BitmapUtils.bitmapToBase64String(picture, Bitmap.CompressFormat.PNG));
        ViewGroup media = (ViewGroup) image.getChildAt(1);
        Bitmap shown = ((BitmapDrawable) ((ImageView) media.getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() == 6 && shown.getHeight() == 4 && shown.getPixel(3, 2) == Color.RED);

        // With no title, the title view is gone; the web type loads media_content into a WebView
        // inside the media container.
        ViewGroup web = show(null, "web", "http://cms.platform.example/media/offers.html");
        assertEquals(View.GONE, web.getChildAt(0).getVisibility());
        WebView page = (WebView) ((ViewGroup) web.getChildAt(1)).getChildAt(0);
        assertEquals("http://cms.platform.example/media/offers.html", shadowOf(page).getLastLoadedUrl());
        // a video, sound or web page without its address shows the texts alone
        assertEquals(0, ((ViewGroup) show("Welcome", "video", null).getChildAt(1)).getChildCount());
    }

    @Test
    public void datasWithoutAMediaTypeStopTheScreen() {
        // The NullPointerException comes out of show, while setup builds the screen.
        assertThrows(NullPointerException.class, () -> show("Welcome", null, ""));
    }
}
