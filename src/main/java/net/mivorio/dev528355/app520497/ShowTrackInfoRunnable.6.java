package net.mivorio.dev528355.app520497;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio604170 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio604170 audio604170, AudioItem audioitem) {
        owner = audio604170;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same result as TrackInfoCallback with null info: only the name and URL come from the
        // item, and every other field is blanked.
        owner.removeDialog(3);
        Audio604170.access$5000(owner);
        Audio604170.access$5200(owner);
        owner.trackName = item.name;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audio604170.access$4700(owner);
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
