/*
 * Adapts StreamInfoTask callbacks for one item to Audio602856: a result goes to
 * onStreamInfoAvailable() together with the item this listener was built for, and an error can
 * leave its message in the activity's lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

class Audio602856_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio602856 activity;
	final AudioItem item;

	Audio602856_TrackInfoResultListener(Audio602856 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message. Any other code leaves lastBadHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
			this.activity.lastBadHtml = message;
	}

	@Override
	public void onResult(LoadResult streamInfo) {
		this.activity.onStreamInfoAvailable(this.item, streamInfo);
	}
}
