/*
 * Collects a StreamInfoTask's outcome for one item. onError stores the address in the activity's
 * lastBadHtml, but only for error codes -3 and -1, and onResult passes the item with its
 * LoadResult to handleStreamInfo().
 */
package net.mivorio.dev528355.app520497;

/**
 * Load callback that stores the error text for one item and passes loaded stream info back to the
 * activity.
 */
final class Audio604154_TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio604154 audio;
  final AudioItem item;

  Audio604154_TrackInfoResultListener(Audio604154 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 keep the text. Other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.audio.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onResult(LoadResult loadResult)
  {
    this.audio.handleStreamInfo(this.item, loadResult);
  }
}
