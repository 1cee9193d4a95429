package net.mivorio.dev528355.app520497;

final class AudioLoadCallback implements ResultLoader.ResultListener {
	final AudioItem item;
	final Audio604155 owner;
	
	AudioLoadCallback(Audio604155 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onStatus(String expandedThumbnailUrl, int errorCode) {
        // Only error codes -3 and -1 store the thumbnail URL on the owner. Any other code leaves
        // it unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.expandedThumbnailUrl = expandedThumbnailUrl;
        }
    }
	
	@Override
	public final void onResult(LoadResult loadResult) {
		Audio604155.onLoadResult(owner, item, loadResult);
	}

}
