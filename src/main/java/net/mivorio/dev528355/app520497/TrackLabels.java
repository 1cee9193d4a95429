/*
 * Builds the fallback text that names a track by its position, or names the current screen when
 * there is no track.
 */
package net.mivorio.dev528355.app520497;

import android.app.Activity;
import android.content.Context;

/** A label for a track by its playlist index, for share texts when the track has nothing better. */
public class TrackLabels {

    /** "Track N" (N counted from 1); with no track (index -1) the screen's title. */
    public static String getLabel(Context context, int index) {
        // A negative index means no track. An Activity gives its own title, and any other Context
        // falls back to the no_track string.
        if (index < 0)
            return context instanceof Activity ? String.valueOf(((Activity) context).getTitle())
                    : context.getString(R.string.no_track);
        // The index is zero-based, so 0 is passed to track_label as 1.
        return context.getString(R.string.track_label, index + 1);
    }
}
