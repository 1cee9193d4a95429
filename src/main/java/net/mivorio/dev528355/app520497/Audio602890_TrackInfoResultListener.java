/*
 * Receives the outcome of a StreamInfoTask for one item of Audio602890 and reports it back to the
 * activity, with the item fixed at construction.
 */
package net.mivorio.dev528355.app520497;

final class Audio602890_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    /**
     * The activity that receives both the result and the error text.
     */
    final Audio602890 outer;
    final AudioItem item;

	Audio602890_TrackInfoResultListener(Audio602890 audio, AudioItem item) {
		outer = audio;
        this.item = item;
	}

	@Override
	public final void onError(String info, int status) {
        // Only statuses -3 and -1 keep their text as the stream error message. All others are
        // ignored.
        if (status == -3 || status == -1) {
            outer.lastErrorHtml = info;
        }
	}

	@Override
	public final void onResult(LoadResult result) {
        // The result is passed back together with the item this listener was created for.
        outer.showTrackInfo(item, result);
	}

}
