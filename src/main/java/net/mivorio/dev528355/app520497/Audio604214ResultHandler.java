package net.mivorio.dev528355.app520497;

/**
 * Listener for StreamInfoTask: a LoadResult is passed with the item to showTrackInfo. Errors with
 * code -3 or -1 keep their text in lastBadHtml, and other codes are ignored.
 */
final class Audio604214ResultHandler implements StreamInfoTask.ResultListener {
	final Audio604214 activity;
	final AudioItem item;

	Audio604214ResultHandler(final Audio604214 activity, final AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onError(String result, int resultCode) {
		if (resultCode == -3 || resultCode == -1) activity.lastBadHtml = result;
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.showTrackInfo(item, result);
	}
}
