package net.mivorio.dev528355.app520497;

final class Audio604186_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio604186 outer;
	final AudioItem audioItem;

	Audio604186_TrackInfoLoadedListener(Audio604186 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 shows the progress, dialog 2 sets the ringtone
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.ringtonePath = audioItem.title;
		if (null != info) {
			outer.ringtoneTitle = info.year;
			outer.ringtoneArtist = info.artist;
			outer.ringtoneAlbum = info.album;
		} else {
			outer.ringtoneTitle = "";
			outer.ringtoneArtist = "";
			outer.ringtoneAlbum = "";
		}
		outer.ringtoneComment = "";
		outer.ringtoneName = audioItem.description;
		outer.resetTrackInfoScroll();
		// ringtoneInfoReady is set before dialog 2 is shown.
		outer.ringtoneInfoReady = true;
		outer.discardTrackInfoDialog();
		outer.showDialog(2);
	}
}
