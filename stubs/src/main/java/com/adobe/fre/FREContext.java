// Stand-in for Adobe AIR's FlashRuntimeExtensions: the context of a native extension. AIR hands it
// the app's activity, calls its functions by name and hears the status events it dispatches.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FREContext {

    /** The host's ear for status events (ActionScript's StatusEvent: code, level). */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private static final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FREContext-events");
        t.setDaemon(true);
        return t;
    });

    private Activity activity;
    private StatusEventListener statusEventListener;
    private Map<String, FREFunction> functions;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** Host side: the activity AIR runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Host side: where the status events go. */
    public void setStatusEventListener(StatusEventListener listener) {
        this.statusEventListener = listener;
    }

    /** Queues the event; the host's listener hears it on the event thread, in order. */
    public void dispatchStatusEventAsync(final String code, final String level) {
        final StatusEventListener listener = statusEventListener;
        if (listener == null) {
            return;
        }
        dispatcher.execute(() -> listener.onStatusEvent(code, level));
    }

    /** Host side: ActionScript's ExtensionContext.call(name, args...). */
    public FREObject call(String functionName, FREObject... args) {
        if (functions == null) {
            functions = getFunctions();
        }
        FREFunction function = functions.get(functionName);
        if (function == null) {
            throw new IllegalArgumentException("no function " + functionName);
        }
        return function.call(this, args);
    }
}
