/*
 * StreamInfoTask.ResultListener for one item of an Audio602846. Results are handed to
 * showTrackInfo with that item, and onError can only set lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio602846_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Audio602846 activity;

	final AudioItem item;

	Audio602846_TrackInfoResultListener(Audio602846 owner, AudioItem audioItem)
	{
		activity = owner;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the HTML; any other code leaves lastBadHtml as it was.
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}

	@Override
	public final void onResult(LoadResult downloadedStreams)
	{
		// Nothing here inspects the result before passing it on.
		activity.showTrackInfo(item, downloadedStreams);
	}
}
