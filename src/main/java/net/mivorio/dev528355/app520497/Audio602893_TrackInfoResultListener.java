/*
 * Forwards the outcome of a stream metadata request to the Audio602893 given at construction. Some
 * errors are stored on it, and a result opens its info dialog for the item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Listener whose errors and results go to the Audio602893 it was built with.
 */
final class Audio602893_TrackInfoResultListener implements StreamInfoTask.ResultListener
{
        final Audio602893 audio;
        final AudioItem item;

        Audio602893_TrackInfoResultListener(Audio602893 outer, AudioItem audioItem)
        {
                super();
                audio = outer;
                item = audioItem;
        }

        @Override
        public final void onError(String message, int code)
        {
                // Only codes -3 and -1 record the message as the stream error. Other codes are
                // ignored.
                if (code == -3 || code == -1)
                {
                        audio.streamError = message;
                }
        }

        @Override
        public final void onResult(LoadResult results) { audio.showTrackInfoDialog(item, results); }
}
