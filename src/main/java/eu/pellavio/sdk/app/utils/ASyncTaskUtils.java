/*
 * Builds one asynchronous AHttpRequest from a context, method, URL and parameters, then starts it,
 * with an optional loader and loader text. Every public overload funnels into the eight-argument
 * requestHttp and fills in defaults: the POST forms fix the method, and the shorter forms pass a
 * null loading text. Results reach the caller through the listener; the boolean returned is only
 * what start() reported, or false when start() throws.
 */
package eu.pellavio.sdk.app.utils;

import android.content.Context;

import eu.pellavio.sdk.http.AHttpRequest;
import eu.pellavio.sdk.http.OnAHttpRequestListener;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

public class ASyncTaskUtils {

    /**
     * Shorthand that shows the loader with the default loading text. The null is the Object tag
     * of the seven-argument overload, and the listener is passed on as the listener.
     */
    private static boolean requestHttp(Context ctx,
                                AHttpRequest.HttpMethod method, String url,
                                HashMap<String, Object> parameters,
                                OnAHttpRequestListener listener)
    {
        return ASyncTaskUtils.requestHttp(ctx,
                method,
                url,
                parameters,
                true,
                null,
                listener);
    }

    public static boolean requestHttp(Context ctx,
                                      AHttpRequest.HttpMethod method, String url,
                                      HashMap<String, Object> parameters,
                                      boolean showDisplayLoader,
                                      String loadingMessage,
                                      Object tag,
                                      OnAHttpRequestListener listener)
    {
        // Stays false if start() throws; the exception is printed, not passed on, so callers see
        // only the false return.
        boolean execState = false;
        AHttpRequest aRequest = new AHttpRequest(ctx, url);
        aRequest.setTag(tag);
        // Asynchronous is set on every request built here, whichever overload the caller used.
        aRequest.setMethod(method)
                .setParameters(parameters)
                .setAsynchronous(true);

        // A null text falls back to the default label, and the text is set even when no loader
        // will be shown.
        if (loadingMessage != null)
            aRequest.setLoadingText(loadingMessage);
        else
            aRequest.setLoadingText("Loading...");
        // When the flag is false, displayLoader is never called, so the request keeps whatever
        // loader setting it starts with.
        if (showDisplayLoader)
            aRequest.displayLoader(true);

        aRequest.setOnHttpRequestListener(listener);

        try {
            execState = aRequest.start();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return execState;
    }

    /**
     * Passes a null loading message, so the request gets the default label.
     */
    public static boolean requestHttp(Context ctx,
                                      AHttpRequest.HttpMethod method, String url,
                                      HashMap<String, Object> parameters,
                                      boolean showDisplayLoader,
                                      Object tag,
                                      OnAHttpRequestListener listener)
    {
        return ASyncTaskUtils.requestHttp(ctx, method, url, parameters, showDisplayLoader, null, tag, listener);
    }

    /**
     * POST that shows a loader, through the private shorthand.
     */
    public static boolean httpPOST(Context ctx,
                                   String url,
                                   HashMap<String, Object> parameters,
                                   OnAHttpRequestListener listener)
    {
        return ASyncTaskUtils.requestHttp(ctx,
                AHttpRequest.HttpMethod.POST,
                url,
                parameters,
                listener);
    }

    /**
     * Full POST form; a null loadingText gives the default label, as in requestHttp.
     */
    public static boolean httpPOST(Context ctx,
                                   String url,
                                   HashMap<String, Object> parameters,
                                   boolean showDisplayLoader,
                                   String loadingText,
                                   Object tag,
                                   OnAHttpRequestListener listener)
    {
        return ASyncTaskUtils.requestHttp(ctx,
                AHttpRequest.HttpMethod.POST,
                url,
                parameters,
                showDisplayLoader,
                loadingText,
                tag,
                listener);
    }

}
