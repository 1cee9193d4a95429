/*
 * On errors, stores the message in the owner's streamMessage only for bad-HTML or connection codes
 * and ignores other codes; passes results to handleStreamResult together with the item captured at
 * construction.
 */
package net.mivorio.dev528355.app520497;

final class StreamResultListener implements StreamInfoTask.ResultListener {
    final Audio604192 owner;
    final AudioItem item;

    StreamResultListener(Audio604192 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
      if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONNECTION)
          this.owner.streamMessage = message;
    }

    @Override
    public final void onResult(LoadResult result) {
     Audio604192.handleStreamResult(this.owner, this.item, result);
    }
  }
