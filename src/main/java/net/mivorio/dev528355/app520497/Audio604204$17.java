package net.mivorio.dev528355.app520497;

// Referenced classes of package net.mivorio.dev528355.app520497:
//            TrackInfoListener, TrackInfo, AudioItem

final class Audio604204$17
    implements TrackInfoListener
{

    final Audio604204 owner;

    Audio604204$17(Audio604204 audio604204, AudioItem audioitem)
    {
        owner = audio604204;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);
        Audio604204.access$5000(owner);
        owner.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // Cleared so values from an earlier track are not shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audio604204.access$4700(owner);
        // Set before showDialog so the flag holds once dialog 2 appears.
        owner.showingTrackInfo = true;
        Audio604204.access$5200(owner);
        owner.showDialog(2);
    }

    final AudioItem val$item;
}
