/*
 * Reads a track's tags from an asset through a MediaMetadataRetriever: lookUp() produces a
 * TrackInfo, or null on failure, and deliver() passes it to the listener.
 */
package net.mivorio.dev528355.app520497;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset: execute(getAssets().openFd(path)). The task closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    TrackInfo lookUp(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, including a failed
            // read.
            release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    void deliver(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
