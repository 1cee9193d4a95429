/*
 * Result listener tying one Audio604164 to one item: errors can record the url argument in
 * lastBadHtml, and a LoadResult is handed with the item to showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604164_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	final AudioItem item;
    final Audio604164 audio;
    
    Audio604164_TrackInfoResultListener(Audio604164 audio, AudioItem item) {
        this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void onError(String url, int errorNumber){

		// Only error numbers -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
		if (errorNumber == -3 || errorNumber == -1) {
			audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}
}
