/*
 * Implements StreamInfoTask.ResultListener for one track: some errors record the failing URL on
 * the activity, and a LoadResult is forwarded with the track to Audio604219.applyLoadResult.
 */
package net.mivorio.dev528355.app520497;

/**
 * Passes stream-info results for one track back to its activity.
 */
final class Audio604219_TrackLoadCallback implements StreamInfoTask.ResultListener {
    Audio604219_TrackLoadCallback(final Audio604219 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -1 and -3 record the URL in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -1:
            case -3: {
                activity.lastBadHtml = url;
                break;
            }
        }
    }

    @Override
    public final void onResult(final LoadResult result) {
        // The track captured at construction is passed along, so the result stays tied to the item
        // that was requested.
        Audio604219.applyLoadResult(activity, track, result);
    }

    private final Audio604219 activity;
    private final AudioItem track;
}
