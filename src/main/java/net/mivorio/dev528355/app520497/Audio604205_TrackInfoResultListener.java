/*
 * Bridges a StreamInfoTask back to the activity for one item. An accepted error leaves its message
 * in the activity's errorMessage field, and a finished result goes to the activity's
 * handleLoadResult. Either way, the lookup's outcome is handled by the activity rather than by the
 * task.
 */
package net.mivorio.dev528355.app520497;

final class Audio604205_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Audio604205 activity;

	Audio604205_TrackInfoResultListener(Audio604205 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message; other codes are ignored.
		if (errorCode == -3 ||
            errorCode == -1) {
        	this.activity.errorMessage = message;
        }
	}

	@Override
	public final void onResult(LoadResult result) {
        // Passes along the item captured when the listener was created.
        this.activity.handleLoadResult(this.item, result);
	}

}
