package net.mivorio.dev528355.app520497;

final class Audio602875_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    Audio602875_TrackInfoResultListener(Audio602875 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    final Audio602875 this$0;

    final AudioItem val$item;

    /**
     * Only codes -3 and -1 record the message; other codes are ignored.
     */
    @Override
    public void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.errorMessage = s;
        }
    }

    @Override
    public void onResult(net.mivorio.dev528355.app520497.LoadResult loadresult) {
        this$0.showTrackInfoDialog(val$item, loadresult);
    }
}
