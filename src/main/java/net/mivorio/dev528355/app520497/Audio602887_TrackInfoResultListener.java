package net.mivorio.dev528355.app520497;

final class Audio602887_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final AudioItem aItem;
    final Audio602887 this$0;

    Audio602887_TrackInfoResultListener(Audio602887 Audio602887, AudioItem audioitem) {
        this$0 = Audio602887;
        aItem = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Other codes are ignored.
        if (i == -3) {
            this$0.lastBadHtml = s;
        } else if (i == -1) {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(LoadResult streaminfo) {
        this$0.showTrackInfo(aItem, streaminfo);
    }
}
