package eu.pellavio.sdk.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP request whose parameters are sent form-encoded. Asynchronous, it runs on an AsyncTask
 * and reports to its listener on the main thread; synchronous, it runs on the calling thread.
 */
public class AHttpRequest {

    /**
     * Status reported to the listener when no answer came.
     */
    private static final int NO_RESPONSE = -1;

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
        if (!asynchronous) {
            perform();
            notifyListener();
            return isSuccess();
        }

        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                if (displayLoader) {
                    progressDialog = ProgressDialog.show(context, null, loadingText);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    perform();
                } catch (IOException e) {
                    e.printStackTrace();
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

        return true;
    }

    private boolean isSuccess() {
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

    private void perform() throws ClientProtocolException, IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
        }

        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

        // http only: Android's own old org.apache.http.conn.ssl classes break httpclient's SSL
        // socket factory, which the default client would load.
        CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build()))
                .build();
        try {
            CloseableHttpResponse response = client.execute(request);
            try {
                status = response.getStatusLine().getStatusCode();
                body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
            } finally {
                response.close();
            }
        } finally {
            client.close();
        }
    }
}
