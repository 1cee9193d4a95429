/*
 * Result listener for a stream-info request tied to one AudioItem: onResult forwards the result
 * with that item to showTrackInfoDialog(), and onError records the url only for codes -3 and -1.
 */
package net.mivorio.dev528355.app520497;

final class Audio604151_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio604151 activity;
	final AudioItem item;
	
	Audio604151_TrackInfoResultListener(Audio604151 audio, AudioItem item) {
		super();
		activity = audio;
		this.item = item;
	}

    @Override
	public final void onError(String url, int responseCode) {
	    // Only response codes -3 and -1 keep the stream URL in lastBadHtml. Other errors are
	    // ignored.
	    if (responseCode == -3 || responseCode == -1) {
	      activity.lastBadHtml = url;
	    }
	}

    @Override
	public final void onResult(LoadResult loadResult) {
	    activity.showTrackInfoDialog(item, loadResult);
	}

}
