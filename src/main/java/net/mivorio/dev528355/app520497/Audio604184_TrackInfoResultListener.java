/*
 * Routes a stream info request's outcome for one item back to Audio604184: a result is passed with
 * the item to showTrackInfoOn, and onError records the failing URL for the two codes listed on the
 * class.
 */
package net.mivorio.dev528355.app520497;

/**
 * Result codes -1 and -3 both keep the URL in owner.lastBadHtml. Other codes are
 * ignored.
 */
final class Audio604184_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio604184 owner;
	final AudioItem item;

	Audio604184_TrackInfoResultListener(Audio604184 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onError(String url, int result) {
        if (result == -3) {
        	owner.lastBadHtml = url;
        } else if (result == -1) {
        	owner.lastBadHtml = url;
        }
    }

	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfoOn(item, result);
	}
}
