/*
 * Base for background tag lookups built on AsyncTask. Subclasses supply lookUp(), which runs off
 * the main thread, and deliver(), which runs on it. onPostExecute stores the outcome before
 * calling deliver(), so getResult() and the listener always agree. The static release() helper is
 * for subclasses that open a MediaMetadataRetriever.
 */
package net.mivorio.dev528355.app520497;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup: execute(...) runs it in the background and its listener is told the
 * outcome on the main thread, unless cancel(...) came first. getResult() keeps the outcome.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told a lookup's LoadResult on the main thread; null when the lookup failed. */
    public interface Listener {
        void onTrackInfoLoaded(LoadResult result);
    }

    /**
     * Written only in onPostExecute on the main thread, so it stays null while the lookup runs and
     * after a cancel, since AsyncTask then skips onPostExecute.
     */
    private Result result;

    /** The outcome once the lookup has finished, else null. */
    public Result getResult() {
        return result;
    }

    /**
     * Screens hold a task as a plain TrackInfoTask, so execute(...) may hand in an Object[]: only
     * its element is passed on.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        // At least one parameter is needed, and any after the first are ignored.
        return lookUp(params[0]);
    }

    /** Runs the lookup in the background; null when it failed. */
    abstract Result lookUp(Params param);

    @Override
    protected final void onPostExecute(Result result) {
        // The outcome is stored first so that a listener calling getResult() from inside deliver()
        // already sees it.
        this.result = result;
        deliver(result);
    }

    /** Hands the outcome to the listener. */
    abstract void deliver(Result result);

    /**
     * Swallows any exception from release(), so callers can call it in a finally block without
     * replacing the lookup's own outcome.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
