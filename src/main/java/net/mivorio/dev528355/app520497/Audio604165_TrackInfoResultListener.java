/*
 * Holds one Audio604165 owner and one item; onError may save the url argument in lastBadHtml,
 * while onResult always forwards to showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

/**
 * Result listener that keeps a response body for the two listed return codes and forwards the
 * final result with its item.
 */
final class Audio604165_TrackInfoResultListener implements ResultLoader.ResultListener {
	final Audio604165 owner;
	final AudioItem item;
	
	Audio604165_TrackInfoResultListener(Audio604165 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int retCode) {
		// Any other return code, including 0 or a positive value, leaves lastBadHtml unchanged.
		if (retCode == -3 || retCode == -1) {
			// Only return codes -3 and -1 keep the response body.
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		// Passes item and result to its owner's showTrackInfo.
		owner.showTrackInfo(item, loadResult);
	}
}
