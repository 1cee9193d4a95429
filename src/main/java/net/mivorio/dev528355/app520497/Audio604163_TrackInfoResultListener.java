package net.mivorio.dev528355.app520497;

final class Audio604163_TrackInfoResultListener implements ResultLoader.ResultListener
{
	final Audio604163 audio;
	final AudioItem item;

	Audio604163_TrackInfoResultListener(Audio604163 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String result, int errorCode)
	{
		// Codes -3 and -1 keep the text as lastBadHtml. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			audio.lastBadHtml = result;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult)
	{
		audio.showTrackInfo(item, loadResult);
	}
}
