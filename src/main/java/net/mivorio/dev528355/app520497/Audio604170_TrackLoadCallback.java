package net.mivorio.dev528355.app520497;

final class Audio604170_TrackLoadCallback implements StreamInfoTask.ResultListener {
    final Audio604170 owner;
    final AudioItem item;

    Audio604170_TrackLoadCallback(Audio604170 audio604170, AudioItem audioitem) {
        owner = audio604170;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record their text as the owner's error text. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        owner.showTrackInfo(item, loadresult);
    }
}
