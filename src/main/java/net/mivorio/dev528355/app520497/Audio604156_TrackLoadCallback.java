/*
 * Bridges a StreamInfoTask back to Audio604156 for one item: a finished load is passed with that
 * item to showTrackInfo(), while errors never open any dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio604156_TrackLoadCallback implements StreamInfoTask.ResultListener
{
	final AudioItem item;
	final Audio604156 activity;

	Audio604156_TrackLoadCallback(Audio604156 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// The HTML is kept on the activity only for error codes -3 and -1; other errors are
		// ignored.
		if (errorCode == -3 ||
		    errorCode == -1)
		{
			activity.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult)
	{
		activity.showTrackInfo(item, loadResult);
	}
}
