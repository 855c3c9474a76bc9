/*
 * Each play, prev or next makes a fresh MediaPlayer for one track, and the player's prepared,
 * completion and error callbacks carry playback on from there. A play intent naming a playlist
 * other than the held one fires that playlist's load PendingIntent and waits. The loaded list
 * comes back through the static entry points, which find the live instance in the static running
 * field and post the hand-over to the main thread. Every state change goes through setState, which
 * copies the state into the playlist, broadcasts it, and starts or stops the once-a-second
 * position broadcasts.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer: bundled assets from the playlist's folder,
 * remote files and streams. The screen binds to it and starts it with the play, pause, stop, prev
 * and next actions; it answers with local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is the start value and is set
     * again by stop and fail. The names are sent as the STATE extra.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Period of the POSITION_CHANGED broadcasts while playing.
     */
    private static final long POSITION_INTERVAL_MS = 1000L;

    // The running instance, for the managers' static hand-over of a loaded playlist.
    private static AudioService running;

    /** Index of the track to play once a requested playlist arrives; the screen resets it to 0. */
    public int queueIndex = 0;
    /**
     * Main-thread handler for the position ticks. setState removes pending ticks before posting a
     * new one, so only one tick chain runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while Playing, so the chain ends at the first tick
            // after playback leaves that state.
            if (AudioService.this.state == PlaybackState.Playing) {
                // The position is in milliseconds. It is never -1 here, since isPrepared holds
                // while Playing.
                send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                AudioService.this.handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };
    /**
     * Replaced by a new instance for every track, and null after releasePlayer.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Stays 0 until a play intent carries EXTRA_PLAYER_TYPE. Later play intents without it keep
     * the last value, which every STATE_CHANGED broadcast echoes.
     */
    private int playerType = 0;
    // Set while a playlist asked for by a play intent is loading; the screen clears it.
    private boolean playRequested = false;
    /**
     * Id of the playlist being waited for. handOver compares arriving playlists against it.
     */
    private String requestedPlaylistId;

    /** Called from a manager's worker thread once a playlist is loaded from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called from a manager's worker thread with the playlist it has just expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, the running service plays a requested playlist that has arrived, or takes
     * a fresh copy of the list it plays when the playing track is in it.
     */
    private static void handOver(final Playlist playlist) {
        // Posting moves the hand-over onto the main thread, where the service's own callbacks also
        // read and change these fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // running is read when the post runs, so a playlist that arrives after the service
                // is destroyed is dropped.
                AudioService service = running;
                if (service == null || playlist == null) {
                    return;
                }
                // Only the awaited playlist with a valid queued index starts playback. The flag is
                // cleared first, so a later hand-over of the same list does not restart the track.
                if (service.playRequested && playlist.playlistId != null && playlist.playlistId.equals(service.requestedPlaylistId)
                        && playlist.isValid(service.queueIndex)) {
                    service.playRequested = false;
                    service.playlist = playlist;
                    service.play(service.queueIndex);
                } else if (service.currentItem != null && playlist.sameAs(service.playlist)) {
                    int index = playlist.indexOfUrl(service.currentItem.url);
                    if (playlist.isValid(index)) {
                        playlist.setCurrentIndex(index);
                        service.playlist = playlist;
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, so nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The default is the current value, so an intent without the extra keeps the last
            // player type.
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A play intent without a playlist id plays from the playlist already held.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.playlistId))) {
                requestPlaylist(intent, playlistId, index);
            } else if (this.state == PlaybackState.Paused && this.playlist != null && this.playlist.isValid(index)
                    && AudioItem.areSame(this.playlist.get(index), this.currentItem)) {
                this.player.start();
                setState(PlaybackState.Playing);
            } else {
                // play ignores an invalid index or a missing playlist, and sends no broadcast.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing is ignored, so the track still starts once onPrepared runs.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // The new current track is played only when previous() returns true; otherwise the
            // current playback goes on.
            if (this.playlist != null && this.playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null && this.playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                playCurrent();
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        this.handler.removeCallbacks(this.positionUpdater);
        // running is cleared only while it points here, so a newer instance that has already
        // registered is left in place.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Asks the playlist's manager to load it; handOver plays the track once it is here. */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // These fields are what handOver checks when the playlist with this id arrives.
        this.requestedPlaylistId = playlistId;
        this.queueIndex = index;
        this.playRequested = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title is broadcast right away, so the screen can name the track while its
            // playlist loads.
            send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent goes through fail, which also stops whatever was
                // playing.
                fail(e.toString());
            }
        }
    }

    private void play(int index) {
        if (this.playlist != null && this.playlist.isValid(index)) {
            this.playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void playCurrent() {
        // The old player is released first, so only one MediaPlayer exists at a time. currentItem
        // is set before TRACK_CHANGED, so receivers see the new track.
        releasePlayer();
        this.currentItem = this.playlist.getCurrent();
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (this.currentItem.isLocalFile()) {
                // The asset path is the playlist folder plus the url; for example, folder "songs"
                // and url "a.mp3" give "songs/a.mp3". If openFd cannot open the asset, its
                // IOException lands in fail.
                AssetFileDescriptor fd = getAssets().openFd(this.playlist.folder + "/" + this.currentItem.url);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs this descriptor once setDataSource returns, so it is
                // closed here.
                fd.close();
            } else {
                this.player.setDataSource(this.currentItem.url);
            }
            // prepareAsync returns at once, and onPrepared starts the track later.
            this.player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the illegal-state and illegal-argument errors of
            // setDataSource. A null message falls back to toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        this.currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the service unless clients are still bound.
        stopSelf();
    }

    /**
     * Unlike stop, fail leaves the service running and sends an ERROR broadcast with the message.
     */
    private void fail(String message) {
        releasePlayer();
        this.currentItem = null;
        setState(PlaybackState.Stopped);
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, this.playerType));
        // Removing before posting keeps a repeated Playing state from starting a second tick
        // chain.
        this.handler.removeCallbacks(this.positionUpdater);
        if (state == PlaybackState.Playing) {
            this.handler.post(this.positionUpdater);
        }
    }

    private void send(Intent intent) {
        // The DEFAULT category is added so receivers whose filters name it still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // The now-playing text is sent only once the track actually starts.
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
    }

    /** At a track's end the playlist's repeat and shuffle modes pick the next one, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance(AUTOMATIC) returns false, stop runs, and that also ends the service.
        if (this.playlist != null && this.playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /**
     * These getters let the screen build command intents without the private action constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Replaces the playlist without touching the player or the current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayRequested(boolean playRequested) {
        this.playRequested = playRequested;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Without a playlist the defaults are OFF and SEQUENTIAL.
     */
    public Playlist.RepeatMode getDefaultRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return this.state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return this.currentItem != null && this.currentItem.source.isLive();
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getTrackTitle() {
        // With no track, the no_track string resource is shown.
        return this.currentItem != null ? this.currentItem.title : getString(R.string.no_track);
    }

    // The player answers position and duration only once prepared; -1 means none yet.
    private boolean isPrepared() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    /**
     * Returns -1 while Preparing or Stopped, when the player is either null or not yet prepared.
     */
    public int getPosition() {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    /**
     * Seeks are dropped while the player is not prepared.
     */
    public void seekTo(int millis) {
        if (isPrepared()) {
            this.player.seekTo(millis);
        }
    }
}
