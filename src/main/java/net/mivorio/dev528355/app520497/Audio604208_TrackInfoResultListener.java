/*
 * Result listener for a stream-info lookup that passes each result, together with the item
 * captured at construction, to the activity's showTrackInfo. On two specific error codes it stores
 * the URL on the activity instead.
 */
package net.mivorio.dev528355.app520497;

final class Audio604208_TrackInfoResultListener
	implements StreamInfoTask.ResultListener {
	
	final Audio604208 activity;
	final AudioItem item;
	
	Audio604208_TrackInfoResultListener(Audio604208 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int error) {
		// Only codes -3 and -1 store the URL in lastBadHtml; other codes are ignored.
		if (error == -3 || error == -1) {
			activity.lastBadHtml = url;
		}
	}
	
	@Override
	public final void onResult(LoadResult result) {
		// Shows the result for the item captured when this listener was created.
		activity.showTrackInfo(item, result);
	}
}
