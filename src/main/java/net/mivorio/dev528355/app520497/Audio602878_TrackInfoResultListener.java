package net.mivorio.dev528355.app520497;

final class Audio602878_TrackInfoResultListener implements ResultLoader.ResultListener
{
	final Audio602878 owner;
	final AudioItem item;
	
	Audio602878_TrackInfoResultListener(Audio602878 audio602878, AudioItem audioitem)
	{
		owner = audio602878;
		item = audioitem;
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
	public final void onResult(LoadResult loadresult)
	{
		owner.updateUIAfterTrackInfoAvailability(item, loadresult);
	}
}
