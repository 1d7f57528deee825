/*
 * Tracks whether the device has a connected active network and sends a message, with each
 * handler's own what code, to every registered handler each time the system broadcasts a
 * connectivity change. startListening stores the context, reads the state once, then registers the
 * receiver. The receiver reads the state again before it notifies, so getState and getNetworkInfo
 * already show the change when a handler runs. stopListening unregisters the receiver and clears
 * the context. startListening must come first, since updateState reads through that context.
 */
package eu.pellavio.sdk.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the device's network connectivity and tells each registered handler, with its own
 * message id, whenever it changes.
 */
public class NetworkConnectivityListener {

    /**
     * UNKNOWN holds only until the first updateState; after that every read gives CONNECTED or
     * NOT_CONNECTED.
     */
    public static enum State {
        UNKNOWN,
        CONNECTED,
        NOT_CONNECTED
    }

    /**
     * Non-null exactly while listening, and it is also the flag that keeps startListening from
     * registering the receiver twice.
     */
    private Context context;
    private State state = State.UNKNOWN;
    private NetworkInfo networkInfo;
    /**
     * Keyed by handler, so registering the same handler again replaces its what code rather than
     * sending it two messages; a handler added while listening is told at the next broadcast.
     */
    private HashMap<Handler, Integer> handlers = new HashMap<Handler, Integer>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State is refreshed before any message goes out, so a handler that calls getState
            // sees the new value.
            updateState();
            for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
                // The message carries only the what code; the handler must call getState or
                // getNetworkInfo to learn the new state.
                entry.getKey().sendMessage(Message.obtain(entry.getKey(), entry.getValue()));
            }
        }
    };

    public void registerHandler(Handler target, int what) {
        handlers.put(target, what);
    }

    /**
     * Takes the current state at once, then follows every connectivity change.
     */
    public void startListening(Context context) {
        // A second call while listening is ignored, even with a different context.
        if (this.context != null) {
            return;
        }
        this.context = context;
        updateState();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopListening() {
        // Calling stopListening before startListening, or twice, does nothing.
        if (context == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        context = null;
    }

    public State getState() {
        return state;
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    private void updateState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm.getActiveNetworkInfo();
        // A null active network counts as NOT_CONNECTED, and so does one that exists but is not
        // connected.
        state = (networkInfo != null && networkInfo.isConnected()) ? State.CONNECTED : State.NOT_CONNECTED;
    }
}
