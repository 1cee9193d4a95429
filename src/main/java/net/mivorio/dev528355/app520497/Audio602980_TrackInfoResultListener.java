/*
 * Receives the outcome of one item's stream info request for an Audio602980 activity. A result
 * goes to showTrackInfo() together with the item; an error at most updates lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

// Listens for results from an async load.
final class Audio602980_TrackInfoResultListener implements StreamInfoTask.ResultListener {
  final Audio602980 activity;
  final AudioItem item;

  Audio602980_TrackInfoResultListener(Audio602980 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 store the message. Other failure codes are dropped without any record.
    if ((code == -3) || (code == -1)) {
      activity.lastBadHtml = message;
    }
  }
}
