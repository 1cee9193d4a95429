/*
 * Result callback tied to one AudioItem. A result is passed to the activity's showTrackInfo.
 * Errors with status -1 or -3 keep their HTML in lastBadHtml, and other errors are ignored.
 */
package net.mivorio.dev528355.app520497;

final class Audio602965ResultListener implements ResultLoader.ResultListener
{
	final Audio602965 activity;

	private final AudioItem item;

	Audio602965ResultListener(Audio602965 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		if ((statusCode == -1) || (statusCode == -3))
		{
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(LoadResult result)
	{
		activity.showTrackInfo(item, result);
	}
}
