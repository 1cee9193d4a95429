/*
 * Ties one StreamInfoTask lookup to one AudioItem for Audio604187. Errors may record a URL in
 * stationUrl, and each result goes to showTrackInfoDialog along with the item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Forwards stream lookup callbacks for one item to the owning Audio604187.
 */
final class Audio604187_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	Audio604187_TrackInfoResultListener(Audio604187 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String stationUrl,int result) {
		// only these result codes keep the reported URL
		if (result == -3 ||
		result == -1) {
			// Other codes leave stationUrl as it was, and a later -1 or -3 overwrites it.
			audio.stationUrl = stationUrl;
		}
	}
	
	@Override
	public final void onResult(LoadResult result) {
		// Every result, whatever its code, is handed back with the item it belongs to.
		audio.showTrackInfoDialog(item, result);
	}
	
	final Audio604187 audio;
	
	final AudioItem item;
}
