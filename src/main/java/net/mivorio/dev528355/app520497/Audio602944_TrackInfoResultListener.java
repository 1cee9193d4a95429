/*
 * Connects a StreamInfoTask to an Audio602944 activity for the track captured at construction. A
 * result goes to showTrackInfo() together with that track, and an error only records its text in
 * lastBadHtml for the two codes checked.
 */
package net.mivorio.dev528355.app520497;

final class Audio602944_TrackInfoResultListener
implements StreamInfoTask.ResultListener
{
	final Audio602944 activity;
	final AudioItem track;
	Audio602944_TrackInfoResultListener(Audio602944 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onError(String text, int code)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml. Any other status is ignored.
		if ((code == -3) || (code == -1))
		{
			this.activity.lastBadHtml = text;
		}
	}

	@Override
	public final void onResult(LoadResult result)
	{
		// The result is passed through unchanged together with the track it was requested for.
		this.activity.showTrackInfo(this.track, result);
	}
}
