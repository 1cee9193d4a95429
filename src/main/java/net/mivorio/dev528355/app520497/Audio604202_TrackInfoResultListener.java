/*
 * Listener bound to an activity and one item. onResult passes the LoadResult with that stored item
 * to loadTrackInfo, and onError writes the url argument to lastBadHtml for two codes.
 */
package net.mivorio.dev528355.app520497;

import net.mivorio.dev528355.app520497.StreamInfoTask.ResultListener;

final class Audio604202_TrackInfoResultListener
	implements ResultListener {

	final Audio604202 activity;
	final AudioItem item;

	Audio604202_TrackInfoResultListener(Audio604202 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Only codes -3 and -1 record the URL in lastBadHtml; all other codes are ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1)
			activity.lastBadHtml = url;
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.loadTrackInfo(item, result);
    }

}
