/*
 * Robolectric tests for three lookup tasks: one reads tags from an asset descriptor, one reads
 * tags of a downloaded file, and one reads a stream server's status page. Each test builds a task
 * around a listener that appends every callback to the shared `told` list. It then calls execute
 * and drives the main looper through finish until the task reports FINISHED, and asserts on what
 * was recorded. Tags come from ShadowMediaMetadataRetriever, keyed by DataSource. HTTP answers
 * come from a loopback HttpServer that serve creates on first use, and tearDown stops that server
 * and resets DataSource after every test.
 */
package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Created lazily by serve, so one server per test carries every registered path; it stays null
     * in tests that never serve.
     */
    private HttpServer server;
    /**
     * Ordered log of callbacks: TrackInfo objects or null, LoadResult objects or null, and "error
     * <url> <code>" strings; tests assert on positions and size.
     */
    private final List<Object> told = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        // Clears the tags and the file descriptor transform registered by a test, so they do not
        // carry over to the next test.
        DataSource.reset();
    }

    @Test
    public void assetTaskReadsTheTagsOfItsDescriptor() throws Exception {
        File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        // 64 zero bytes, so the descriptor's range of 32 bytes from offset 16 lies inside the
        // file; the content is irrelevant because the tags come from the shadow.
        write(file, new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // Tags are keyed on this descriptor with offset 16 and length 32, so they are found only
        // if the retriever is handed exactly that range.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // Screens hold the task as a plain TrackInfoTask and execute it through that.
        TrackInfoTask task = new AssetInfoTask(trackInfoListener());
        task.execute(afd);
        finish(task);

        TrackInfo info = (TrackInfo) told.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        // No genre was registered, so the task leaves the field null.
        assertNull(info.genre);
    }

    @Test
    public void remoteTaskReadsTheTagsOfTheDownloadedFile() throws Exception {
        // ISO-8859-1 maps each character to one byte, so the served bytes decode back to the exact
        // string used as the key below.
        final byte[] song = "ID3 tagged song bytes".getBytes(StandardCharsets.ISO_8859_1);
        serve("/music/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, song);
            }
        });
        // The retriever sees a file descriptor; key its tags on the bytes it can read.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                try {
                    // The key is "bytes:" plus everything readable from the descriptor; it matches
                    // the registered key only if the retriever gets a descriptor holding exactly
                    // the served bytes, here "bytes:ID3 tagged song bytes".
                    return "bytes:" + new String(readAll(new FileInputStream(fd)), StandardCharsets.ISO_8859_1);
                } catch (IOException e) {
                    // A read failure yields a key with no tags, so the artist assertion fails
                    // instead of the transform throwing.
                    return "unreadable";
                }
            }
        });
        ShadowMediaMetadataRetriever.addMetadata("bytes:ID3 tagged song bytes",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");

        RemoteInfoTask task = new RemoteInfoTask(trackInfoListener());
        task.execute(url("/music/song.mp3"));
        finish(task);

        assertEquals("Remote artist", ((TrackInfo) told.get(0)).artist);
    }

    @Test
    public void streamTaskParsesTheServersStatusPage() throws Exception {
        // The task is given "/;stream.mp3" but only "/7.html" is served, so the test passes only
        // if the task fetches /7.html on the same host and sends a User-Agent containing
        // "Mozilla"; otherwise it gets "audio" and reports a bad page.
        serve("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Like SHOUTcast: the page for browsers, the stream for anything else.
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Fields in order: current listeners 12, online 1, peak 40, max 100, unique 9,
                // bitrate 128, then the title; the title's own comma must survive, giving "Band -
                // Song, live".
                answer(exchange, 200, (agent != null && agent.contains("Mozilla")
                        ? "<html><head></head><body>12,1,40,100,9,128,Band - Song, live</body></html>"
                        : "audio").getBytes(StandardCharsets.UTF_8));
            }
        });

        StreamInfoTask task = new StreamInfoTask(resultListener());
        task.execute(url("/;stream.mp3"));
        finish(task);

        LoadResult result = (LoadResult) told.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getSongTitle());
        // A success produces exactly one callback, with no error beside it.
        assertEquals(1, told.size());
    }

    @Test
    public void failedLookupsReportAnErrorAndNoResult() throws Exception {
        // Nothing listens on a port that was just freed, so the connection is refused.
        String closed = "http://127.0.0.1:" + closedPort() + "/stream";
        StreamInfoTask unreachable = new StreamInfoTask(resultListener());
        unreachable.execute(closed);
        finish(unreachable);
        // The error carries the URL exactly as passed to execute.
        assertEquals("error " + closed + " " + StreamInfoTask.ERROR_CONNECTION, told.get(0));
        // After onError the listener also gets onResult with null, since only onResult can add
        // null here.
        assertNull(told.get(1));

        told.clear();
        serve("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Contains no comma-separated numbers, which the task reports as ERROR_BAD_HTML.
                answer(exchange, 200, "<html><body>Server is busy</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        StreamInfoTask badPage = new StreamInfoTask(resultListener());
        badPage.execute(url("/"));
        finish(badPage);
        // The error names url("/"), the URL given to the task, not the status page it fetched.
        assertEquals("error " + url("/") + " " + StreamInfoTask.ERROR_BAD_HTML, told.get(0));
        assertNull(told.get(1));

        told.clear();
        RemoteInfoTask remote = new RemoteInfoTask(trackInfoListener());
        remote.execute(closed);
        finish(remote);
        // This listener has no error method, so a failed download is told as a single null
        // TrackInfo.
        assertEquals(1, told.size());
        assertNull(told.get(0));
    }

    @Test
    public void cancelledLookupTellsNothing() throws Exception {
        // `asked` proves the request reached the server before cancelling; `release` then lets the
        // handler answer, so the server thread does not wait out its 10-second timeout.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        serve("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                answer(exchange, 200, "<body>1,1,1,1,1,64,Song</body>".getBytes(StandardCharsets.UTF_8));
            }
        });

        StreamInfoTask task = new StreamInfoTask(resultListener());
        task.execute(url("/"));
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // Cancelling with interruption while the task is still blocked on the server's reply.
        task.cancel(true);
        release.countDown();
        // AsyncTask also reaches FINISHED after cancellation, once its cancel callback has run on
        // the main looper.
        finish(task);

        assertTrue(task.isCancelled());
        // Neither onResult nor onError may run for a cancelled task.
        assertTrue(told.isEmpty());
        assertNull(task.getResult());
    }

    private TrackInfoListener trackInfoListener() {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                told.add(trackInfo);
            }
        };
    }

    private StreamInfoTask.ResultListener resultListener() {
        return new StreamInfoTask.ResultListener() {
            @Override
            public void onError(String url, int error) {
                told.add("error " + url + " " + error);
            }

            @Override
            public void onResult(LoadResult result) {
                told.add(result);
            }
        };
    }

    /** Runs the main looper until the task has told its listener (or was cancelled). */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Results are posted to the paused main looper, so it must be idled for them to run and
        // set FINISHED; the 5 ms sleep gives the background thread time, and the loop gives up
        // after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails the test if the deadline passed first.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private void serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 picks a free port, bound to loopback only; a backlog of 0 uses the system
            // default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        // Contexts match by path prefix, and registering the same path twice on one server throws.
        server.createContext(path, handler);
    }

    private String url(String path) {
        // Requires serve to have run first; otherwise server is null and this throws.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A fixed length is sent; a length of 0 would switch the response to chunked encoding.
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the body completes the exchange, so the client sees the whole response.
        out.close();
    }

    private static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Stops at end of stream, where read returns -1.
        while ((count = in.read(buffer)) > 0)
            bytes.write(buffer, 0, count);
        return bytes.toByteArray();
    }
}
