/*
 * Runs as a TrackInfoTask. lookUp fetches and parses the status page and records the url and an
 * error code in fields. deliver reports onError only when the result is null, and then calls
 * onResult in every case. The Listener and TrackInfoTask.Listener constructors adapt those
 * callbacks by ignoring onError and passing on the result alone, so their callers get null on
 * failure without the reason.
 */
package net.mivorio.dev528355.app520497;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's SHOUTcast server for its status: execute(streamUrl) fetches /7.html from
 * the stream's host and port, whose body is the comma-separated line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". A failed lookup reports onError(streamUrl, code) and then onResult(null).
 */
public class StreamInfoTask extends TrackInfoTask<String, LoadResult> {

    /** The server could not be reached or refused the page. */
    public static final int ERROR_CONNECTION = -1;
    /** The server did not answer in time. */
    public static final int ERROR_TIMEOUT = -2;
    /** The page is not a status page. */
    public static final int ERROR_BAD_HTML = -3;

    /** Told the outcome of a lookup on the main thread. */
    public interface ResultListener {
        void onError(String url, int error);

        void onResult(LoadResult result);
    }

    /** Told the LoadResult on the main thread; null when the lookup failed. */
    public interface Listener {
        void onStreamInfoLoaded(LoadResult result);
    }

    private final ResultListener listener;
    /**
     * Set by lookUp and read by deliver; error keeps its last value on success, but deliver reads
     * it only for a null result.
     */
    private String url;
    private int error;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    public StreamInfoTask(final Listener listener) {
        this(new ResultListener() {
            @Override
            public void onError(String url, int error) {
            }

            @Override
            public void onResult(LoadResult result) {
                listener.onStreamInfoLoaded(result);
            }
        });
    }

    public StreamInfoTask(final TrackInfoTask.Listener listener) {
        this(new ResultListener() {
            @Override
            public void onError(String url, int error) {
            }

            @Override
            public void onResult(LoadResult result) {
                listener.onTrackInfoLoaded(result);
            }
        });
    }

    @Override
    LoadResult lookUp(String url) {
        this.url = url;
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (SocketTimeoutException e) {
            error = ERROR_TIMEOUT;
            return null;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        LoadResult result = parse(page);
        if (result == null)
            error = ERROR_BAD_HTML;
        return result;
    }

    /** The body of a GET of page; SHOUTcast serves its pages only to a browser's user agent. */
    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(RemoteInfoTask.TIMEOUT_MILLIS);
        connection.setReadTimeout(RemoteInfoTask.TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0)
                    body.write(buffer, 0, count);
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The fields of a status page, or null if it is none. */
    static LoadResult parse(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.ROOT);
        // The search runs on a lowercased copy so "<BODY>" also matches; without "</body>" the
        // text runs to the end, and with no "<body>" the whole page is parsed.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            text = page.substring(start + "<body>".length(), end >= 0 ? end : page.length());
        }
        // A limit of 7 keeps commas inside the song title: "5,1,10,100,4,128,Artist, Song" splits
        // into six numbers and "Artist, Song".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 6)
            return null;
        int[] numbers = new int[6];
        try {
            // All six leading fields must be integers after trimming; any other text makes the
            // page not a status page, so lookUp reports ERROR_BAD_HTML.
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // With exactly six fields the song title is empty;
        // "<html><body>5,1,10,100,4,128,Hits</body></html>" gives LoadResult(5, 1, 10, 100, 4,
        // 128, "Hits").
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields.length > 6 ? fields[6] : "");
    }

    @Override
    void deliver(LoadResult result) {
        // onError always comes before onResult(null), so a ResultListener can note the reason
        // before it handles the missing result.
        if (result == null)
            listener.onError(url, error);
        listener.onResult(result);
    }
}
