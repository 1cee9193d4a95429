/*
 * Callback of a StreamInfoTask for one item on an Audio604178 activity: a result goes straight to
 * showTrackInfoDialog with the bound item, and an error at most stores its url in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Bound to one item; a successful lookup opens the track info dialog for that item.
 */
final class Audio604178_TrackInfoResultListener implements StreamInfoTask.ResultListener {
 final Audio604178 audio;
 final AudioItem item;

	Audio604178_TrackInfoResultListener(Audio604178 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Keep the returned text for codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			// Only codes -3 and -1 keep the text. Other codes are dropped and show no dialog.
			audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		audio.showTrackInfoDialog(item, loadResult);
	}
}
