package net.mivorio.dev528355.app520497;

final class Audio602828_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602828 outer;
    final AudioItem item;

    Audio602828_TrackInfoResultListener(Audio602828 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String str, int i) {
        // Only status codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = str;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(item, result);
    }
}
