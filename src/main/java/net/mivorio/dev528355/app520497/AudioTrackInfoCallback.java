/*
 * Handles a track-info result for Audio604155: it takes down the waiting dialog, fills the owner's
 * info fields from the item and the result, and then shows the info dialog.
 */
package net.mivorio.dev528355.app520497;

final class AudioTrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio604155 owner;

    AudioTrackInfoCallback(Audio604155 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is shown while the track info is retrieved
        owner.removeDialog(3);
        owner.onTrackInfoRetrieved();
        owner.infoTitle = item.title;
        
        // With no result, artist, album and year are blanked, so the dialog still shows the title
        // and description.
        if (result != null) {
            owner.infoArtist = result.artist;
            owner.infoAlbum = result.album;
            owner.infoYear = result.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description; 
        owner.updateInfoFields();
        
        // The fields are filled and infoReady is set before prepareInfoDialog and showDialog, so
        // the dialog is built from the new values.
        owner.infoReady = true;
        owner.prepareInfoDialog();
        // Dialog 2 shows the track info
        owner.showDialog(2);
    }

}
