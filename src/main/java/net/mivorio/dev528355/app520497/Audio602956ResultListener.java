/*
 * Passes a ResultLoader result for one item to the activity's showTrackInfo, and on error may keep
 * the returned HTML on the activity in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio602956ResultListener implements ResultLoader.ResultListener {

	final AudioItem item;
	final Audio602956 activity;

	Audio602956ResultListener(Audio602956 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String badHtml, int code) {
		// badHtml is kept only for codes -3 and -1; other codes are ignored.
		switch (code) {
			case -3:
			case -1:
				activity.lastBadHtml = badHtml;
				break;
		}
	}
}
