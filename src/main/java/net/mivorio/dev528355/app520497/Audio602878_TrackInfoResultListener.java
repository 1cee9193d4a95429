/*
 * Result listener for one AudioItem on an Audio602878: some errors update the owner's
 * statusMessage, and each result goes with the item to updateUIAfterTrackInfoAvailability().
 */
package net.mivorio.dev528355.app520497;

final class Audio602878_TrackInfoResultListener implements ResultLoader.ResultListener
{
	final Audio602878 owner;
	final AudioItem item;
	
	Audio602878_TrackInfoResultListener(Audio602878 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String statusMsg, int status)
	{
		// Only status codes -3 and -1 update the owner's message. All others are ignored.
		if (status == -3 || status == -1)
		{
			owner.statusMessage = statusMsg;
		}
	}

	@Override
	public final void onResult(LoadResult result)
	{
		owner.updateUIAfterTrackInfoAvailability(item, result);
	}
}
