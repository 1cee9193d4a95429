/*
 * Receives the outcome of a stream info lookup for one item. Errors may record the response on the
 * owner, and a result goes with the item to the owner's showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604224_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio604224 owner;
	final AudioItem item;

	Audio604224_TrackInfoResultListener(Audio604224 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -1 and -3 keep the HTML on the owner; any other value leaves
		// lastBadHtml unchanged.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(item, result);
	}
}
