/*
 * Relays StreamInfoTask callbacks for one AudioItem to Audio604188. It keeps the reported URL in
 * lastBadHtml for codes -3 and -1 and passes every result to showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604188_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	final Audio604188 audio;
	final AudioItem item;
	
	Audio604188_TrackInfoResultListener(Audio604188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Each matching code overwrites the earlier URL, and other codes leave lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 update the status message; all others are ignored.
		if (code == -3 || code == -1)
			audio.lastBadHtml = url;
	}

	@Override
	public final void onResult(LoadResult result) {
		// Forwards the result with the item this listener was made for.
		audio.showTrackInfo(
				item,
				result);
	}
}
