/*
 * Only a namespace for a nested alias of StreamInfoTask.ResultListener; the private constructor
 * prevents instances.
 */
package net.mivorio.dev528355.app520497;

/** Holds the name some screens give a StreamInfoTask.ResultListener. */
public final class ResultLoader {

    private ResultLoader() {
    }

    /** A StreamInfoTask.ResultListener under another name. */
    public interface ResultListener extends StreamInfoTask.ResultListener {
    }
}
