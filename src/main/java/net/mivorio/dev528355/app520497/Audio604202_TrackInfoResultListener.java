package net.mivorio.dev528355.app520497;

import net.mivorio.dev528355.app520497.StreamInfoTask.ResultListener;

final class Audio604202_TrackInfoResultListener
	implements ResultListener {

	final Audio604202 this$0;
	final AudioItem val$item;

	Audio604202_TrackInfoResultListener(Audio604202 audio604202, AudioItem item) {
		this$0 = audio604202;
		val$item = item;
	}

	/**
	 * Only codes -3 and -1 record the URL in lastBadHtml; all other codes are ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1)
			this$0.lastBadHtml = url;
	}

	@Override
	public final void onResult(LoadResult result) {
		this$0.loadTrackInfo(val$item, result);
    }

}
