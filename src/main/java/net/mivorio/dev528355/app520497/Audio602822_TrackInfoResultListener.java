/*
 * Receives the callbacks of a ResultLoader started for one item on Audio602822. An error with a
 * matching code stores the text in lastBadHtml, and a result goes to showTrackInfo() together with
 * the item.
 */
package net.mivorio.dev528355.app520497;

final class Audio602822_TrackInfoResultListener implements ResultLoader.ResultListener {
	final AudioItem item;
	final Audio602822 activity;

	Audio602822_TrackInfoResultListener(Audio602822 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if (code == -3 || code == -1)
			activity.lastBadHtml = message;
	}

	@Override
	public final void onResult(LoadResult result) {
                activity.showTrackInfo(item, result);
	}
}
