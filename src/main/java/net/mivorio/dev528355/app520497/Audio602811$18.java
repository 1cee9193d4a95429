package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description. This runs the same helper calls as
 * Audio602811$17, but access$5200 comes before the fields are set.
 */
final class Audio602811$18 implements Runnable {
    final Audio602811 outer;
    final AudioItem item;

    Audio602811$18(Audio602811 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio602811.access$5000(outer);
        Audio602811.access$5200(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio602811.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
