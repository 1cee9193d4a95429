/*
 * StreamInfoTask result listener for one AudioItem on Audio604223: error codes may store the URL
 * in lastErrorHtml, and results are passed to showTrackInfo with the captured item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604223_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	@Override
	public final void onError(String url, int error)
	{
		// Only error codes -3 and -1 record the URL. Other codes leave lastErrorHtml
		// unchanged.
		if (error == -3 ||
			error == -1)
        {
            // Each qualifying error overwrites the previous URL, so only the latest is kept.
            owner.lastErrorHtml = url;
        }
    }


    @Override
    public final void onResult(LoadResult result)
    {
        // Uses the item captured at construction, not whatever is current when the result arrives.
        owner.showTrackInfo(item, result);
    }

    Audio604223_TrackInfoResultListener(Audio604223 audio604223, AudioItem item)
    {
        owner = audio604223;
        this.item = item;
    }
	
	final AudioItem item;
	final Audio604223 owner;
}
