package android.support.v4.content;

import android.content.Context;

/**
 * Adapter under the obfuscated name that the sources use for ContextCompat: it hands each call on
 * to the real support 28.0.0 class.
 */
public final class a_2 {

    private a_2() {
    }

    /** ContextCompat.checkSelfPermission(context, permission). */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
