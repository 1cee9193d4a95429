/*
 * Listener bound to one activity and one item when a stream lookup starts. Results go to
 * showTrackInfo with that item, and errors only ever write the activity's stored failing URL.
 */
package net.mivorio.dev528355.app520497;

final class Audio604195_TrackInfoResultListener implements StreamInfoTask.ResultListener{
  final Audio604195 activity;
  final AudioItem item;

  Audio604195_TrackInfoResultListener(Audio604195 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult loadResult)
  {
     activity.showTrackInfo(item, loadResult);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
     // Only codes -3 and -1 store the URL in lastBadHtml, and every other code is ignored.
     switch (errorCode)
     {
     // Although default is listed first, a switch jumps by value, so -3 and -1 still reach the
     // assignment.
     default:
         return;
     case -3:
     case -1:
        activity.lastBadHtml = url;
     }
  }
}
