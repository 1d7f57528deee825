package eu.pellavio.sdk.http;

/**
 * Catch the response of a AHttpRequest
 *
 */
public interface OnAHttpRequestListener {

    /**
     * Called with the raw response body once the request succeeds; the same listener also receives
     * failures below.
     */
    void onAHttpRequestSuccess(AHttpRequest request, String response);
    void onAHttpRequestFail(AHttpRequest request, int status);

}
