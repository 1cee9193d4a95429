/*
 * Passes the outcome of a stream metadata load for one audio item back to its owning Audio604155:
 * a finished load goes to onLoadResult() together with that item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604155_AudioLoadCallback implements ResultLoader.ResultListener {
	final AudioItem item;
	final Audio604155 owner;
	
	Audio604155_AudioLoadCallback(Audio604155 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 store the stream URL on the owner. Any other code leaves
        // it unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
	
	@Override
	public final void onResult(LoadResult loadResult) {
		owner.onLoadResult(item, loadResult);
	}

}
