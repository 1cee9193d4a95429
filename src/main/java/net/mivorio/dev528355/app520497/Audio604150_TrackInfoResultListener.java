/*
 * Links a stream-info request for one AudioItem back to the activity: a result goes to
 * showTrackInfo() with that item, and only error codes -3 and -1 store the failing url in
 * streamUrl.
 */
package net.mivorio.dev528355.app520497;

final class Audio604150_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio604150 audio;
	final AudioItem item;

	Audio604150_TrackInfoResultListener(Audio604150 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two codes store the url. Every other code leaves streamUrl unchanged.
		if ((code == -3) || (code == -1))
		{
			this.audio.streamUrl = url;
		}
	}

	@Override
	public final void onResult(LoadResult result)
	{
		// The result is passed on together with the item this listener was created for.
		this.audio.showTrackInfo(this.item, result);
	}
}
