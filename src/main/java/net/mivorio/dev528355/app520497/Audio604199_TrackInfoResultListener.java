package net.mivorio.dev528355.app520497;

/**
 * Result listener tied to one AudioItem. Errors other than the two kept types are dropped and show
 * nothing.
 */
final class Audio604199_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Audio604199    activity;
	final AudioItem  item;
	
	Audio604199_TrackInfoResultListener(Audio604199 parent, AudioItem audioItem)
	{
		activity = parent;
		item = audioItem;
	}
	
	@Override
	public final void onError(String content, int errorType)
	{
		// Keep the content returned along with these error types
		if(errorType == -3 || errorType == -1)
		{
			activity.lastBadHtml = content;
		}
	}

	@Override
	public final void onResult(LoadResult results)
	{
		activity.showTrackInfo(item, results);
	}
}
