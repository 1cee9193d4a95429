/*
 * Hands a StreamInfoTask's outcome back to its Audio602908 owner: results go to
 * onStreamInfoLoaded, while errors never call it and only may set the owner's streamErrorMessage.
 */
package net.mivorio.dev528355.app520497;

/**
 * Passes the stream result to the owner together with the item this listener was created for.
 */
final class Audio602908_LoadResultListener implements StreamInfoTask.ResultListener
{

    /**
     * Fixed at construction, so this listener always reports for the same item.
     */
    private final AudioItem item;
	final Audio602908 owner;

    Audio602908_LoadResultListener(Audio602908 owner, AudioItem item)
	{
	    this.owner = owner;
        this.item = item;
    }


	/**
	 * Any other category leaves the stored message unchanged.
	 */
	@Override
	public final void onError(String error, int errorCategory)
	{
        // Only these codes keep their message for later display
        if ((errorCategory == -3) || (errorCategory == -1))
		{
			owner.streamErrorMessage = error;
		}
	}


	@Override
	public final void onResult(LoadResult result)
    {
        owner.onStreamInfoLoaded(item, result);
    }


}
