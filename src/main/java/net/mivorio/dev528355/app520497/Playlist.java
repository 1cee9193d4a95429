/*
 * Holds one screen's tracks and moves through them: a list of AudioItem, an order array and the
 * current list index. The shuffle and repeat modes inherited from PlaylistAttributes decide what
 * next() and previous() pick. PlaylistExpander gathers tracks from the four arrays, fetching and
 * parsing M3U or PLS files for expandable entries. Its build() then makes a Playlist, applying a
 * start index and then a shuffle. PlaylistLoader writes a Playlist as JSON to a private app file
 * and reads it back, shuffling after the attributes are set. Both helpers keep a volatile state so
 * another thread can cancel a run, and the working thread checks that state between steps.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the current index, the shuffle order and the repeat and shuffle
 * modes. Built by a {@link PlaylistExpander} from the screen's four string arrays (files, titles,
 * descriptions, track type ids), saved and loaded by a {@link PlaylistLoader}.
 *
 * Track type ids: "asset", "remote" (remote file), "stream" (live stream) and "playlist" (an
 * expandable entry: an M3U or PLS playlist file at a URL, whose entries become the tracks).
 */
public class Playlist extends PlaylistAttributes {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; TRACK_COMPLETED: the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Track type id of an expandable entry, a remote playlist file. */
    public static final String TYPE_PLAYLIST = "playlist";

    private static final Random random = new Random();

    /**
     * No method adds or removes items after construction; only order and currentIndex change.
     */
    private final List<AudioItem> items;
    /** Play order: order[position] is an item index; the identity unless shuffled. */
    private int[] order;
    private int currentIndex;

