/*
 * Hands a stream-info result for one item to Audio602914.showTrackInfoDialog, and on some errors
 * records the failing URL as streamMessage.
 */
package net.mivorio.dev528355.app520497;

final class Audio602914_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	Audio602914_TrackInfoResultListener(Audio602914 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		// Passes the stored item along, so the details are shown for the track that was requested.
		audio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 replace streamMessage; any other code leaves the last message.
		if (code == -3 || code == -1) {
			audio.streamMessage = url;
		}
	}

	final Audio602914 audio;
	final AudioItem item;
}
