/*
 * Listener built with an activity and one item. onResult hands the LoadResult and that item to
 * showTrackInfo, and onError only ever writes lastBadHtml, storing its url argument.
 */
package net.mivorio.dev528355.app520497;

/**
 * Result listener tied to one AudioItem. Errors other than the two kept types are dropped and show
 * nothing.
 */
final class Audio604199_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Audio604199    activity;
	final AudioItem  item;
	
	Audio604199_TrackInfoResultListener(Audio604199 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int error)
	{
		// Keep the URL for these error types
		if(error == -3 || error == -1)
		{
			activity.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult result)
	{
		activity.showTrackInfo(item, result);
	}
}
