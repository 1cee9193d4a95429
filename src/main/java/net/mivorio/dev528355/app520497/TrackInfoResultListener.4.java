package net.mivorio.dev528355.app520497;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604209 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio604209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Only codes -3 and -1 keep the bad result on audio; every other code is ignored.
     */
    @Override
    public final void onStatus(String badResult, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = badResult;
                break;

            default:
                return;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audio604209.showTrackInfo(audio, item, loadResult);
    }
}
