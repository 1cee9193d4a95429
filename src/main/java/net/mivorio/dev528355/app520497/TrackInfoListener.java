/*
 * The single callback through which a finished tag lookup hands over its TrackInfo.
 */
package net.mivorio.dev528355.app520497;

/**
 * Told the tags an AssetInfoTask or RemoteInfoTask read, on the main thread; null when the file
 * could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
