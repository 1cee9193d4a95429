package net.mivorio.dev528355.app520497;

final class TrackLoadCallback implements TrackLoader.ResultListener {
    final Audio604170 owner;
    final AudioItem item;

    TrackLoadCallback(Audio604170 audio604170, AudioItem audioitem) {
        owner = audio604170;
        item = audioitem;
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only codes -3 and -1 record their text as the owner's error text. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            owner.errorText = s;
        }
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        Audio604170.access$3100(owner, item, loadresult);
    }
}
