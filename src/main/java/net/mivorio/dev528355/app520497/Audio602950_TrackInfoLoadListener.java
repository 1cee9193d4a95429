/*
 * Receives the outcome of a StreamInfoTask for one item and reports it to the Audio602950 that
 * started it. An error may record the raw response on the owner. A loaded result is passed on for
 * display, paired with its item.
 */
package net.mivorio.dev528355.app520497;

final class Audio602950_TrackInfoLoadListener implements StreamInfoTask.ResultListener {
    /**
     * The owner and item are fixed at construction, so each lookup needs its own listener.
     */
    final Audio602950 owner;
    final AudioItem item;

    Audio602950_TrackInfoLoadListener(Audio602950 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String result, int resultCode) {
        // Only result codes -3 and -1 keep the raw response in lastBadHtml. Other codes leave it
        // unchanged.
        if(resultCode == -3 || resultCode == -1) {
            this.owner.lastBadHtml = result;
        }
    }

    @Override
    public final void onResult(LoadResult result){
    	// The result is handed to the owner together with the item it was requested for.
    	this.owner.showStreamInfo(this.item, result);
    }
}
