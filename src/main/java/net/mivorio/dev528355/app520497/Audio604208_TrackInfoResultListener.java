package net.mivorio.dev528355.app520497;

final class Audio604208_TrackInfoResultListener
	implements StreamInfoTask.ResultListener {
	
	final Audio604208 this$0;
	final AudioItem val$item;
	
	Audio604208_TrackInfoResultListener(Audio604208 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store s in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
	
	@Override
	public final void onResult(LoadResult loadresult) {
		// Shows the result for the item captured when this listener was created.
		this$0.showTrackInfo(val$item, loadresult);
	}
}
