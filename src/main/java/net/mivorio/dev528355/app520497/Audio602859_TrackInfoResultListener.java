/*
 * Routes a StreamInfoTask outcome for one item back to Audio602859: a result goes to
 * showTrackInfo() with the captured item, and an error may leave its text in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio602859_TrackInfoResultListener
	implements StreamInfoTask.ResultListener
{

	final AudioItem item;
	final Audio602859 audio;

	@Override
	public final void onResult(LoadResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorString, int errorCode)
	{
		// Only codes -3 and -1 keep errorString as lastBadHtml. All other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			audio.lastBadHtml = errorString;
		}
	}

	Audio602859_TrackInfoResultListener(Audio602859 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
}
