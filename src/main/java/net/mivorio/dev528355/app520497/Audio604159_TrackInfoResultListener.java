/*
 * Connects a StreamInfoTask to Audio604159 for one item. onError() may store the failing URL in
 * lastBadHtml, and onResult() passes the result together with the item to showTrackInfo().
 */
package net.mivorio.dev528355.app520497;

final class Audio604159_TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  /**
   * Both references are final, set once by the constructor and never replaced.
   */
  final Audio604159 audio;
  final AudioItem item;

  Audio604159_TrackInfoResultListener(Audio604159 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -1 and -3 store the stream URL. Every other code is ignored.
    if ((code == -1) || (code == -3))
      this.audio.lastBadHtml = url;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // Passes the result on together with the item it was requested for.
    this.audio.showTrackInfo(this.item, result);
  }
}
