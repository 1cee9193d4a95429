package net.mivorio.dev528355.app520497;

final class Audio602899_TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio602899 audio;
  final AudioItem item;

  Audio602899_TrackInfoResultListener(Audio602899 paramAudio602899, AudioItem paramAudioItem)
  {
    this.audio = paramAudio602899;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned string in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    this.audio.displayTrackInfo(this.item, paramLoadResult);
  }
}