    /**
     * Copies the list, so later additions to the expander's list never reach the playlist. The
     * start index is 0, or -1 for an empty list.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        this.order = identity(items.size());
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static int[] identity(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++)
            order[i] = i;
        return order;
    }

    /** Whether the track arrays hold an expandable entry (a remote playlist file to expand). */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesId);
        String[] files = r.getStringArray(filesId);
        // Entries are paired by index up to the shorter array. A "playlist" type with a blank file
        // does not count as expandable.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0)
                return true;
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a list index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The current item's list index, -1 when there is none (empty list, or played to the end). */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track: with 3 items, both 3 and -2 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Returns the first item that AudioItem.matches accepts, or -1 when none does.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).matches(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        // Items without a uri are skipped, and a null uri matches no item.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** A new random play order; the current item, if any, comes first. */
    public void shuffle() {
        // Example: with 4 items and current index 2, the shuffled list [3, 0, 2, 1] loses the 2
        // and gets it back in front, giving the order [2, 3, 0, 1].
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffled.add(i);
        Collections.shuffle(shuffled, random);
        if (currentIndex != -1) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        // Writes into the existing array, which playOrder() hands out while in SHUFFLE mode. Its
        // length always equals items.size() because the items never change.
        for (int i = 0; i < order.length; i++)
            order[i] = shuffled.get(i);
    }

    private int[] playOrder() {
        // SEQUENTIAL builds a fresh identity order and ignores the stored one, so switching back
        // to SHUFFLE brings back the last shuffle.
        return shuffleMode == ShuffleMode.SHUFFLE ? order : identity(items.size());
    }

    private static int positionOf(int[] order, int index) {
        // Linear search; returns -1 when index is -1 or is not in the order.
        for (int i = 0; i < order.length; i++)
            if (order[i] == index)
                return i;
        return -1;
    }

    public void next() {
        next(AdvanceReason.MANUAL);
    }

    /**
     * Moves to the next track in play order. ONE_TRACK repeats the track when it completed;
     * past the last track ALL_TRACKS (and a manual step under ONE_TRACK) wraps to the first, OFF
     * leaves no current track (-1).
     */
    public void next(AdvanceReason reason) {
        // Under ONE_TRACK a completed track stays current so the player replays it. With no
        // current track, the call falls through and starts the first track.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return;
        int[] order = playOrder();
        // With no current track, positionOf gives -1, so the step lands on position 0, the first
        // track in play order.
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            // Example with 3 tracks in sequence and current index 2: position becomes 3. OFF then
            // gives -1, while ONE_TRACK or ALL_TRACKS wrap to 0. An empty order always gives -1,
            // which avoids reading order[0].
            if (repeatMode == RepeatMode.OFF || order.length == 0) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = order[position];
    }

    /**
     * Moves to the previous track in play order. Before the first, OFF stays on the first track and
     * the repeat modes wrap to the last; with no current track it goes to the last.
     */
    public void previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            currentIndex = -1;
            return;
        }
        // Example with 3 tracks in sequence: from 1 it goes to 0. From 0 it stays at 0 under OFF
        // and goes to 2 under the repeat modes. From -1 it goes to 2.
        int position = positionOf(order, currentIndex);
        if (position == -1)
            position = order.length - 1;
        else if (position > 0)
            position--;
        else if (repeatMode != RepeatMode.OFF)
            position = order.length - 1;
        currentIndex = order[position];
    }

    /** The same playlist: same id. */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean matches(Playlist other) {
        // Compares list order, not play order. The sizes are checked first so the loop can index
        // other.items safely.
        if (!isSameAs(other) || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        return true;
    }

    /** The same tracks in the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        // The order arrays are compared even in SEQUENTIAL mode, so two copies that were shuffled
        // differently do not match.
        return other == this || (matches(other) && Arrays.equals(order, other.order));
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /**
     * Builds a playlist from the four track arrays; expand() turns each "playlist" entry into the
     * tracks of the remote playlist file it names. cancel() may come from another thread.
     */
    public static class PlaylistExpander extends PlaylistAttributes {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * cancel() may set CANCELLED at any moment, which stops the loop in expand() and makes
         * build() return null.
         */
        private volatile State state = State.PENDING;
        /**
         * The connection fetch() has open, kept so that cancel() can disconnect it and end a
         * blocked read. It is null between fetches.
         */
        private volatile HttpURLConnection connection;
        /**
         * Holds the tracks gathered so far; a second expand() call appends to them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /** The current index the built playlist starts at, when valid (-1: the default). */
        public int currentIndex = -1;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander(Context context) {
            // Builds an expander with no id, named after the context's class.
            this(null, context.getClass().getName());
        }

        /** Adds the tracks of the four arrays, expanding the expandable entries. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled, expand() adds nothing.
            if (state == State.CANCELLED)
                return this;
            state = State.RUNNING;
            try {
                // Re-testing the state on every pass ends the loop right after a cancel() from
                // another thread.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    // Arrays shorter than files leave the missing fields empty: with 3 files and 2
                    // titles, the third track gets an empty title.
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    String type = i < trackTypes.length ? trackTypes[i] : "";
                    // An expandable entry contributes every track in its file, each with this
                    // entry's description. The entry's own title is not used.
                    if (TYPE_PLAYLIST.equalsIgnoreCase(type.trim()))
                        items.addAll(fetch(files[i], description));
                    else
                        items.add(new AudioItem(files[i], title, description, AudioItem.Type.fromId(type)));
                }
                // Only a run that was not cancelled ends as DONE.
                if (state == State.RUNNING)
                    state = State.DONE;
            } catch (IOException | RuntimeException e) {
                // cancel() disconnects from another thread, which can fail the fetch with a
                // RuntimeException (the JDK's connection: a NullPointerException) instead
                if (state != State.CANCELLED && e instanceof RuntimeException)
                    throw (RuntimeException) e;
                // An I/O failure without a cancel marks the run FAILED, so build() returns null
                // instead of a partial list.
                if (state != State.CANCELLED)
                    state = State.FAILED;
            }
            return this;
        }

        /** expand() over the four string array resources. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesId), r.getStringArray(titlesId),
                    r.getStringArray(descriptionsId), r.getStringArray(typesId));
        }

        /** The tracks of an M3U or PLS file at a URL; entries of length -1 are live streams. */
        private List<AudioItem> fetch(String url, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published before the state check. A cancel() that ran before this
            // assignment found no connection to close, and the check below catches it instead.
            connection = c;
            if (state != State.RUNNING)
                throw new IOException("cancelled");
            // Limits connecting and each read to 15 seconds, so a server that stops answering
            // fails the fetch with an IOException.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            String text;
            // Reads the whole body and decodes it as UTF-8. The finally block disconnects and
            // clears connection whether the read ends or fails.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
                connection = null;
            }
            List<AudioItem> tracks = new ArrayList<>();
            String[] lines = text.split("\r?\n");
            // A body starting with "[playlist]", in any case, is parsed as PLS; anything else is
            // parsed as M3U.
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                for (String line : lines) {
                    String l = line.trim();
                    // Example: "File2=a.mp3" has '=' at 5, so n is "2" and the Title2 and Length2
                    // lines give its title and live flag. "File=x", with '=' at 4, is skipped.
                    if (l.toLowerCase().startsWith("file") && l.indexOf('=') > 4) {
                        String n = l.substring(4, l.indexOf('='));
                        String file = l.substring(l.indexOf('=') + 1).trim();
                        // Without a TitleN line, the title is the part of the file after its last
                        // '/'.
                        String title = plsValue(lines, "Title" + n, file.substring(file.lastIndexOf('/') + 1));
                        boolean live = plsValue(lines, "Length" + n, "0").equals("-1");
                        // Relative entries resolve against the playlist's own URL. A malformed
                        // entry throws MalformedURLException, which is an IOException and so fails
                        // the whole expand.
                        tracks.add(new AudioItem(new URL(new URL(url), file).toString(), title, description,
                                live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
                    }
                }
            } else {
                String info = null;
                for (String line : lines) {
                    String l = line.trim();
                    // Example: "#EXTINF:-1,Night Mix" followed by an entry line gives the title
                    // "Night Mix" and a live stream. The info applies only to the next entry line
                    // and is then reset.
                    if (l.startsWith("#EXTINF:"))
                        info = l.substring(8);
                    else if (l.length() > 0 && !l.startsWith("#")) {
                        // Without EXTINF info, or without a comma in it, the title is the part of
                        // the line after its last '/'.
                        String title = info != null && info.indexOf(',') >= 0 ? info.substring(info.indexOf(',') + 1).trim()
                                : l.substring(l.lastIndexOf('/') + 1);
                        boolean live = info != null && info.trim().startsWith("-1");
                        tracks.add(new AudioItem(new URL(new URL(url), l).toString(), title, description,
                                live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
                        info = null;
                    }
                }
            }
            return tracks;
        }

        private static String plsValue(String[] lines, String key, String fallback) {
            // The key match ignores case and the first matching line wins; key.length()+1 skips
            // past "key=".
            for (String line : lines)
                if (line.trim().toLowerCase().startsWith(key.toLowerCase() + "="))
                    return line.trim().substring(key.length() + 1).trim();
            return fallback;
        }

        public void cancel() {
            // The state is set before disconnecting, so expand() treats the failure the disconnect
            // causes as a cancel and swallows it.
            state = State.CANCELLED;
            // A local copy is used because fetch() may null the field on its own thread at the
            // same moment.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** The playlist with this expander's attributes, or null after a failure or a cancel. */
        public Playlist build() {
            // An expander that never ran builds an empty playlist; a cancelled or failed one
            // builds nothing.
            if (state == State.FAILED || state == State.CANCELLED)
                return null;
            Playlist playlist = new Playlist(items);
            playlist.copyAttributes(this);
            // An invalid currentIndex, including the default -1, leaves the constructor's start:
            // 0, or -1 when the list is empty.
            if (playlist.isValidIndex(currentIndex))
                playlist.setCurrentIndex(currentIndex);
            // Shuffles after the index is set so that the chosen start track comes first in play
            // order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a file in the app's files (JSON with the save
     * time, the attributes and the tracks). The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Public and volatile: another thread cancels by setting CANCELLED, and load() checks the
         * state between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved (ms since the epoch). */
        public long timestamp;
        /**
         * Set by the constructor for save(), or by load() once a file has been parsed.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file: sets timestamp and the playlist, returned (null when cancelled).
         * @throws FileNotFoundException when there is no such file
         */
        public Playlist load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing.
            if (state == LoaderState.CANCELLED)
                return null;
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops as soon as the state leaves RUNNING, and the check below then
                // returns null without parsing.
                for (int n; (n = in.read(buffer)) != -1 && state == LoaderState.RUNNING; )
                    out.write(buffer, 0, n);
                if (state != LoaderState.RUNNING)
                    return null;
                JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                List<AudioItem> items = new ArrayList<>();
                // "tracks", "attributes" and "timestamp" are required. A missing one throws
                // JSONException, which surfaces as an IOException with the state set to FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // An absent uri, title, description, album, artist or year comes back as null.
                    // This matches save(), where org.json drops a key whose value is null.
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.Type.fromId(t.optString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                JSONObject attributes = json.getJSONObject("attributes");
                // Only attributes present in the file are set; the others keep the new playlist's
                // defaults. Each value is stored as a string and goes back either as the field's
                // enum constant or as the string itself.
                for (Field f : PlaylistAttributes.fields()) {
                    if (!attributes.has(f.getName()))
                        continue;
                    String value = attributes.getString(f.getName());
                    // An unknown enum name makes valueOf throw IllegalArgumentException, which the
                    // catch below turns into an IOException.
                    f.set(loaded, f.getType().isEnum() ? enumValue(f.getType(), value) : value);
                }
                // Neither the shuffle order nor the current index is saved. A loaded SHUFFLE
                // playlist therefore gets a new random order, and any loaded playlist starts at
                // its first track.
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE)
                    loaded.shuffle();
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that arrives during parsing keeps the state CANCELLED, and the method
                // returns null.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.DONE;
                return isCancelled() ? null : loaded;
            } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FAILED;
                throw new IOException("unreadable playlist file " + filename, e);
            } catch (IOException e) {
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FAILED;
                throw e;
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object enumValue(Class type, String name) {
            return Enum.valueOf(type, name);
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null)
                throw new IOException("no playlist to save");
            // Unlike load(), an earlier CANCELLED state does not stop save().
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                JSONObject attributes = new JSONObject();
                for (Field f : PlaylistAttributes.fields()) {
                    // Null attributes are left out, so load() leaves those fields at their
                    // defaults.
                    Object value = f.get(playlist);
                    if (value != null)
                        attributes.put(f.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
                }
                json.put("attributes", attributes);
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // org.json drops a key whose value is null, so an item with no album has no
                    // "album" key in the file.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.id)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException | IllegalAccessException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot write playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist loaded (or given to save). */
        public Playlist getPlaylist(Context context) {
            // Stays null until load() has parsed a file when the no-argument constructor was used.
            // The context argument is not used.
            return playlist;
        }
    }

    /** The player's state while this list is the one playing, as the screens show it in the rows. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** Called by screens before they compare playlists; the comparisons need no preparation. */
    public static void prepare() {
    }
}
