/*
 * Listener bound to the activity and one item. onError uses a switch to copy its message argument
 * into lastBadHtml for codes -3 and -1, and onResult hands the LoadResult with the stored item to
 * showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604203_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio604203 outer;
    final AudioItem item;

    Audio604203_TrackInfoResultListener( final Audio604203 audio604203, final AudioItem item ) {
        this.outer = audio604203;
        this.item = item;
    }

    @Override
    public final void onError( java.lang.String message, int errCode ) {
        // Codes -3 and -1 both keep the message. -1 falls through to default, which does nothing
        // more, and all other codes are ignored.
        switch (errCode) {
            case -3:
                outer.lastBadHtml = message;
                break;
            case -1:
                // For example, code -1 sets lastBadHtml here and then leaves through the default
                // break, while code -2 matches no case and changes nothing.
                outer.lastBadHtml = message;
            default:
                break;
        }
    }

    @Override
    public final void onResult( LoadResult result ) {
        // Called with whatever result arrived, including a null one.
        outer.showTrackInfo( item, result );
    }
}
