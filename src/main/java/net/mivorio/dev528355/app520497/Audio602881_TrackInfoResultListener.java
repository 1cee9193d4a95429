/*
 * Links a StreamInfoTask to one Audio602881 and one AudioItem: each result goes with the item to
 * the owner's showTrackInfo(), and some error messages are kept in the owner's lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Result callback for a StreamInfoTask started for one AudioItem.
 */
final class Audio602881_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
    Audio602881_TrackInfoResultListener(final Audio602881 owner, final AudioItem item) {
		this.owner = owner;
    	this.item = item;
    }

    final Audio602881 owner;
    
    final AudioItem item;

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only error codes -3 and -1 store the message in the owner. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = errorMessage;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		// The item given at construction is passed along, so the owner knows which track the
		// result belongs to.
		owner.showTrackInfo(this.item, result);
	}

}
