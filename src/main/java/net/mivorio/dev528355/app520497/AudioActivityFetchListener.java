/*
 * Receives the outcome of a StreamInfoTask for one item. A result is passed, with that item, to
 * the activity's showTrackInfo, while an error only stores the response text.
 */
package net.mivorio.dev528355.app520497;

final class AudioActivityFetchListener implements StreamInfoTask.ResultListener {
  final Audio604172 activity;
  final AudioItem item;
  
  AudioActivityFetchListener(Audio604172 _activity, AudioItem _item) {
    activity = _activity;
    item = _item;
  }
  
  @Override
  public final void onError(String html, int reason) {
    // keep the response for these two failure codes
    if (reason == StreamInfoTask.ERROR_BAD_HTML || reason == StreamInfoTask.ERROR_CONNECTION) {
      // Other error codes leave lastBadHtml unchanged, so it may still hold an earlier response.
      activity.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResult(LoadResult trackInfo) {
    activity.showTrackInfo(item, trackInfo);
  }
}
