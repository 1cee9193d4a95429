/*
 * Static helpers that prepare a followed link before it is handed to another app. The first
 * normalizes the scheme case, and the second unwraps an intent: link to the data address it
 * carries.
 */
package net.mivorio.dev528355.app520497;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Turns the links a web page follows into the form another app is handed. */
final class UriRewriter {

    private UriRewriter() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it ("MAILTO:a@b" gives
     * "mailto:a@b"). The code is the caller's tag for the kind of link; it changes nothing here.
     */
    static Uri rewrite(Uri uri, int code) {
        // normalizeScheme changes only the scheme; the host and path keep their case.
        return uri.normalizeScheme();
    }

    /**
     * The address an outside app is handed: for an "intent:" link the data address the intent
     * names (e.g. "intent://host/path#Intent;scheme=myapp;end" gives "myapp://host/path"), any
     * other link as it is. Throws URISyntaxException when an intent: link can't be read.
     */
    static Uri toExternal(Uri uri) throws URISyntaxException {
        // Only intent: links are parsed. parseUri throws URISyntaxException for a malformed one,
        // and this method passes it on to the caller.
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            // An intent that names no data address falls through, so the caller gets the original
            // intent: link back.
            if (data != null)
                return data;
        }
        return uri;
    }
}
