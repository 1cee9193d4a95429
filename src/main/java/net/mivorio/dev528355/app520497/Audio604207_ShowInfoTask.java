package net.mivorio.dev528355.app520497;

final class Audio604207_ShowInfoTask implements Runnable {
    Audio604207_ShowInfoTask(Audio604207 audio604207, AudioItem audioitem) {
        outer = audio604207;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fills the same fields as Audio604207_TrackInfoListener, with no lookup result, so only
        // title and description are set.
        outer.removeDialog(3);
        Audio604207.access$5000(outer);
        Audio604207.access$5200(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio604207.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio604207 outer;
    final AudioItem item;
}
