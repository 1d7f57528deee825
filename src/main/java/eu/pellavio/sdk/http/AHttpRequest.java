/*
 * Sends parameters to one URL as an application/x-www-form-urlencoded body and reports the outcome
 * to an OnAHttpRequestListener. A status from 200 to 299 goes to onAHttpRequestSuccess with the
 * body text, and anything else goes to onAHttpRequestFail with the status. start either runs
 * perform and notifyListener on the caller's thread, or runs perform in an AsyncTask's background
 * step and notifyListener in onPostExecute, optionally behind a ProgressDialog. perform writes the
 * status and body fields, and notifyListener and isSuccess read them afterwards.
 */
package eu.pellavio.sdk.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * One HTTP request whose parameters are sent form-encoded. Asynchronous, it runs on an AsyncTask
 * and reports to its listener on the main thread; synchronous, it runs on the calling thread.
 */
public class AHttpRequest {

    /**
     * Status reported to the listener when no answer came.
     */
    private static final int NO_RESPONSE = -1;

    /**
     * POST is the only method; its name() goes to setRequestMethod unchanged.
     */
    public static enum HttpMethod {
        POST
    }

    private Context context;
    private String url;
    private Object tag;
    private HttpMethod method = HttpMethod.POST;
    private HashMap<String, Object> parameters;
    private boolean asynchronous;
    private String loadingText;
    private boolean displayLoader;
    private OnAHttpRequestListener listener;

    /**
     * Starts at NO_RESPONSE, which isSuccess reads as a failure, so a run with no answer reaches
     * the listener as onAHttpRequestFail with -1.
     */
    private int status = NO_RESPONSE;
    private String body;

    public AHttpRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public AHttpRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public AHttpRequest setParameters(HashMap<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    public void setAsynchronous(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
    }

    public void displayLoader(boolean displayLoader) {
        this.displayLoader = displayLoader;
    }

    public void setOnHttpRequestListener(OnAHttpRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Asynchronous, returns true once the request is under way. Synchronous, returns whether the
     * answer was 2xx.
     */
    public boolean start() throws ClientProtocolException, IOException {
        // Synchronous path: an IOException from perform reaches the caller and the listener is not
        // called; no loader is shown.
        if (!asynchronous) {
            perform();
            notifyListener();
            return isSuccess();
        }

        // doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the
        // main thread, so the dialog and the listener are handled there.
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                if (displayLoader) {
                    // Shown only after displayLoader(true); it is dismissed in onPostExecute
                    // before the listener runs.
                    progressDialog = ProgressDialog.show(context, null, loadingText);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    perform();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed connection, write or read turns into status -1, so the listener
                    // hears onAHttpRequestFail(this, -1) rather than an exception.
                    status = NO_RESPONSE;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                notifyListener();
            }
        }.execute();

        // True here only means the task was started, not that the server answered.
        return true;
    }

    private boolean isSuccess() {
        // For example, 200 and 204 count as success, while 302, 404 and -1 are failures.
        return status >= 200 && status < 300;
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        if (isSuccess()) {
            listener.onAHttpRequestSuccess(this, body);
        } else {
            listener.onAHttpRequestFail(this, status);
        }
    }

    private void perform() throws IOException {
        StringBuilder form = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // Each key and value is URL-encoded in UTF-8, with values passed through
                // String.valueOf, so 7 becomes "7". Pairs are joined by &: {a=1, b="x y"} gives
                // a=1&b=x+y, in HashMap iteration order.
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }

        // The platform's own connection: for https it checks the certificate chain against the
        // trusted authorities and the host name against the certificate.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            // Must be set before getOutputStream. The body is written even when there are no
            // parameters.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(form.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream at status 400 and above, so error
            // answers are read from getErrorStream, which can be null when the server sent no
            // body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in != null ? readText(in) : null;
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; each chunk of up to 8192 bytes is copied as it
            // arrives.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            // The whole body is decoded as UTF-8, whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
