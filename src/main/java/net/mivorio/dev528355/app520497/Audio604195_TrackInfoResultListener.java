package net.mivorio.dev528355.app520497;

final class Audio604195_TrackInfoResultListener implements StreamInfoTask.ResultListener{
  final Audio604195 this$0;
  final AudioItem val$item;

  Audio604195_TrackInfoResultListener(Audio604195 audio604195, AudioItem audioitem)
  {
    this$0 = audio604195;
    val$item = audioitem;
  }

  @Override
  public final void onResult(LoadResult loadresult)
  {
     this$0.showTrackInfo(val$item, loadresult);
  }

  @Override
  public final void onError(String s, int j)
  {
     // Only codes -3 and -1 store the string in lastBadHtml, and every other code is ignored.
     switch (j)
     {
     default:
         return;
     case -3:
     case -1:
        this$0.lastBadHtml = s;
     }
  }
}
