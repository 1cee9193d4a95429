/*
 * Receives the outcome of a StreamInfoTask for one AudioItem on behalf of an Audio602999. Results
 * go to showTrackInfo() with the bound item, and errors with codes -3 and -1 store the reported
 * url in lastBad7Html.
 */
package net.mivorio.dev528355.app520497;

final class Audio602999_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio602999 activity;
	final AudioItem item;
	
	 Audio602999_TrackInfoResultListener(final Audio602999 activity, final AudioItem item) {
		 this.activity = activity;
		 this.item = item;
	}
	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 store the stream URL in lastBad7Html; any other code is ignored.
		if (code == -3 || code == -1) {
			activity.lastBad7Html = url;
		}
	}
	@Override
	public final void onResult(final LoadResult loadResult) {
		// Every result is passed on unchanged, together with the item bound at construction.
		activity.showTrackInfo(item, loadResult);
	}
}
