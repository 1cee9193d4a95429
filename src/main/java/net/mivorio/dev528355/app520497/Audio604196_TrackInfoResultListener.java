/*
 * Listener bound to one owner and one item when a stream lookup starts. onResult hands that item
 * with the LoadResult to showTrackInfo, and onError only writes the owner's lastBadHtml field.
 */
package net.mivorio.dev528355.app520497;

/**
 * Forwards stream info results for one item to its owner.
 */
final class Audio604196_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio604196 owner;
	final AudioItem item;

	Audio604196_TrackInfoResultListener(Audio604196 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String trackUrl, int responseCode) {
		// Only codes -3 and -1 record the URL. Other failures are ignored.
		if (responseCode == -3 || responseCode == -1) owner.lastBadHtml = trackUrl;
	}

	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(item, result);
	}
}
