/*
 * StreamInfoTask callback for one AudioItem: a result opens the outer screen's track info dialog
 * for that item, while some errors keep the returned HTML.
 */
package net.mivorio.dev528355.app520497;

final class Audio604207_ResultCallback implements StreamInfoTask.ResultListener {
    Audio604207_ResultCallback(Audio604207 audio604207, AudioItem item) {
        this.outer = audio604207;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (error == -3 || error == -1) {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfoDialog(item, result);
    }

    final Audio604207 outer;
    final AudioItem item;
}
