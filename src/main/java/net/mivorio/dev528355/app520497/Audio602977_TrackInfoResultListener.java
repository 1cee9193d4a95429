package net.mivorio.dev528355.app520497;

/**
 * Result listener for one AudioItem's track info load.
 */
final class Audio602977_TrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Audio602977 this$0;
  final AudioItem itm;
  
  Audio602977_TrackInfoResultListener(Audio602977 paramAudio602977, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio602977;
    this.itm = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Status codes -3 and -1 store the URL in lastBadUrl; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    this.this$0.showTrackInfo(this.itm, paramLoadResult);
  }
}
