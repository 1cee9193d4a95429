/*
 * Checks how Playlist's next and previous move the current index under each repeat and shuffle
 * mode, on a three-track list. Each test builds a fresh playlist with the shared helper, steps it
 * and asserts the index, where -1 means playback ran past the end of the order.
 */
package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlist's next/previous under each repeat and shuffle mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every track gets the same file name in the first three arrays and the kind "asset"; the
     * built playlist starts at index 0.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        String[] files = {"a.ogg", "b.ogg", "c.ogg"};
        return expander.expand(files, files, files, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void sequentialRepeatOffStopsAfterLastAndStaysOnFirst() {
        Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat off, previous on the first track stays at 0 instead of wrapping.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        p.next();
        assertEquals(2, p.getCurrentIndex());
        // Completing the last track, index 2, with repeat off ends the playlist rather than
        // wrapping.
        p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // From 0, previous wraps to the last index, 2, and completion then wraps from 2 back to 0.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsACompletedTrackButStepsOnRequest() {
        Playlist p = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(2);
        // A completed track replays in place, but a manual advance from 2 wraps to 0, and previous
        // from 0 wraps back to 2.
        p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentAndStepsBackAlongTheOrder() {
        Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(1);
        // Shuffling after choosing index 1 makes that track the first of the shuffled order.
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        int[] order = new int[3];
        for (int i = 0; i < 3; i++) {
            order[i] = p.getCurrentIndex();
            seen.add(order[i]);
            p.next();
        }
        assertEquals(1, order[0]);
        assertEquals(3, seen.size());
        assertEquals(-1, p.getCurrentIndex());

        p.setCurrentIndex(order[2]);
        p.previous();
        assertEquals(order[1], p.getCurrentIndex());
        // Switching repeat on keeps the shuffled order, so next from its last entry wraps to its
        // first.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(order[2]);
        p.next();
        assertEquals(order[0], p.getCurrentIndex());
    }
}
