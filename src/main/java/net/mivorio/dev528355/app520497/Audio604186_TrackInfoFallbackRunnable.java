package net.mivorio.dev528355.app520497;

final class Audio604186_TrackInfoFallbackRunnable implements Runnable {
	final Audio604186 outer;
	final AudioItem audioItem;

	Audio604186_TrackInfoFallbackRunnable(Audio604186 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the progress, dialog 2 sets the ringtone
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.discardTrackInfoDialog();
		outer.ringtonePath = audioItem.title;
		outer.ringtoneTitle = "";
		outer.ringtoneArtist = "";
		outer.ringtoneAlbum = "";
		outer.ringtoneComment = "";
		outer.ringtoneName = audioItem.description;
		outer.resetTrackInfoScroll();
		outer.ringtoneInfoReady = true;
		outer.showDialog(2);
	}
}
