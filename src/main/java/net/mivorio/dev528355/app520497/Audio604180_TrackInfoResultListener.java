package net.mivorio.dev528355.app520497;

final class Audio604180_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604180 activity;
    final AudioItem item;

    Audio604180_TrackInfoResultListener(Audio604180 _activity, AudioItem audioItem) {
        activity = _activity;
        item = audioItem;
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // Only codes -3 and -1 keep the message for the track info display. Other codes are
        // dropped.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // Hands the result on together with the item it was requested for.
        activity.showTrackInfoDialog(item, result);
    }
}
