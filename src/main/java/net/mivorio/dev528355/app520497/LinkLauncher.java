/*
 * Static helpers for links followed from a web page: app links open one of the activity's screens
 * by simple class name, other addresses go to the app that views them, and sms links become a
 * compose intent.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts the app or screen that handles a link a web page follows. */
final class LinkLauncher {

    private LinkLauncher() {
    }

    /**
     * Opens the app's screen an app link names, e.g. "mivorio:Audio602811" or
     * "mivorio://Audio602811"; false when the screen is not one of the activity's screens.
     */
    static boolean openAppLink(MivorioActivity activity, Uri uri) {
        // The scheme-specific part is everything after the scheme's colon, so both link forms give
        // the same name once a leading "//" is cut.
        String name = uri.getSchemeSpecificPart();
        if (name.startsWith("//"))
            name = name.substring(2);
        for (String className : activity.getActivityClasses()) {
            // Compares only the simple class name after the last dot; the first match decides, and
            // its openScreen result is returned.
            if (className.substring(className.lastIndexOf('.') + 1).equals(name))
                return activity.openScreen(className);
        }
        return false;
    }

    /**
     * Hands the address to the app that views it (a browser for web pages). Throws
     * ActivityNotFoundException when no app takes it.
     */
    static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent that writes a text message for an sms: or smsto: link: the recipients go in the
     * address, a "?body=" text in the "sms_body" extra, e.g. "sms:555?body=Hi".
     */
    static Intent createSmsIntent(Uri uri, String scheme) {
        // The still-encoded part is split first, so a percent-encoded "?" or "&" in the recipients
        // or the body is not taken as a separator; each piece is decoded afterwards.
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String recipients = Uri.decode(query < 0 ? part : part.substring(0, query));
        // Uri.fromParts encodes the recipients again as the opaque part of the new sms or smsto
        // URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipients, null));
        if (query >= 0) {
            // Parameters other than body are ignored; with several body pairs the last one wins,
            // because each putExtra replaces the one before.
            for (String pair : part.substring(query + 1).split("&")) {
                if (pair.startsWith("body="))
                    intent.putExtra("sms_body", Uri.decode(pair.substring(5)));
            }
        }
        return intent;
    }
}
