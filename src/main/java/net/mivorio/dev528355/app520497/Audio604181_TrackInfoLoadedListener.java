package net.mivorio.dev528355.app520497;

final class Audio604181_TrackInfoLoadedListener implements TrackInfoListener {
  final Audio604181 owner;
  final AudioItem item;

  Audio604181_TrackInfoLoadedListener(Audio604181 audio604181, AudioItem audio) {
    owner = audio604181;
    item = audio;
  }

  /**
   * With no track info, artist, album and year are blanked so values from an earlier track are not
   * shown. The shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo track) {
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.trackInfoTitle = item.title;
    if (track != null) {
      owner.trackInfoArtist = track.artist;
      owner.trackInfoAlbum = track.album;
      owner.trackInfoYear = track.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    // Set before showDialog(2) is called.
    owner.showingTrackInfo = true;
    owner.discardTrackInfoDialog();
    owner.showDialog(2);
  }
}
