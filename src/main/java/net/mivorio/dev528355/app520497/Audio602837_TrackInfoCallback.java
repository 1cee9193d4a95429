/*
 * TrackInfoListener bound to one Audio602837 and one AudioItem. On an answer it clears the lookup
 * task, then takes title and description from the item and artist, album and year from the
 * TrackInfo. It resets the scroll and discards the old dialog just before opening the new one.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio602837_TrackInfoCallback implements TrackInfoListener {
	final Audio602837 audio;
	final AudioItem item;
	
	Audio602837_TrackInfoCallback(Audio602837 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// trackInfoShoutcast is blanked on every call, so it never keeps an earlier value.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.discardTrackInfoDialog();
		audio.showDialog(2);
	}
}
