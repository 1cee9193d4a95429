package net.mivorio.dev528355.app520497;

final class Audio604183_AudioLoadCallback implements ResultLoader.ResultListener {
   Audio604183_AudioLoadCallback(Audio604183 owner, AudioItem paramAudioItem)
   {
      this.owner = owner;
      this.track = paramAudioItem;
   }

   private final Audio604183 owner;
   final AudioItem track;

   @Override
   public final void onError(String paramString, int paramInt)
   {
      // Only codes -3 and -1 record the string in lastBadHtml. Other codes are ignored.
      if ((paramInt == -3) || (paramInt == -1))
      {
         this.owner.lastBadHtml = paramString;
      }
   }

   @Override
   public final void onResult(LoadResult paramLoadResult)
   {
      // Passes the original track along with the result.
      this.owner.showTrackInfo(this.track, paramLoadResult);
   }
}
