package net.mivorio.dev528355.app520497;

final class Audio602822_TrackInfoResultListener implements ResultLoader.ResultListener {
	final AudioItem val$item;
	final Audio602822 this$0;

	Audio602822_TrackInfoResultListener(Audio602822 activity, AudioItem audioItem) {
		this$0 = activity;
		val$item = audioItem;
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
                this$0.showTrackInfo(val$item, loadresult);
	}
}
