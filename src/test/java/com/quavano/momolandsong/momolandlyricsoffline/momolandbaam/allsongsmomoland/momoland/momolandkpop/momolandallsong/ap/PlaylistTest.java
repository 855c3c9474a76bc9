/*
 * Tests Playlist directly: the play order under each repeat mode and under shuffle, and building a
 * list whose "playlist" tracks are fetched from a local HTTP server and replaced by their entries.
 * It also checks which row the Audio455307 screen marks as its next, previous and repeat buttons
 * are clicked. three builds a three-file list, and playOrder walks it from its first track in play
 * order.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play-order rules, the remote list expansion and the screen's marked track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Key "Other/test" and name "Test"; the expansion test expects the folder "Other" from this
     * key.
     */
    private static Playlist.PlaylistBuilder builder() {
        return new Playlist.PlaylistBuilder("Other/test", "Test");
    }

    /**
     * Three file tracks titled A, B and C with empty descriptions, at indexes 0, 1 and 2.
     */
    private static Playlist three(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = builder();
        builder.repeatMode = repeatMode;
        String[] none = {"", "", ""};
        return builder.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"}, none,
                new String[]{"file", "file", "file"}).build();
    }

    /** Steps back to the first track in play order, then records the order forward. */
    private static List<Integer> playOrder(Playlist playlist) {
        // previous returns false once there is no earlier track. Under ALL_TRACKS it wraps instead
        // (see nextAndPrevious), so this helper is used only on OFF lists.
        while (playlist.previous()) {
            // back to the start
        }
        // The starting index is recorded first, then each index a MANUAL advance reaches.
        List<Integer> order = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
        while (playlist.advance(Playlist.TrackAdvance.MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        return order;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = three(Playlist.RepeatMode.OFF);
        assertEquals(Arrays.asList(0, 1, 2), playOrder(off));
        // OFF: an automatic advance past the last track returns false and stays on index 2;
        // previous at index 0 likewise returns false and stays.
        assertFalse(off.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertTrue(off.isCurrentItem(2));
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertTrue(off.isCurrentItem(0));

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK: an automatic advance repeats track 2, while a manual advance moves on and
        // wraps from 2 to 0.
        assertTrue(one.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS: previous from the starting track 0 wraps to 2, and an automatic advance from
        // 2 wraps to 0.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleReordersThePlayOrderButNotTheList() {
        Playlist playlist = three(Playlist.RepeatMode.OFF);
        Playlist copy = three(Playlist.RepeatMode.OFF);
        assertTrue(playlist.matches(copy));
        // The mode is set before shuffle() is called; only the play order is reordered.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = playOrder(playlist);
        assertNotEquals(Arrays.asList(0, 1, 2), order);
        // The TreeSet sorts and removes duplicates, so equality with [0, 1, 2] shows each index is
        // played exactly once.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new TreeSet<>(order)));
        // Index 0 is still "A", so the list itself is not reordered.
        assertEquals("A", playlist.get(0).title);
        // After shuffling, sameAs still holds but equalsPlaylist does not, so only equalsPlaylist
        // is affected by the shuffle.
        assertTrue(playlist.sameAs(copy));
        assertFalse(playlist.equalsPlaylist(copy));
    }

    @Test
    public void playlistTracksExpandIntoTheEntriesOfTheirRemoteList() throws Exception {
        try (TestHttp http = new TestHttp()) {
            // serve returns the list's URL. The M3U has a -1 length entry with an absolute URL and
            // a 125 s entry with the relative path song.mp3.
            String m3u = http.serve("/radio/list.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Live One\n" + http.url("/live") + "\n#EXTINF:125,Song Two\nsong.mp3\n");
            String pls = http.serve("/radio/list.pls", "audio/x-scpls",
                    "[playlist]\nFile1=" + http.url("/pls") + "\nTitle1=Pls One\nLength1=-1\nNumberOfEntries=1\n");
            Playlist playlist = builder().addTracks(new String[]{"a.wav", m3u, pls}, new String[]{"A", "M3U", "PLS"},
                    new String[]{"", "radio", "pls"}, new String[]{"file", "playlist", "playlist"}).build();
            // One file track plus 2 M3U entries plus 1 PLS entry gives 4: each playlist track is
            // replaced by its entries.
            assertEquals(4, playlist.size());
            assertEquals("Live One", playlist.get(1).title);
            // The -1 length entry becomes a live source.
            assertTrue(playlist.get(1).source.isLive());
            assertEquals("Song Two", playlist.get(2).title);
            // The relative song.mp3 is resolved against /radio/list.m3u, giving /radio/song.mp3,
            // and that track is cacheable.
            assertEquals(http.url("/radio/song.mp3"), playlist.get(2).url);
            assertTrue(playlist.get(2).isCacheable());
            assertEquals("Pls One", playlist.get(3).title);
            assertEquals(http.url("/pls"), playlist.get(3).url);
            assertEquals("Other", playlist.folder);
        }

        // The URL is taken before the server closes, so fetching it fails.
        TestHttp gone = new TestHttp();
        String unreachable = gone.url("/list.m3u");
        gone.close();
        Playlist.PlaylistBuilder failing = builder();
        // A remote list that cannot be fetched makes build return null, and isCancelled stays
        // false, so a failure is told apart from a cancel.
        assertNull(failing.addTracks(new String[]{unreachable}, new String[]{"M3U"}, new String[]{""}, new String[]{"playlist"}).build());
        assertFalse(failing.isCancelled());
    }

    @Test
    public void screenMarksTheTrackThatNextAndPreviousMoveTo() {
        // The bound service holds another screen's list, so next and previous stay on this screen.
        AppStart.bindAudioService(RuntimeEnvironment.getApplication()).setPlaylist(three(Playlist.RepeatMode.OFF));
        Activity activity = Robolectric.buildActivity(Audio455307.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The first row is marked at start. Next marks row 1, and two previous clicks return to
        // row 0, where previous cannot go further under OFF.
        assertEquals(Arrays.asList(true, false, false), marked(recycler));
        activity.findViewById(R.id.next).performClick();
        assertEquals(Arrays.asList(false, true, false), marked(recycler));
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        assertEquals(Arrays.asList(true, false, false), marked(recycler));
        // Two repeat clicks reach repeat-all (ScreenTest shows the order: current song, then all
        // songs), so previous from row 0 wraps to row 2.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.prev).performClick();
        assertEquals(Arrays.asList(false, false, true), marked(recycler));
    }

    /**
     * The looper is idled first so pending list updates are bound. It reads isActivated of each
     * laid-out child, so only rows on screen are counted.
     */
    private static List<Boolean> marked(RecyclerView recycler) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> marked = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            marked.add(recycler.getChildAt(i).isActivated());
        }
        return marked;
    }
}
