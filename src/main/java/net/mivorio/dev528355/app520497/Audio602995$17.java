package net.mivorio.dev528355.app520497;

final class Audio602995$17 implements TrackInfoListener
{

    Audio602995$17(Audio602995 audio602995, AudioItem audioitem)
    {
        audio = audio602995;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio602995.access$5000(audio);
        audio.trackTitle = item.title;
        // With null trackInfo, artist, album and year are blanked so the previous track's values
        // do not remain. The shoutcast field is always cleared and the description always comes
        // from the item.
        if (trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio602995.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio602995.access$5200(audio);
        audio.showDialog(2);
    }

    final Audio602995 audio;
    final AudioItem item;
}
