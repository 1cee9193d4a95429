package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item title and description. Every track info field is cleared to an
 * empty string.
 */
final class Audio602980$18 implements Runnable {
  final Audio602980 this$0;
  final AudioItem val$a;

  Audio602980$18(Audio602980 activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio602980.access$5000(this$0);
    Audio602980.access$5200(this$0);
    this$0.infoItemTitle = val$a.title;
    this$0.infoTitle = "";
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoDetails = "";
    this$0.infoItemDescription = val$a.description;
    Audio602980.access$4700(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
