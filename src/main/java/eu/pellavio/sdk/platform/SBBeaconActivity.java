package eu.pellavio.sdk.platform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.pellavio.sdk.app.utils.BitmapUtils;

import java.util.Map;

/**
 * This Activity can be used to show content from a notification associated with a SBBeacon
 *
 * It retrieves from the intent
 * A map "datas" with String keys and Objects values. This map has the following keys :
 *
 * "title" : (optional) value is a string
 * "description" : (optional) value is a string
 * "media_type" : (mandatory) values are none, text, image, video, sound, web
 * "media_content" : (optional) depending on media_type value
 *      none = empty
 *      text = empty (use description in this case)
 *      image = the image as a base64 string
 *      video, sound, web = the url to the media
 *
 */
public class SBBeaconActivity extends Activity {

    private Map postDatas = null;

    // The container used to display the media
    private FrameLayout content;

    private TextView title;
    private TextView description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    /**
     * The intent is read here rather than in onCreate, so the views built by setupLayout already
     * exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Intent postIntent = getIntent();
        if (postIntent.hasExtra("datas")) {
            // The extra must be a serializable Map; its keys are the strings documented on the
            // class.
            postDatas = (Map) postIntent.getSerializableExtra("datas");

            if (postDatas.containsKey(SBPlatform.DataKey.TITLE) && postDatas.get(SBPlatform.DataKey.TITLE) != null) {
                title.setVisibility(View.VISIBLE);
                title.setText(postDatas.get(SBPlatform.DataKey.TITLE).toString());
            } else {
                title.setVisibility(View.GONE);
            }

            if (postDatas.containsKey(SBPlatform.DataKey.DESCRIPTION) && postDatas.get(SBPlatform.DataKey.DESCRIPTION) != null) {
                description.setVisibility(View.VISIBLE);
                description.setText(postDatas.get(SBPlatform.DataKey.DESCRIPTION).toString());
            } else {
                description.setVisibility(View.GONE);
            }

            // media_type is read without a null check, so an intent whose "datas" map lacks this
            // key stops here with an exception.
            String type = postDatas.get(SBPlatform.DataKey.MEDIA_TYPE).toString();
            Object mediaContent = postDatas.get(SBPlatform.DataKey.MEDIA_CONTENT);

            // For "none" and "text" any media_content is ignored; only the title and description
            // are shown.
            if (SBPlatform.DataType.NONE.equals(type) || SBPlatform.DataType.TEXT.equals(type)) {
                // The layout must be updated to display only the title and the description
                content.setVisibility(View.GONE);
                // With the media container gone, the description takes over its weight of 1 and
                // height 0 so it fills the remaining space instead of wrapping.
                LinearLayout.LayoutParams descParams = (LinearLayout.LayoutParams)description.getLayoutParams();
                descParams.height = 0;
                descParams.weight = 1;
                description.setLayoutParams(descParams);
            } else if (SBPlatform.DataType.IMAGE.equals(type) && mediaContent != null) {
                FrameLayout.LayoutParams imgParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Display the image in an ImageView
                ImageView view = new ImageView(this);
                view.setLayoutParams(imgParams);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // media_content is expected to be a base64 encoded image, decoded here into a
                // bitmap.
                view.setImageBitmap(BitmapUtils.base64StringToBitmap(mediaContent.toString()));
                content.addView(view);
            } else if ((SBPlatform.DataType.VIDEO.equals(type) || SBPlatform.DataType.SOUND.equals(type) || SBPlatform.DataType.WEB.equals(type)) && mediaContent != null) {
                FrameLayout.LayoutParams webParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Display the media using a WebView
                WebView view = new WebView(this);
                view.setLayoutParams(webParams);
                // Setting a WebViewClient keeps links and redirects inside this WebView rather
                // than handing them to another app.
                view.setWebViewClient(new WebViewClient());
                view.loadUrl(mediaContent.toString());
                content.addView(view);
            }

        }

    }

    private void setupLayout() {
        LinearLayout.LayoutParams rootParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title = new TextView(SBBeaconActivity.this);
        title.setLayoutParams(titleParams);
        title.setPadding(10, 10, 10, 10);
        title.setBackgroundColor(Color.WHITE);
        title.setTextColor(Color.BLACK);
        rootLayout.addView(title);

        // Height 0 with weight 1 makes the media container take all height left over by the title
        // and description.
        LinearLayout.LayoutParams mediaParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        content = new FrameLayout(SBBeaconActivity.this);
        content.setLayoutParams(mediaParams);
        rootLayout.addView(content);

        LinearLayout.LayoutParams descParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        description = new TextView(SBBeaconActivity.this);
        description.setLayoutParams(descParams);
        description.setPadding(10, 10, 10, 10);
        // Caps the description at 500 pixels so long text cannot push the media out of view while
        // media is shown.
        description.setMaxHeight(500);
        description.setBackgroundColor(Color.WHITE);
        description.setTextColor(Color.BLACK);
        rootLayout.addView(description);

        setContentView(rootLayout);
    }

}
