/*
 * Drives the Audio455307 screen through one AudioService instance bound in setUp, recording each
 * STATE_CHANGED broadcast's state string in states. Clicks and menu items only queue intents.
 * deliver therefore hands those addressed to AudioService to that instance's onStartCommand and
 * drains the main looper. Timed behaviour, such as track ends, position updates and the
 * paused-time blink, advances with idleFor on the main looper clock. Assertions read both the
 * screen's views and the service's getters.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screen's controls, list and options menu play the bundled 3 s tracks through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String Q = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.";
    /**
     * Titles of rows 0, 1 and 2 in list order, as the tests use them.
     */
    private static final String MORNING = "Morning Tone";
    private static final String EVENING = "Evening Tone";
    private static final String NIGHT = "Night Tone";

    private Application app;
    private AudioService service;
    private ActivityController<Audio455307> controller;
    private Audio455307 activity;
    /**
     * Every state string, in the order the broadcasts arrive.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        this.app = RuntimeEnvironment.getApplication();
        AppStart.registerBundledTracks(this.app);
        this.service = AppStart.bindAudioService(this.app);
        IntentFilter filter = new IntentFilter(Q + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PlaybackTest.this.states.add(intent.getStringExtra(Q + "extra.STATE"));
            }
        }, filter);
        open();
    }

    private void open() {
        this.controller = Robolectric.buildActivity(Audio455307.class).setup();
        this.activity = this.controller.get();
        // idleFor(0) runs the tasks already posted without moving the clock.
        idleFor(0);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the intents the screen started to the service, as Android would, and lets it run. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            // Only intents for AudioService are delivered; any others are dropped from the queue.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                this.service.onStartCommand(intent, 0, 1);
            }
        }
        idleFor(0);
    }

    private void tapRow(int row) {
        ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        deliver();
    }

    private void press(int id) {
        this.activity.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        // Fires the screen's options-menu handling for the item, as a tap would.
        shadowOf(this.activity).clickMenuItem(id);
        deliver();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return this.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingARowPlaysItAndPauseBlinksUntilPlayResumes() {
        // Row 1 is the Evening track. Its 3000 ms duration gives the total "0:03" (3000 / 1000 = 3
        // s, so 0 min and 03 s) and the seek bar maximum of 3000.
        tapRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), this.states);
        assertEquals(EVENING, text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));

        press(R.id.pause);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, the current time blinks: it is hidden at 500 ms and shown again at 1000
        // ms. Five more seconds leave the service still paused.
        idleFor(500);
        assertEquals(View.INVISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertTrue(shown(R.id.time_current));
        idleFor(5000);
        assertEquals(AudioService.PlaybackState.Paused, this.service.getPlaybackState());

        // Play resumes from the paused point, so 1 s played before the pause plus 1 s after gives
        // "0:02".
        press(R.id.play);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), this.states);
        assertTrue(shown(R.id.pause));
        idleFor(1000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(EVENING, text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveToNeighbourTracks() {
        tapRow(0);
        press(R.id.next);
        assertEquals(EVENING, text(R.id.track_title));
        // Just after next, the service may still be preparing the new track.
        assertTrue(this.service.isPreparing() || this.service.isPlaying());
        press(R.id.next);
        assertEquals(NIGHT, text(R.id.track_title));
        press(R.id.prev);
        assertEquals(EVENING, text(R.id.track_title));
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void trackEndRepeatsOneWrapsAllOrStopsAfterTheLast() {
        // With single repeat, the end of track 2 at 3000 ms restarts that same track, giving a
        // second Preparing and Playing.
        menu(R.id.repeat_mode_single);
        tapRow(2);
        idleFor(3000);
        assertEquals(NIGHT, text(R.id.track_title));
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), this.states);

        // Switching to repeat all during playback makes the next end of the last track wrap round
        // to row 0.
        menu(R.id.repeat_mode_all);
        idleFor(3000);
        assertEquals(MORNING, text(R.id.track_title));
        assertTrue(this.service.isPlaying());

        // With repeat off, the end of the last track stops playback and resets the time display to
        // "0:00".
        menu(R.id.repeat_mode_off);
        tapRow(2);
        idleFor(3000);
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousAtTheListEndsFollowTheRepeatMode() {
        // OFF keeps the end track; ONE_TRACK and ALL_TRACKS wrap round.
        int[] modes = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        // expected[i][0] is the title after next from the last row, and expected[i][1] the title
        // after prev from the first row.
        String[][] expected = {{NIGHT, MORNING}, {MORNING, NIGHT}, {MORNING, NIGHT}};
        for (int i = 0; i < modes.length; i++) {
            menu(modes[i]);
            tapRow(2);
            press(R.id.next);
            assertEquals(expected[i][0], this.service.getTrackTitle());
            tapRow(0);
            press(R.id.prev);
            assertEquals(expected[i][1], this.service.getTrackTitle());
            assertTrue(this.service.isPlaying());
        }
    }

    @Test
    public void seekBarSeeksMenuSharesTheTrackAndStops() {
        tapRow(0);
        SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The service seeks to
        // 2000 ms, which shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idleFor(0);
        assertEquals(2000, this.service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.share);
        Intent share = shadowOf(this.activity).getNextStartedActivity();
        // Sharing starts an activity whose text names the current track.
        assertEquals("Listening to " + MORNING, share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop also resets the seek bar to 0 and shows play in place of pause.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void failingDataSourceSendsErrorShownAsTitle() throws IOException {
        try (AssetFileDescriptor afd = this.app.getAssets().openFd("Audio455307/evening_tone.wav")) {
            // The exception is keyed the same way as in registerBundledTracks, by start offset, so
            // it hits the app's own open of this asset.
            ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new IOException("Cannot read the track"));
        }
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Q + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(Q + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The error message arrives as one broadcast and also replaces the track title, and the
        // service ends stopped.
        tapRow(1);
        assertEquals(Arrays.asList("Cannot read the track"), errors);
        assertEquals("Cannot read the track", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    private Playlist buildList(String key) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.app);
        // The key is set straight on the builder before the lists are read from the resource
        // arrays.
        builder.key = key;
        return builder.withResources(this.app, R.array.Audio455307_track_files, R.array.Audio455307_track_titles,
                R.array.Audio455307_track_descriptions, R.array.Audio455307_track_types).build();
    }

    @Test
    public void loadedCopyOfThePlayingListIsHandedToTheServiceFromAWorkerThread() throws InterruptedException {
        tapRow(2);
        // The test expects the service to take copy, whose key matches the playing list's, and
        // move the current index 2 onto it, while other, with a different key, is left unused.
        Playlist other = buildList("Audio455307/another_list");
        Playlist copy = buildList("Audio455307/playlist_882052_686881_455307");
        Thread worker = new Thread(() -> {
            // Called from a worker thread; the handoff only reaches the service once the main
            // looper runs, hence idleFor(0) after join.
            AudioService.onPlaylistLoaded(copy);
            AudioService.onPlaylistLoaded(other);
        });
        worker.start();
        worker.join();
        idleFor(0);
        assertTrue(this.service.getPlaylist() == copy);
        assertEquals(2, copy.getCurrentIndex());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void reopenedScreenShowsTheOngoingPlayback() {
        tapRow(2);
        // Destroying the screen does not stop playback: 1 s later the service still plays.
        this.controller.pause().stop().destroy();
        idleFor(1000);
        assertTrue(this.service.isPlaying());

        // A new screen picks up the running track: 1 s before plus 1 s now gives "0:02".
        open();
        assertEquals(NIGHT, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("0:03", text(R.id.time_total));
        idleFor(1000);
        assertEquals("0:02", text(R.id.time_current));
    }
}
