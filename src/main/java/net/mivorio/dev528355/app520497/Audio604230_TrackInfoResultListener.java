/*
 * Listener for a StreamInfoTask started for one item. Codes -3 and -1 record the failing html in
 * lastBadHtml, and results go with the item to showStreamInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604230_TrackInfoResultListener
implements StreamInfoTask.ResultListener
{
	final Audio604230 owner;
	final AudioItem item;

	Audio604230_TrackInfoResultListener(Audio604230 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code)
	{
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = html;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		owner.showStreamInfo(item, result);
	}
}
