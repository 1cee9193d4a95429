package net.mivorio.dev528355.app520497;

final class Audio602816_TrackInfoHandler implements TrackInfoListener
{
    final Audio602816 owner;
    final AudioItem item;

    Audio602816_TrackInfoHandler(Audio602816 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        owner.infoTitle = item.title;
        // A null trackInfo clears artist, album and year instead of keeping the previous track's
        // values.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        // Genre is always cleared, even when trackInfo is present.
        owner.infoGenre = "";
        owner.infoDescription = item.description;

        // The fields are filled before refreshing the views, and the views before showing dialog
        // 2.
        owner.refreshTrackInfoViews();
        owner.trackInfoShown = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
