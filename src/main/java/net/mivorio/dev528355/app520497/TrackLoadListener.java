/*
 * Receives the outcome of a stream info lookup for one audio item, showing a result through the
 * audio object and keeping some error content on it.
 */
package net.mivorio.dev528355.app520497;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio602837 audio;
	final AudioItem item;
	
	TrackLoadListener(Audio602837 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Any other error code is ignored and leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String htmlContent, int errorNum) {
		// Keep the returned content for error codes -3 and -1
		if (errorNum == StreamInfoTask.ERROR_BAD_HTML || errorNum == StreamInfoTask.ERROR_CONNECTION)
			audio.lastBadHtml = htmlContent;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}
}
