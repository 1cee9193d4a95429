/*
 * Static checks and conversions for links a WebView is asked to follow. The checks sort links into
 * app screens and links the WebView loads itself, and the rest turn a link into readable toast
 * text or a dialable tel: Uri. The class has no state and cannot be instantiated.
 */
package net.mivorio.dev528355.app520497;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Sorts the links a web page follows and shows them to the user. */
final class UriHelper {

    /** The scheme of links to the app's own screens, e.g. "mivorio:Audio602811". */
    static final String APP_SCHEME = "mivorio";
    /** Longest text shown for a link in a toast; longer ones are cut and end in "...". */
    static final int MAX_DISPLAY_LENGTH = 60;

    private UriHelper() {
    }

    /** Whether the link opens one of the app's own screens. */
    static boolean isAppLink(Uri uri) {
        // equalsIgnoreCase(null) is false, so a relative link with no scheme is never an app link.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** Whether the WebView loads the link itself: web pages and the app's own files. */
    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // As above, a link with a null scheme is rejected, and case is ignored, so "HTTPS:" also
        // counts.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }

    /** The link as a person reads it, with its %-escapes decoded. */
    static String toDisplayString(Uri uri) {
        // Uri.decode turns escapes back into characters, e.g. "a%20b" becomes "a b", so the result
        // may not parse as a link again.
        return Uri.decode(uri.toString());
    }

    /** The text cut to MAX_DISPLAY_LENGTH characters, its end replaced by "...". */
    static String shortenForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH)
            return text;
        // Keeps 57 characters plus three dots, so a cut result is exactly 60 long; a 61-character
        // text becomes 57 + "...".
        return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /**
     * A tel: link in the form dialers take: the number without spaces, dashes or brackets and
     * without the "//" some pages write, e.g. "tel://+1 (555) 010-99" gives "tel:+155501099".
     */
    static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//"))
            number = number.substring(2);
        // fromParts stores the number as the opaque part and encodes it, so characters such as '#'
        // survive as part of the number.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(number), null);
    }
}
