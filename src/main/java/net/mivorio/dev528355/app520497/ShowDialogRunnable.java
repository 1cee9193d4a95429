/*
 * Closes dialog 3, stops playback and resets track state, then shows the item's title and URI with
 * the other info fields blanked, refreshes the display, marks track info as shown and opens dialog
 * 2.
 */
package net.mivorio.dev528355.app520497;

final class ShowDialogRunnable implements Runnable {
    final Audio604192 owner;
    final AudioItem item;

    ShowDialogRunnable(Audio604192 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      this.owner.removeDialog(3);
      Audio604192.stopPlayback(this.owner);
      Audio604192.resetTrackState(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoComment = "";
      this.owner.infoUrl = this.item.uri;
      Audio604192.updateDisplay(this.owner);
      this.owner.trackInfoShown = true;
      this.owner.showDialog(2);
    }
  }
