package net.mivorio.dev528355.app520497;

final class Audio602828$17 implements TrackInfoListener {
    final Audio602828 outer;
    final AudioItem item;

    Audio602828$17(Audio602828 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replaces dialog 3 with dialog 2 once track info is available.
        outer.removeDialog(3);
        Audio602828.access$5000(outer);
        outer.title = item.title;
        if (trackInfo != null) {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.comment = "";
        outer.path = item.path;
        Audio602828.access$4700(outer);
        // infoShown is set before showDialog(2).
        outer.infoShown = true;
        Audio602828.access$5200(outer);
        outer.showDialog(2);
    }
}
