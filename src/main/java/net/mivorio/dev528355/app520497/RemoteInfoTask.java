/*
 * Runs as a TrackInfoTask. lookUp downloads the url into a temporary file and reads the file's
 * tags with MediaMetadataRetriever through its file descriptor. deliver passes the TrackInfo, or
 * null after any failure, to the listener. Whatever the outcome, lookUp's finally block releases
 * the retriever and deletes the temporary file if one was created.
 */
package net.mivorio.dev528355.app520497;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file: execute(url) downloads it to a temporary file and reads
 * that, then deletes it.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * Applies both to connecting and to each read; StreamInfoTask reuses it.
     */
    static final int TIMEOUT_MILLIS = 15000;

    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    TrackInfo lookUp(String url) {
        File file = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            file = File.createTempFile("track", ".tmp");
            if (!download(url, file))
                return null;
            FileInputStream in = new FileInputStream(file);
            try {
                // The retriever reads through the open descriptor, so the stream is closed only
                // after TrackInfo.from has read the tags.
                retriever.setDataSource(in.getFD());
                return TrackInfo.from(retriever);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            if (file != null)
                file.delete();
        }
    }

    /** Copies the body of a GET of url to file; false if the server refused or it was cancelled. */
    private boolean download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any status but 200 counts as a refusal; HttpURLConnection follows redirects only
            // within one protocol, so one between http and https also ends here.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Cancellation is checked once per 8 KB chunk, so a cancelled download stops
                    // within one read (at most the read timeout); lookUp then deletes the partial
                    // file.
                    if (isCancelled())
                        return false;
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    void deliver(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
