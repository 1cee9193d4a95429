package net.mivorio.dev528355.app520497;

final class Audio602914_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	Audio602914_TrackInfoResultListener(Audio602914 audio602914, AudioItem audioitem) {
		audio = audio602914;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		audio.showTrackInfoDialog(item, loadresult);
	}

	@Override
	public final void onError(String s, int j) {
		// Only codes -3 and -1 replace streamMessage; any other code leaves the last message.
		if (j == -3 || j == -1) {
			audio.streamMessage = s;
		}
	}

	final Audio602914 audio;
	final AudioItem item;
}
