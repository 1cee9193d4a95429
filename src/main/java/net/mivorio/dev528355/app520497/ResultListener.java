package net.mivorio.dev528355.app520497;

/** A StreamInfoTask.ResultListener under the name some screens use. */
public interface ResultListener extends StreamInfoTask.ResultListener {
}
