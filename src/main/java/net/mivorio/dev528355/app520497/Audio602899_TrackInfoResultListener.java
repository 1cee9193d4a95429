/*
 * StreamInfoTask listener for Audio602899 that hands a lookup result and its AudioItem to
 * displayTrackInfo, and records the error string for codes -3 and -1.
 */
package net.mivorio.dev528355.app520497;

final class Audio602899_TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio602899 audio;
  final AudioItem item;

  Audio602899_TrackInfoResultListener(Audio602899 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the returned string in lastBadHtml. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = url;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // The item is the one given at construction, so each lookup needs its own listener to pair its
    // result with the right item.
    this.audio.displayTrackInfo(this.item, result);
  }
}
