package net.mivorio.dev528355.app520497;

final class Audio602999$18 implements Runnable {
	final Audio602999 this$0;
	final AudioItem val$item;
	
	 Audio602999$18(final Audio602999 activity, final AudioItem item) {
		 this$0 = activity;
		 val$item = item;
	}
	@Override
	public final void run() {
		// Fallback that fills in only the item's title and path, clearing every other track field
		// before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio602999.access$5000(this$0);
		Audio602999.access$5200(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audio602999.access$4700(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
