package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Adapter under the obfuscated name that the sources use for LocalBroadcastManager: it hands each
 * call on to the real support 28.0.0 class.
 */
public final class c {

    private final LocalBroadcastManager manager;

    private c(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /** LocalBroadcastManager.getInstance(context). */
    public static c a(Context context) {
        return new c(LocalBroadcastManager.getInstance(context));
    }

    /** LocalBroadcastManager.sendBroadcast(intent). */
    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
