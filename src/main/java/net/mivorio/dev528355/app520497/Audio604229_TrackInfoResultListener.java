/*
 * Listener for a StreamInfoTask started for one item. Error codes -3 and -1 store the failing URL
 * in lastBadHtml, and a result is handed with the item to onStreamTaskCompleted.
 */
package net.mivorio.dev528355.app520497;

final class Audio604229_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio604229 audio;
	final AudioItem item;

	Audio604229_TrackInfoResultListener(Audio604229 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int error) {
		// Only codes -3 and -1 replace lastBadHtml; other codes leave it unchanged.
		if (error == -3 || error == -1)
			audio.lastBadHtml = url;
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.onStreamTaskCompleted(this.item, result);
	}

}
