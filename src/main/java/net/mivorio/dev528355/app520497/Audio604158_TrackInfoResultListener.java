/*
 * Connects a StreamInfoTask to Audio604158 for one item. onError() may record the failing URL in
 * lastBadHtml, and onResult() hands the result, together with the item this listener was created
 * for, to showTrackInfo().
 */
package net.mivorio.dev528355.app520497;

/**
 * Listener for one item's HTML load, bound to the screen and the item.
 */
final class Audio604158_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	Audio604158 audio;

	AudioItem item;

	Audio604158_TrackInfoResultListener(Audio604158 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only codes -3 and -1 record the HTML. Other codes leave lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
        // The item comes from the constructor, so the result is always paired with the item this
        // listener was made for.
        audio.showTrackInfo(item, result);
	}
}
