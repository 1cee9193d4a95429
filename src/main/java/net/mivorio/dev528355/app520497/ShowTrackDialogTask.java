/*
 * Runnable that swaps dialog 3 on an Audio604196 for dialog 2 filled with one AudioItem's title
 * and description, clearing the other track info fields first.
 */
package net.mivorio.dev528355.app520497;

final class ShowTrackDialogTask implements Runnable {

	final Audio604196 owner;
	final AudioItem item;

	ShowTrackDialogTask(Audio604196 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.setNoTrackInfoDialogs();
		owner.setNotificationInfo();
		owner.trackInfoTitle = item.title;
		// Only the title and description are known here.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is set, so the info is complete before dialog 2 shows.
		owner.setTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
