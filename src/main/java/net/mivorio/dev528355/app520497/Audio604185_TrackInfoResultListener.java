package net.mivorio.dev528355.app520497;

final class Audio604185_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio604185 outer;
	final AudioItem item;

	Audio604185_TrackInfoResultListener(Audio604185 audio, AudioItem item1) {
		this.outer = audio;
		this.item = item1;
	}

	@Override
	public final void onError(String title, int result) {
		// Only result codes -3 and -1 store the title. Every other code leaves streamTitle
		// unchanged.
		switch (result) {
			case -3:
			case -1:
				outer.streamTitle = title;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		outer.showTrackInfo(item, result);
	}
}
