/*
 * Tests the Track info action of the row context menu on the Audio455307, Audio455314 and
 * Audio455319 screens under Robolectric, and checks which dialog rows are filled or hidden. Fetch
 * tasks do not run on their own: setUp sends the paused AsyncTask executor's work into background,
 * and finishFetches drains it between main-looper idles. This lets a test check state before a
 * fetch runs, or cancel the fetch first. Stream status pages come from TestHttp servers that are
 * collected in servers and closed after each test. File tags are seeded through the
 * MediaMetadataRetriever shadow, keyed by data source.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Long press a row, Track info: files and streams on the three screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * streamShowsItsStatusPage expects these fields to appear as follows: 3 and 5 in the
     * current-listeners row, 10 as peak, 100 as max, 128 as the bitrate, and the last field as the
     * song name.
     */
    private static final String STATUS = "<html><body>3,1,10,100,5,128,Artist - Song</body></html>";
    /** Background work of the fetch tasks, run by finishFetches(). */
    private final List<Runnable> background = new ArrayList<>();
    private final List<TestHttp> servers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Each task's background work is only appended here, so nothing runs off the main thread
        // until finishFetches pulls it out.
        ShadowPausedAsyncTask.overrideExecutor(this.background::add);
        // The host's part: bundled tracks are keyed "asset@<offset>", and the screen binds AudioService.
        AppStart.registerBundledTracks(RuntimeEnvironment.getApplication());
        AppStart.bindAudioService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so every server opened through stream() or added by
        // hand is stopped.
        this.servers.forEach(TestHttp::close);
    }

    /** A stream on its own server, whose /7.html reads page. */
    private String stream(String page) throws IOException {
        TestHttp http = new TestHttp();
        this.servers.add(http);
        http.serve("/7.html", "text/html", page);
        // Only /7.html has a handler and the returned /stream URL has none. The tests therefore
        // depend on the fetch reading the page at /7.html on the stream's host.
        return http.url("/stream");
    }

    private static <T extends Audio455307> T screen(Class<T> type) {
        // setup() takes the activity through create, start and resume. The idle then runs whatever
        // those steps posted to the main looper.
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void usePlaylist(Audio455307 activity, String file, String type) {
        // Replaces the loaded list with a single row whose title row shows "Radio". The type
        // ("file", "url" or "stream") chooses how Track info looks the row up.
        activity.playlist = new Playlist.PlaylistBuilder("Audio455307/test", "Test")
                .addTracks(new String[]{file}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{type}).build();
    }

    /** The Track info item of the row's context menu. */
    private static void trackInfo(Audio455307 activity, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 is the group onContextItemSelected handles as Track info, and the item id
        // carries the row index.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private void finishFetches() {
        // The first idle runs main-thread work that may start a task. The loop uses remove(0), so
        // tasks queued while another runs are also drained. The last idle delivers the results
        // back on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        while (!this.background.isEmpty()) {
            this.background.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The info dialog on screen. */
    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Tells the info dialog apart from the progress dialog, which has no title_text view.
        assertTrue(dialog.findViewById(R.id.title_text) != null);
        return dialog;
    }

    /** A row's text, null when the row is hidden. */
    private static String row(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // A hidden row reads as null, so assertNull in the tests means the row is not visible.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void addTags(String source, String artist, String album, String year, String genre) {
        // The shadow returns these values only to a retriever whose data source equals source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    @Test
    public void bundledFileShowsTitleAndDescription() {
        Audio455307 activity = screen(Audio455307.class);
        trackInfo(activity, 0);
        finishFetches();
        Dialog dialog = infoDialog();
        assertEquals("Morning Tone", row(dialog, R.id.title_text));
        assertEquals("A short high tone", row(dialog, R.id.description_text));
        // The bundled row has no tags seeded and is not a stream, so the artist and stream-status
        // rows stay hidden.
        assertNull(row(dialog, R.id.artist_text));
        assertNull(row(dialog, R.id.shoutcast_text));
    }

    @Test
    public void streamShowsItsStatusPage() throws IOException {
        Audio455307 activity = screen(Audio455307.class);
        usePlaylist(activity, stream(STATUS), "stream");
        trackInfo(activity, 0);
        finishFetches();
        Dialog dialog = infoDialog();
        String separator = System.getProperty("line.separator");
        // The title row joins the playlist title and the song name from the status page with a
        // blank line, using the platform line separator.
        assertEquals("Radio" + separator + separator + "Artist - Song", row(dialog, R.id.title_text));
        assertEquals(String.join(separator, "Stream is online", "Current listeners: 3 of 5", "Peak listeners: 10",
                "Max listeners: 100", "Bitrate: 128 kbps"), row(dialog, R.id.shoutcast_text));
    }

    @Test
    public void siblingScreensShowFileTags() throws IOException {
        Audio455314 audio = screen(Audio455314.class);
        try (AssetFileDescriptor file = audio.getAssets().openFd("Audio455307/morning_tone.wav")) {
            // The key has to match the "asset@<offset>" form set up in setUp, so the offset is
            // read from the asset's own descriptor.
            addTags("asset@" + file.getStartOffset(), "Tone Band", "Tones", "2020", "Ambient");
        }
        trackInfo(audio, 0);
        finishFetches();
        Dialog dialog = infoDialog();
        assertEquals("Tone Band", row(dialog, R.id.artist_text));
        assertEquals("Tones", row(dialog, R.id.album_text));
        assertEquals("2020", row(dialog, R.id.year_text));
        // A genre tag was seeded, yet this screen hides the genre row; Audio455319 below hides the
        // year row instead. Each screen shows its own set of tag rows.
        assertNull(row(dialog, R.id.genre_text));
        assertEquals("A short high tone", row(dialog, R.id.description_text));

        Audio455319 owner = screen(Audio455319.class);
        TestHttp http = new TestHttp();
        this.servers.add(http);
        // No handler is registered for /song.mp3; the tags reach the screen through the retriever
        // shadow keyed by this URL.
        String url = http.url("/song.mp3");
        addTags(url, "Song Band", "Songs", "1999", "Pop");
        usePlaylist(owner, url, "url");
        trackInfo(owner, 0);
        finishFetches();
        dialog = infoDialog();
        assertEquals("Song Band", row(dialog, R.id.artist_text));
        assertEquals("Songs", row(dialog, R.id.album_text));
        assertEquals("Pop", row(dialog, R.id.genre_text));
        assertNull(row(dialog, R.id.year_text));
        // For a "url" row, the description row shows the URL itself.
        assertEquals(url, row(dialog, R.id.description_text));
    }

    @Test
    public void badStatusPageIsShownWithoutStreamRowsAndNotFetchedAgain() throws IOException {
        Audio455314 audio = screen(Audio455314.class);
        String url = stream("<html><body>No status here</body></html>");
        usePlaylist(audio, url, "stream");
        for (int i = 0; i < 2; i++) {
            trackInfo(audio, 0);
            // The first pass starts one fetch. After that fetch fails, the URL is kept in
            // lastBadHtml, so the second pass starts none and still shows the title without stream
            // rows.
            assertEquals(i == 0 ? 1 : 0, this.background.size());
            finishFetches();
            Dialog dialog = infoDialog();
            assertEquals("Radio", row(dialog, R.id.title_text));
            assertNull(row(dialog, R.id.shoutcast_text));
            assertEquals(url, audio.lastBadHtml);
            // The dialog is cancelled so that the next pass's Track info opens a fresh one.
            dialog.cancel();
        }
    }

    @Test
    public void fileThatCannotBeOpenedToasts() {
        Audio455319 owner = screen(Audio455319.class);
        usePlaylist(owner, "missing.wav", "file");
        trackInfo(owner, 0);
        finishFetches();
        assertEquals(owner.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // (Robolectric's removeDialog forgets dialog 3 without dismissing it.)
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A file that cannot be opened ends with a toast and clears pendingTrackItem, so no info
        // dialog follows.
        assertNull(owner.pendingTrackItem);
    }

    @Test
    public void cancellingProgressCancelsFetch() throws IOException {
        Audio455314 audio = screen(Audio455314.class);
        usePlaylist(audio, stream(STATUS), "stream");
        trackInfo(audio, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog is cancelled before its queued fetch runs. After draining, no newer
        // dialog has appeared and showingTrackInfo is false.
        progress.cancel();
        finishFetches();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(audio.showingTrackInfo);
    }

    @Test
    public void infoDialogSurvivesRotation() throws IOException {
        ActivityController<Audio455319> controller = Robolectric.buildActivity(Audio455319.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TestHttp http = new TestHttp();
        this.servers.add(http);
        String url = http.url("/song.mp3");
        addTags(url, "Song Band", "Songs", "1999", "Pop");
        usePlaylist(controller.get(), url, "url");
        trackInfo(controller.get(), 0);
        finishFetches();
        // No fetch is drained after the recreate, so the rows checked below have to come from the
        // state the screen saved.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Android brings the managed dialog back after the restart; Robolectric leaves that out.
        controller.get().showDialog(2);
        Dialog dialog = infoDialog();
        assertEquals("Radio", row(dialog, R.id.title_text));
        assertEquals("Song Band", row(dialog, R.id.artist_text));
        assertEquals("Pop", row(dialog, R.id.genre_text));
        assertEquals(url, row(dialog, R.id.description_text));
    }

    @Test
    public void bundledFileInfoRestoredWhileThePlaylistLoads() {
        ActivityController<Audio455307> controller = Robolectric.buildActivity(Audio455307.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        trackInfo(controller.get(), 0);
        // The screen is recreated while its playlist manager is loading the list.
        String manager = Audio455307_PlaylistManager.getActionPrefix();
        // The preferences file is named after the action prefix without its last character.
        // Writing LOADING there makes the recreated screen find its list still loading.
        RuntimeEnvironment.getApplication().getSharedPreferences(manager.substring(0, manager.length() - 1), 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog 3 is the progress dialog, as fileThatCannotBeOpenedToasts shows. Draining
        // afterwards runs the fetch that was pending before the recreate.
        controller.get().showDialog(3);
        finishFetches();
        assertEquals("Morning Tone", row(infoDialog(), R.id.title_text));
    }

    @Test
    public void statusPageParserErrorCodes() throws IOException {
        // A page with no commas gives code -1, and non-numeric number fields give -3. A name that
        // contains commas is kept whole, so everything after the sixth comma is the name.
        String[][] cases = {{"<html><body>Welcome</body></html>", "-1"}, {"<html><body>a,1,b,1,c,1,Song</body></html>", "-3"},
                {"<html><body>3,1,10,100,5,128,Song, with commas</body></html>", null}};
        for (String[] page : cases) {
            String url = stream(page[0]);
            List<Object> got = new ArrayList<>();
            // The listener records calls in the order they arrive, which lets the checks below
            // tell onError from onStreamInfo by position.
            new HtmlFetchTask(new HtmlFetchTask.Listener() {
                @Override
                public void onStreamInfo(StreamInfo streamInfo) {
                    got.add(streamInfo);
                }

                @Override
                public void onError(String errorUrl, int code) {
                    got.add(errorUrl + " " + code);
                }
            }).execute(url);
            finishFetches();
            if (page[1] != null) {
                assertEquals(url + " " + page[1], got.get(0));
                // After an error the task still calls onStreamInfo, with the one
                // StreamInfo.empty() instance, as assertSame checks.
                assertSame(StreamInfo.empty(), got.get(1));
            } else {
                assertEquals("Song, with commas", ((StreamInfo) got.get(0)).getName());
            }
        }
    }
}
