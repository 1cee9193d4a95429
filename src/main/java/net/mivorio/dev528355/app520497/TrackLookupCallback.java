/*
 * Routes a StreamInfoTask lookup for one AudioItem back to its owner: results go to showTrackInfo,
 * bad-HTML or connection errors store the identity in lastBadHtml, and other errors are ignored.
 */
package net.mivorio.dev528355.app520497;

final class TrackLookupCallback implements StreamInfoTask.ResultListener {
	TrackLookupCallback(final Audio602813 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(final String identity, final int endReason) {
		if (endReason == StreamInfoTask.ERROR_BAD_HTML || endReason == StreamInfoTask.ERROR_CONNECTION) {
			this.outer.lastBadHtml = identity;
		}
	}

	@Override
	public final void onResult(final LoadResult rawResult) {
		this.outer.showTrackInfo(this.item, rawResult);
	}

	private final Audio602813 outer;
	private final AudioItem item;
}
