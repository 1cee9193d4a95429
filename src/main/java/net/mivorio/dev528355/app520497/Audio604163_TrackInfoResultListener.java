/*
 * Result listener bound to one Audio604163 and one item; errors may record the url argument in
 * lastBadHtml, and results go to showTrackInfo with the bound item.
 */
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
	public final void onError(String url, int errorCode)
	{
		// Codes -3 and -1 keep the stream URL as lastBadHtml. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult)
	{
		audio.showTrackInfo(item, loadResult);
	}
}
