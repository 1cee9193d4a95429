package net.mivorio.dev528355.app520497;

final class Audio602828$18 implements Runnable {
    final Audio602828 outer;
    final AudioItem item;

    Audio602828$18(Audio602828 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * Fallback that shows dialog 2 with only the title and path; artist, album, genre and comment
     * are cleared.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio602828.access$5000(outer);
        Audio602828.access$5200(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.comment = "";
        outer.path = item.path;
        Audio602828.access$4700(outer);
        outer.infoShown = true;
        outer.showDialog(2);
    }
}
