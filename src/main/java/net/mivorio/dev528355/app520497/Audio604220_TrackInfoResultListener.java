/*
 * StreamInfoTask result listener bound to one AudioItem on Audio604220: error codes -1 and -3
 * record the message as lastBadHtml, and results go to showTrackInfo with that item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604220_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604220 activity;
	final AudioItem item;

	Audio604220_TrackInfoResultListener(Audio604220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onError(String message, int code) {
		switch (code) {
		case -1:
		case -3:
			this.activity.lastBadHtml = message;
		// Code -2 and every other code leave lastBadHtml unchanged.
		case -2:
		}
	}
	
    @Override
	public final void onResult(LoadResult result) {
		// The result is handed back to the activity together with the item it was requested for.
		this.activity.showTrackInfo(this.item, result);
	}
}
