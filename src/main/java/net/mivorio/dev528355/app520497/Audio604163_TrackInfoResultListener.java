package net.mivorio.dev528355.app520497;

final class Audio604163_TrackInfoResultListener implements ResultLoader.ResultListener
{
	final Audio604163 audio;
	final AudioItem item;

	Audio604163_TrackInfoResultListener(Audio604163 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Codes -3 and -1 keep the text as lastBadHtml. All other codes are ignored.
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
		}
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		audio.showTrackInfo(item, loadresult);
	}
}
