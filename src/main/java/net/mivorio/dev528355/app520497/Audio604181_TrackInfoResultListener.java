/*
 * Routes the outcome of a stream info request for one item back to Audio604181: a loaded result
 * goes to showTrackInfoDialog with that item, and some failures record their URL on the owner.
 */
package net.mivorio.dev528355.app520497;

final class Audio604181_TrackInfoResultListener implements StreamInfoTask.ResultListener {
  final Audio604181 owner;
  final AudioItem item;

  Audio604181_TrackInfoResultListener(Audio604181 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Only error codes -3 and -1 keep the URL in lastBadHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      owner.lastBadHtml = url;
    }
  }

  @Override
  public final void onResult(LoadResult result) {
    owner.showTrackInfoDialog(item, result);
  }
}
