/*
 * Routes one item's stream info request back to an Audio602983 activity. Successful results go to
 * showTrackInfoDialog() together with the item; errors at most update the activity's lastBadHtml
 * field and never show anything.
 */
package net.mivorio.dev528355.app520497;

final class Audio602983_TrackInfoResultListener
implements StreamInfoTask.ResultListener
{
    final Audio602983 outer;
    final AudioItem item;
    
    Audio602983_TrackInfoResultListener(final Audio602983 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult result) {
        // Forwards the result together with the item this callback was created for.
        this.outer.showTrackInfoDialog(this.item, result);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 store lastBadHtml. Any other failure code leaves it unchanged.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
