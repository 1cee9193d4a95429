/*
 * Handles StreamInfoTask results for one AudioItem: a result is passed to the owner's
 * showTrackInfo with that item, and some errors store the response on the owner.
 */
package net.mivorio.dev528355.app520497;

final class TrackSearchCallback implements StreamInfoTask.ResultListener {
    final Audio604168 owner;
    final AudioItem item;

    TrackSearchCallback(Audio604168 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String badHtml, int resultCode) {
        // Only these result codes keep the response
        if(resultCode == StreamInfoTask.ERROR_BAD_HTML || resultCode == StreamInfoTask.ERROR_CONNECTION) {
            owner.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }
}
