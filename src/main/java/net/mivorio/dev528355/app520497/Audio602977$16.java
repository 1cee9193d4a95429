package net.mivorio.dev528355.app520497;

/**
 * Result listener for one AudioItem's track info load.
 */
final class Audio602977$16
  implements UrlLoader.ResultListener
{
  final Audio602977 this$0;
  final AudioItem itm;
  
  Audio602977$16(Audio602977 paramAudio602977, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio602977;
    this.itm = paramAudioItem;
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Status codes -3 and -1 store the URL in lastBadUrl; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadUrl = paramString;
    }
  }
  
  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Audio602977.showTrackInfoDialog(this.this$0, this.itm, paramLoadResult);
  }
}
