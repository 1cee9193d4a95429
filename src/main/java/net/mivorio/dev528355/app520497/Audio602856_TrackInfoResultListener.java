package net.mivorio.dev528355.app520497;

class Audio602856_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio602856 this$0;
	final AudioItem val$item;

	Audio602856_TrackInfoResultListener(Audio602856 param, AudioItem item) {
		this.this$0 = param;
		this.val$item = item;
	}

	@Override
	public void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message. Any other code leaves streamErrorMessage
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
			this.this$0.lastBadHtml = message;
	}

	@Override
	public void onResult(LoadResult streamInfo) {
		this.this$0.onStreamInfoAvailable(this.val$item, streamInfo);
	}
}
