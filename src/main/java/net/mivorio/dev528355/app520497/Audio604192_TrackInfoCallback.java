/*
 * Handles a track info lookup result for Audio604192. It removes dialog 3, stops playback, copies
 * the item's title and URI and the lookup's artist, album and year into the owner's info fields,
 * and refreshes the display. It then resets track state and shows dialog 2. All state lives on the
 * owner, and this object only holds the owner and the item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604192_TrackInfoCallback implements TrackInfoListener {
  final Audio604192 owner;
  final AudioItem item;

  Audio604192_TrackInfoCallback(Audio604192 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    Audio604192.stopPlayback(this.owner);
    this.owner.infoTitle = this.item.title;
    // A null result blanks the fields so values from a previous track are not shown.
    if(trackInfo != null) {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    } else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    // The comment is always cleared, because TrackInfo supplies none here.
    this.owner.infoComment = "";
    // The URL comes from the item's uri, never from the lookup.
    this.owner.infoUrl = this.item.uri;
    Audio604192.updateDisplay(this.owner);
    // Set after updateDisplay and before the state reset and the dialog are shown.
    this.owner.trackInfoShown = true;
    Audio604192.resetTrackState(this.owner);
    this.owner.showDialog(2);
  }
}
