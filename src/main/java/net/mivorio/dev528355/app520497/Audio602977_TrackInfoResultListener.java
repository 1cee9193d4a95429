/*
 * Connects a StreamInfoTask to an Audio602977 activity. onResult() forwards the result together
 * with the item to showTrackInfo(), and onError() may store the failing URL. Nothing is shown from
 * here.
 */
package net.mivorio.dev528355.app520497;

/**
 * Result listener for one AudioItem's track info load.
 */
final class Audio602977_TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio602977 activity;
  final AudioItem item;
  
  Audio602977_TrackInfoResultListener(Audio602977 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Status codes -3 and -1 store the URL in lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
}
