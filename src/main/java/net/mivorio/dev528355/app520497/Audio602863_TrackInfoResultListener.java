/*
 * Bridges a StreamInfoTask to Audio602863 for one item. The item is captured at construction, so
 * the result reaches showTrackInfo() paired with the item that was asked about; errors only ever
 * touch lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * a {@link net.mivorio.dev528355.app520497.StreamInfoTask.ResultListener}
 * to listen for when stream info loads (or fails)
 */
final class Audio602863_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Audio602863 activity;
	final AudioItem audioItem;

	Audio602863_TrackInfoResultListener(final Audio602863 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Keeps the response body in lastBadHtml only for codes -3 and -1. Other codes are ignored
	 * here.
	 */
	@Override
	public final void onError(final String content, final int responseCode)
	{
		switch (responseCode)
		{
			case -3:
			case -1:
				activity.lastBadHtml = content;
				break;
		}
	}

	/**
	 * Hands the result to the activity's showTrackInfo.
	 */
	@Override
	public final void onResult(final LoadResult result)
	{
		activity.showTrackInfo(this.audioItem, result);
	}
}
