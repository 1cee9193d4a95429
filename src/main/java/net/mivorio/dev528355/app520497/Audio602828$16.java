package net.mivorio.dev528355.app520497;

final class Audio602828$16 implements StreamInfoTask.ResultListener {
    final Audio602828 outer;
    final AudioItem item;

    Audio602828$16(Audio602828 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status codes -3 and -1 keep the message in loadError; all other codes are ignored.
        if (i == -3 || i == -1) {
            outer.loadError = str;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio602828.access$3100(outer, item, result);
    }
}
