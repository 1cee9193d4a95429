package net.mivorio.dev528355.app520497;

final class Audio604186$17 implements TrackInfoListener {
	final Audio604186 outer;
	final AudioItem audioItem;

	Audio604186$17(Audio604186 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 shows the progress, dialog 2 sets the ringtone
		outer.removeDialog(3);
		Audio604186.access$5000(outer);
		outer.ringtonePath = audioItem.path;
		if (null != info) {
			outer.ringtoneTitle = info.title;
			outer.ringtoneArtist = info.artist;
			outer.ringtoneAlbum = info.album;
		} else {
			outer.ringtoneTitle = "";
			outer.ringtoneArtist = "";
			outer.ringtoneAlbum = "";
		}
		outer.ringtoneComment = "";
		outer.ringtoneName = audioItem.name;
		Audio604186.access$4700(outer);
		// ringtoneInfoReady is set before dialog 2 is shown.
		outer.ringtoneInfoReady = true;
		Audio604186.access$5200(outer);
		outer.showDialog(2);
	}
}
