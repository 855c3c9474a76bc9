/*
 * An activity that lists the tracks of one playlist and keeps a control bar in step with a bound
 * playback service. The bar holds play and pause, previous and next, a seek bar, elapsed and total
 * time, a title, and shuffle and repeat indicators. The playlist is either built straight from
 * resource arrays or loaded and expanded by a separate playlist manager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver, while playback changes arrive through
 * AudioServiceReceiver. onCreate builds the views and starts loading, onStart binds the service
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters. A long
 * press on a track can set it as a ringtone, notification or alarm sound through a chain of
 * permission prompts, share it, or open a track info dialog filled by background fetch tasks.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control bar button, and the track list adapter
 * calls back into it when a row is tapped or long pressed.
 */
public class Audio455307
extends AndromoActivity
implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener,
TrackListAdapter.OnTrackContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when it gets a real background color, and painted onto the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitleText. It is saved in the instance bundle and compared
     * with the "no track" string to decide whether the title may be overwritten from the service.
     */
    private String statusText;
    /**
     * Stays null until playbackConnection connects and is cleared again in onDestroy. Binding is
     * asynchronous, so every use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated info dialog view. onPrepareDialog reads it to fill the dialog, and
     * onSaveInstanceState reads it to store the scroll position.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * These fields hold the text for the info dialog. fillTrackInfo writes them, onPrepareDialog
     * reads them, and they survive recreation through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. Progress dialog 3 reads it in onPrepareDialog,
     * and it is saved under "GettingTrackInfo" so a fetch can resume after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The background fetch in progress. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * A URL that live-stream info requests are not sent for; isDifferentFromLastHtml compares
     * against it. It is volatile because it may be shared with background fetch threads, and it is
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding by the playlist manager. It chooses the load path
     * in onCreate and controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific autoplay index is set, the first track is started once both the
     * service and the playlist are ready, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held between onCreateOptionsMenu and the refresh animation calls. It
     * is null before the menu exists or when refresh is removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be up. It is cleared by the dialog's OK button
     * or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service already holds a playlist that is sameAs this
     * one, the service's instance replaces it so both see the same current index and state.
     */
    Playlist playlist;
    private CacheBinding playlistSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate resolves it from the theme, and the share fallback title
     * is then looked up with it.
     */
    int themeColor = -1;
    /**
     * The pending "set as" request, kept across the permission dialogs and the system settings
     * screen: type 1, 2 or 3 (ringtone, notification, alarm) and the track index. A value of -1
     * means nothing is pending.
     */
    private int permissionType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Reloaded from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of one already showing rather than
     * queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. applyThemeColors recomputes both from the toolbar theme or the
     * swatch text color, and the initial value stays only if no theme color can be resolved.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding stops a second bindService call while the first is still pending. onStop
     * resets both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which long-press menu entries onCreateTrackContextMenu adds and which
     * groups onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blink tick applies to the elapsed time view. It flips on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Constructed with no looper argument, so it posts to the thread that creates the activity,
     * the main thread. Fetch listeners use it to move dialog work back onto the UI thread.
     */
    final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * The track index from the "AutoPlayTrack" intent extra, or -1. It takes precedence over
     * autoPlayPending and is reset to -1 once it has been used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connects to the playback service and reconciles playlists. If the service already holds a
     * non-empty playlist that is sameAs the activity's, the service's instance is adopted; if the
     * service holds none or an empty one, the activity's playlist is handed to it. Then any
     * pending autoplay is carried out and the shuffle and repeat indicators are redrawn from
     * preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object. The reference can come back
            // null, which is why the checks below test audioService again.
            Audio455307.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            Audio455307.this.serviceBound = true;
            Audio455307.this.refreshPlaybackUi();
            Audio455307.isDebugLogging();
            // A paused track from this playlist makes the elapsed time blink as soon as the screen
            // binds.
            if (Audio455307.this.audioService != null && Audio455307.this.isPlayingThisPlaylist()
                    && Audio455307.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio455307.this.startBlink();
            }
            if (Audio455307.this.playlist != null && Audio455307.this.audioService != null) {
                Playlist servicePlaylist = Audio455307.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means index and state changes made by the
                    // service show up in this list without copying. The adapter is pointed at the
                    // same object.
                    if (Audio455307.this.playlist.sameAs(servicePlaylist)) {
                        Audio455307.this.playlist = servicePlaylist;
                        Audio455307.this.audioService.queueIndex = 0;
                        Audio455307.this.audioService.setPlayRequested(Audio455307.isCacheSyncEnabled());
                        Audio455307.isCacheSyncEnabled();
                        TrackListAdapter trackListAdapter = (TrackListAdapter) Audio455307.this.recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play yet, so it takes this playlist and its queue
                    // position restarts at 0.
                    Audio455307.this.audioService.setPlaylist(Audio455307.this.playlist);
                    Audio455307.this.audioService.queueIndex = 0;
                    Audio455307.this.audioService.setPlayRequested(Audio455307.isCacheSyncEnabled());
                }
                Audio455307.isCacheSyncEnabled();
                // An explicit index from the launching intent wins over the play-first-track flag.
                // Both are cleared afterwards so a later rebind does not start playback again.
                if (Audio455307.this.autoPlayTrackIndex >= 0) {
                    Audio455307.this.playTrackAt(Audio455307.this.autoPlayTrackIndex);
                    Audio455307.this.autoPlayTrackIndex = -1;
                    Audio455307.this.autoPlayPending = false;
                } else if (Audio455307.this.autoPlayPending) {
                    Audio455307.this.playTrackAt(0);
                    Audio455307.this.autoPlayPending = false;
                }
            }
            Audio455307.this.refreshModeIndicators();
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
        // null checks do not catch a lost connection.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio455307.this.serviceBound = false;
        }
    };
    /**
     * Connects to the cache service, points it at the shared cache file "audio_cache.dat" and
     * preloads this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio455307.this.cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            Audio455307.this.cacheBound = true;
            Audio455307.this.cacheService.setCurrent("audio_cache.dat");
            Audio455307.this.cacheService.preload("Audio455307_cache.dat");
            Audio455307.isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio455307.this.cacheBound = false;
            Audio455307.this.playlistSession = null;
            Audio455307.isCacheSyncEnabled();
        }
    };
    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio455307.this.currentTimeView != null) {
                int visibility;
                if (Audio455307.this.titleBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio455307.this.currentTimeView.setVisibility(visibility);
                Audio455307.this.titleBlinkVisible = !Audio455307.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Keeps the seek bar and elapsed time moving. Each run reads the service position and, while
     * the service is still playing, reposts itself 1000 ms later, so the loop ends by itself once
     * playback stops or pauses. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio455307.this.audioService != null) {
                if (Audio455307.this.seekBar != null) {
                    int position = Audio455307.this.audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00" rather than formatted.
                    if (position != -1) {
                        Audio455307.this.seekBar.setProgress(position);
                        Audio455307.this.setCurrentTimeText(Audio455307.formatTime(position));
                    } else {
                        Audio455307.this.seekBar.setProgress(position);
                        Audio455307.this.setCurrentTimeText("0:00");
                    }
                    if (Audio455307.this.audioService.isPlaying()) {
                        Audio455307.this.seekBar.postDelayed(Audio455307.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio455307.isDebugLogging();
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then any of album, artist and year that are
     * non-empty in parentheses separated by ", ", then the URL after a space when the item is
     * displayable. Without a title it falls back to the URL alone. For example title "Song", album
     * "LP", artist "Band" and no year gives "Song (LP, Band)". The result is always wrapped in the
     * listening_to string, even when the text is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist and year has
                // text. A bare title is left as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isDisplayable() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                // A track with no title is described by its URL. If that is empty too, the text
                // stays "".
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-as chain, needing storage write permission. The pending type and
     * index are recorded first so the permission callbacks can pick them up. Without the
     * permission it either explains why in a dialog or asks directly, and
     * onRequestPermissionsResult finishes the job. With the permission it starts the ringtone
     * service at once and clears the pending request.
     */
    private void setAsWithStoragePermission(int type, int trackIndex) {
        this.permissionType = type;
        this.permissionTrackIndex = trackIndex;
        // A result other than granted means storage permission is missing; the rationale dialog is
        // shown only when the platform says the user should see it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any answer other than the positive button forgets the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio455307.this.permissionType = -1;
                                Audio455307.this.permissionTrackIndex = -1;
                                return;
                            // The request code is the pending type, 1, 2 or 3, so
                            // onRequestPermissionsResult can tell which sound type to set.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio455307.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio455307.this.permissionType);
                                return;
                            default:
                                Audio455307.this.permissionType = -1;
                                Audio455307.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio455307.this.permissionType = -1;
                        Audio455307.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask straight away, again with the type as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu types 1, 2 and 3 map to the ringtone, notification and alarm types, the same
        // mapping used in onRequestPermissionsResult.
        switch (type) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been dispatched, so nothing stays pending.
        this.permissionType = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this activity's saved JSON playlist, passing
     * maxAge as the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.LOAD",
                null, this, Audio455307_PlaylistManager.class);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME",
                "Audio455307_playlist.json");
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Turns a track and the stream info fetched for it into the text fields the info dialog shows.
     * Artist, album and year are always emptied here, so onPrepareDialog hides those sections;
     * only the title, the stream section and the description can appear.
     */
    void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        // With real stream info, the stream name goes under the title after two line separators,
        // and the stream section lists online state, current and total listeners, peak, maximum
        // and bitrate, one per line.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getName().length() > 0
                    ? audioItem.title + separator + separator + streamInfo.getName() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.totalListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, streamInfo.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the fetch listeners when the info is ready. The pending task and item are cleared
     * first, so a later cancel of the progress dialog finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        // The work is posted so the dialog calls run on the handler's thread. Progress dialog 3 is
        // removed before info dialog 2 is shown, and the scroll position is reset to the top for
        // the new content.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio455307.this.removeDialog(3);
                    Audio455307.this.fillTrackInfo(audioItem, streamInfo);
                    Audio455307.this.trackInfoScrollY = 0;
                    Audio455307.this.showingTrackInfo = true;
                    Audio455307.this.showDialog(2);
                    Audio455307.this.isDifferentFromLastHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the shuffle button with the active color and SEQUENTIAL tints it with the
     * inactive color after resetting its icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turns shuffle on or off everywhere it matters. The mode is set on the local playlist, which
     * is shuffled when turning on, then on the service's playlist, then the indicator is redrawn
     * and the mode name is stored under "PLAYLIST_MODE". A non-empty message is shown as a toast,
     * and null or "" shows nothing.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when it does not match the local
            // one, or when there is no local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.matches(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode reads the new value right after this
        // call.
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode name under "REPEAT_MODE" and toasts a non-empty message. Either the service or the
     * playlist may be missing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which switches on the button value it receives.
     * Dismissing with back or a tap outside goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running and the service's playlist is this one,
     * so another screen's playback never shows as playing here. Exactly one of play and pause is
     * visible. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isPlaybackRefreshEnabled() {
        return true;
    }

    /**
     * True only when a cache service is bound, the path is non-empty and the file at that path
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml. A live track that fails this check skips
     * the network fetch in onPrepareDialog and gets empty stream info instead.
     */
    boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The input is in milliseconds, the unit getPosition and getDuration report.
     */
    private static String formatTime(int millis) {
        return TimeFormat.formatDuration(millis);
    }

    /**
     * First step of the set-as chain on systems that gate system settings writes. It records the
     * pending request and asks the user whether to continue. OK opens the system screen for this
     * package with request code 50, and onActivityResult continues from there. Any other answer,
     * or cancelling, clears the pending request.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        this.permissionType = type;
        this.permissionTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio455307.this.permissionType = -1;
                        Audio455307.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's own entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap"));
                        Audio455307.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio455307.this.permissionType = -1;
                        Audio455307.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio455307.this.permissionType = -1;
                Audio455307.this.permissionTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service already holds the activity's current playlist, no index
                // recovery is needed. Otherwise the new playlist is considered only if it is
                // sameAs the service's one; if not, the service is left untouched.
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item is still the one being played.
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // item and then by URL. For example, if the playing URL was at index 3 but
                    // appears at index 5 in the reloaded list, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the list rows show playing or paused for the
                // right track straight away.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service always ends up holding the new playlist when this branch is reached, and
            // its queue position restarts at 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.queueIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once, with blank text, and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isDebugLogging() {
        return false;
    }

    /**
     * A color of -1 means none was given, so the active color comes from the toolbar theme's
     * primary text color. If no toolbar theme resolves, the previous active color is kept. The
     * inactive color is the theme's secondary text color derived from the active one, or equals
     * the active color when there is no theme. Each control is then tinted: buttons, title and
     * times in the active color, the shuffle and repeat indicators in the inactive color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // Default first, so the inactive color is defined even when the theme lookup below finds
        // nothing.
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist exists, the index is valid, the item is not
     * live, and a ringtone needs telephony. Each failure ends with a long toast.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValid(trackIndex)) {
                    audioItem = this.playlist.get(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item itself, the playlist's folder so it can locate the
                    // file, and the sound type to set.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached. onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Starts playback of one track. The local current index moves first. Nothing is sent unless
     * the adapter has an item at that index and the service is bound. The whole playlist is handed
     * to the service, a play action carrying TRACK_INDEX is started, and then the UI refreshes
     * right away if bound, or after the bind connects if not.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((trackListAdapter != null ? trackListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.queueIndex = 0;
            this.audioService.setPlayRequested(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // take it fresh from the service.
            this.trackTitleView = null;
            // The same play intent is used for binding, and the connection callback refreshes the
            // UI once it arrives.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The label of an alarm, ringtone or notification type; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelResId = R.string.alarm_sound;
        }
        return getString(labelResId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state still carries
     * the latest title.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the JSON file. A fresh playlist with the stored shuffle and repeat modes and this
     * class's name as its id is placed in the manager's static slot first. The refresh progress
     * shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio455307_PlaylistManager.class);
        // This playlist is built without resource arrays; the manager fills in the tracks from the
        // array ids passed below.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio455307/playlist_882052_686881_455307";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio455307_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        // The four arrays are read in parallel by track: file, title, description and type.
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455307_track_files);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455307_track_titles);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455307_track_descriptions);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455307_track_types);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME",
                "Audio455307_playlist.json");
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use. The saved
     * "listIndex" position is restored and any pending autoplay is resolved. With no playlist or
     * no service yet, the pending autoplay is left for the service connection to handle.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio455307));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is preparing, or
                // when it is paused on a different playlist. When it is playing or paused on this
                // playlist, the request is dropped without effect.
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // With no explicit index, the first track plays only if autoPlayPending was set.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. The list position, by contrast,
     * goes to this activity's own getPreferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * through the playlist and the service is reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getAudioPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getDefaultRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL under the key
     * "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getDefaultShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex", along with the playlist's playback
     * state name and current index. It runs from onPause and before a manual refresh, and
     * refreshTrackList reads "listIndex" back. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // No row fully visible is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the service's playlist is sameAs this activity's. Most playback UI updates check
     * this, so music started from another playlist does not drive this control bar.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing telephony manager is treated as having telephony; only phone type none counts
        // as without.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * the request is remembered in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Puts the seek bar at 0 and the elapsed time at "0:00", finding the seek bar if it is not
     * cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the remembered request as well, so a menu created later does not show progress again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the whole control bar from the service. The seek bar is looked up again on each call
     * because onStop drops the cached one. When this playlist is in the service, the bar is
     * enabled and filled from it. Otherwise the bar is disabled and zeroed, the title shows "no
     * track", blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is taken only when no title view is cached or the
                    // current text is unset or "no track", so text pushed by
                    // NOW_PLAYING_TEXT_CHANGED is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.formatDuration(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.formatDuration(duration) : "0:00");
                    // This is what starts the progressUpdater loop, and only while the service is
                    // actually playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A drag seeks the service only while this playlist is the one playing, but the
                // elapsed text follows the thumb in either case. Programmatic progress changes are
                // ignored through fromUser.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio455307.this.audioService != null) {
                            if (Audio455307.this.isPlayingThisPlaylist()) {
                                Audio455307.this.audioService.seekTo(progress);
                            }
                            Audio455307.this.setCurrentTimeText(Audio455307.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // No service, or another playlist is playing: the bar shows an idle state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager through its static slot and asks it to
     * save to the JSON file, which it answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.SAVE",
                null, this, Audio455307_PlaylistManager.class);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME",
                "Audio455307_playlist.json");
        // The slot must be filled before the service starts, since the save request itself carries
        // only the file name.
        Audio455307_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stops blinking and leaves the elapsed time visible. Nothing happens before the elapsed time
     * view has been found.
     */
    private void resetTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist objects.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Adapter callback for a tapped row. Negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu. The group id encodes the action and the item id carries
     * the track index, and onContextItemSelected decodes both. Group 6 is track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound and 4 share. Invalid indices get an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValid(index)) {
            AudioItem audioItem = this.playlist.get(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // startSetRingtoneService.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parent checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsThenSet. If writing is now allowed, the pending request continues to the
     * storage permission step; otherwise it is dropped. For example, choosing an alarm sound for
     * track 4 records (3, 4), and on return setAsWithStoragePermission(3, 4) runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionType != -1 && this.permissionTrackIndex != -1) {
                    setAsWithStoragePermission(this.permissionType, this.permissionTrackIndex);
                }
            } else {
                this.permissionType = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play hands the playlist to the service and starts at the playlist's
     * current index. Pause and stop forward to the service. Previous and next go through the
     * service while this playlist is playing, and otherwise only move the local current index and
     * redraw the list. Shuffle toggles between sequential and shuffle. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always replaces the service's playlist with this one before starting,
                    // even when another playlist was playing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.queueIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service is on another playlist, previous and next only move the
                // highlighted track without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, so the toggle follows what was last
                // stored.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Each press advances one step and toasts the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes a long-press choice. The item id is the track index, and -1 goes straight to the
     * superclass. Group 6 opens the progress dialog that fetches track info. Groups 1 to 3 check
     * the settings and storage permissions before setting a sound. Group 4 shares. Groups 11 to 19
     * download, cancel, play, pause, stop, restart or delete the cache of a track. Most paths end
     * by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                // A labelled break from the inner switch jumps out of this outer switch to the
                // final return true, skipping the analytics calls that follow the inner switch.
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsWithStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsThenSet(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsWithStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsThenSet(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setAsWithStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsThenSet(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareMenuEnabled) {
                            if (this.playlist != null) {
                                // playlist.get is called here without an isValid check, unlike the
                                // context menu builder.
                                AudioItem audioItem = this.playlist.get(itemId);
                                if (audioItem != null) {
                                    String text = describeTrack(audioItem);
                                    // describeTrack wraps its text in listening_to, so the
                                    // empty-text fallback to the generic share title applies only
                                    // when that formatted result is empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ResourceHelper.getShareTitle(this, this.themeColor)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11: download a cacheable, non-live track and play it
                            // afterwards. Live or non-cacheable tracks fall out through the
                            // labelled break.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.get(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        // A fresh request code per pending intent keeps it from
                                        // matching an earlier pending intent for the same service,
                                        // which would otherwise be reused.
                                        int requestCode = IdGenerator.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TRACK_INDEX",
                                                itemId);
                                        playIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PLAYER_TYPE",
                                                0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PLAYLIST_ID",
                                                    currentPlaylist.playlistId);
                                        }
                                        playIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio455307_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TITLE",
                                                    title);
                                        }
                                        // The play intent also carries a pending intent that
                                        // reloads this activity's JSON playlist, built with its
                                        // own fresh request code.
                                        Intent loadIntent = Audio455307_PlaylistManager.createLoadIntent(this, "Audio455307_playlist.json");
                                        playIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        // The pending play intent travels with the download
                                        // request, directly to a bound cache service, or otherwise
                                        // as AUTOPLAY_INTENT with AUTOPLAY set to true.
                                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlay != null) {
                                            // When the cache service is bound it is called
                                            // directly; otherwise the same request goes out as a
                                            // DOWNLOAD intent to the cache service.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.url, false, true, pendingPlay);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                                                    audioItem.url);
                                            downloadIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY_INTENT",
                                                    pendingPlay);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 12: the same download without playback afterwards, so AUTOPLAY
                            // is false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.get(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 13: cancelling needs a bound cache service, and there is no
                            // intent fallback.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.get(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.url);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both simply play the track at that index.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Pause applies only when the chosen track is the current one in this
                            // playlist and the service holds this playlist.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(itemId)) {
                                    this.audioService.queueIndex = 0;
                                    this.audioService.setPlayRequested(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(itemId)) {
                                    this.audioService.queueIndex = 0;
                                    this.audioService.setPlayRequested(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 restarts a track. For the current track of this playlist,
                            // the service seeks to 0 and its cache progress is reset. For any
                            // other track, only the cache progress is reset, and only if the cache
                            // service is bound. The list is redrawn when anything changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentItem(itemId)) {
                                        this.audioService.queueIndex = 0;
                                        this.audioService.setPlayRequested(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            // The item's cache progress restarts from offset 0.
                                            this.cacheService.setProgress(this.playlist.get(itemId).url, 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.get(itemId).url, 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.get(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCache(audioItem.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                                                audioItem.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        // Reached by the plain breaks of groups 11, 14 and 15, which then report
                        // the choice as handled.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Group 6: remember the track and show progress dialog 3. onPrepareDialog starts
                // the fetch for it.
                AudioItem audioItem = this.playlist.get(itemId);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen and starts getting the playlist. The control bar comes from a view stub,
     * the buttons are wired to onClick and the list gets a linear layout. Saved dialog and refresh
     * state are restored, and the autoplay index is read from the intent. If the playlist manager
     * is not already busy, an expandable playlist is loaded through it; otherwise the playlist is
     * built straight from the resource arrays and shown at once. While the manager is busy, only
     * its flags and any refresh progress are restored.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455307_activity_title);
        // The stub must be inflated before any control lookups, because the buttons below live in
        // the inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so the controls are found by their ids
            // below.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once. A value already set is kept.
        if (this.themeColor == -1) {
            this.themeColor = ResourceHelper.resolveThemeColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo starts as the saved dialog flag and becomes true when a fetch was
            // in progress. It decides the age limit used when reloading.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing means no autoplay.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading, its broadcast will deliver the playlist, so no second
        // request is sent.
        if (!Audio455307_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio455307_track_types, R.array.Audio455307_track_files);
            // Expandable playlists get the refresh action and a load of the saved JSON file.
            // PLAYLIST_NOT_LOADED then falls back to expanding the resources.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // When restoring the info dialog the age limit is 0.
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built in place from the four resource arrays with the stored
                // modes. There is no service round trip, so the list appears at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio455307/playlist_882052_686881_455307";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio455307_track_files,
                        R.array.Audio455307_track_titles, R.array.Audio455307_track_descriptions, R.array.Audio455307_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start, both flags take the resource check; after recreation, the restored
            // values are kept.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio455307_track_types, R.array.Audio455307_track_files);
            }
            if (Audio455307_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks for the colors to be taken from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info dialog, whose inflated view is kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. Id 3 is an
     * indeterminate progress dialog shown while details are fetched. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated with no parent, because the alert dialog owns the view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio455307.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio455307.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one. Nothing happens when no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio455307.this.pendingTask != null) {
                            Audio455307.this.pendingTask.cancel(true);
                            Audio455307.this.pendingTask = null;
                            Audio455307.this.pendingTrackItem = null;
                            Audio455307.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. When share is visible it is pinned to the action bar with its
     * icon; otherwise it is removed. Refresh stays only for expandable playlists, and a remembered
     * progress request is replayed now that the item exists. The menu is then passed to a
     * three-argument superclass variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Any fetch in progress is cancelled so its listener does not show a dialog on a destroyed
     * activity. Dropping the service reference makes later null checks fail fast.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the list state and re-expands the playlist. The repeat
     * items need a playlist and otherwise count as unhandled. Share builds text from the service's
     * current track, or from the local current track when nothing is loaded in the service. Stop
     * forwards to the service. The shuffle items apply their mode but still report unhandled, so
     * the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track in the service, the text is its title in listening_to plus the item
                // URL when displayable. A title equal to "no track" is left out.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDisplayable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrent());
                }
                // Nothing to describe falls back to the generic share title for the theme color.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getShareTitle(this, this.themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The list position and playback state are stored every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the title, using a
     * fallback when the title is empty, and shows each of the artist, album, year, stream and
     * description sections only when its text is non-empty. For dialog 3 it starts the fetch that
     * matches the pending track's kind, and each fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The sections are filled only while the info dialog is meant to be up and its view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, and all three are
                // shown or hidden together.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied in a posted runnable so it runs
                        // after the new text has been laid out; scrolling before layout would have
                        // no height to scroll into.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio455307.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 needs a pending track; a restored progress dialog without one is removed
            // below.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams are queried over the network unless their URL equals lastBadHtml,
                // in which case the dialog goes straight to empty stream info.
                if (audioItem.source.isLive()) {
                    if (isDifferentFromLastHtml(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        MetadataTask.OnMetadataTaskListener streamListener = new MetadataTask.OnMetadataTaskListener() {
                            @Override
                            public void onDone(StreamInfo streamInfo) {
                                Audio455307.this.showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        // The task is kept in pendingTask so cancelling the dialog or destroying
                        // the activity can stop it.
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(streamListener);
                        this.pendingTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                MetadataTask.OnMetadataTaskListener fileListener = new MetadataTask.OnMetadataTaskListener() {
                    @Override
                    public void onDone(StreamInfo streamInfo) {
                        Audio455307.this.showTrackInfo(audioItem, streamInfo);
                    }
                };
                // Local files are read from the app's assets through a file descriptor. Anything
                // else is handed to the cache fetch task by URL.
                if (audioItem.isLocalFile()) {
                    AssetFetchTask assetFetchTask = new AssetFetchTask(fileListener);
                    this.pendingTask = assetFetchTask;
                    try {
                        String fileName = audioItem.url;
                        // A restored dialog can prepare before the playlist (and with it the asset
                        // folder) has arrived; the file then counts as one that cannot be opened.
                        if (this.playlist == null) {
                            // This exception takes the same fallback path as a failed asset open
                            // below.
                            throw new IOException("No playlist yet for " + fileName);
                        }
                        String folder = this.playlist.folder;
                        // The playlist folder, when non-empty, prefixes the asset path: folder
                        // "music" and file "a.mp3" give "music/a.mp3", while a null or empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd can throw IOException, for example for a missing asset.
                        assetFetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog still opens, showing only the track's own fields
                        // with empty stream info.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio455307.this.showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                CacheFetchTask cacheFetchTask = new CacheFetchTask(fileListener);
                this.pendingTask = cacheFetchTask;
                cacheFetchTask.execute(new String[]{audioItem.url});
                return;
            }
            // Removing the dialog through the handler defers it until after this preparation call
            // returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio455307.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is about to show. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request sent by setAsWithStoragePermission. The track index
     * comes from the pending fields, since the request code carries only the type. A denial or
     * empty result does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2, 3 map to the ringtone, notification and alarm types as in
                // setAsWithStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and for any request
        // code.
        this.permissionType = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state re-syncs an expandable playlist with the playlist
     * manager. An EXPANDED status expands again, and a SAVED status reloads the saved file with a
     * one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio455307_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and refresh state that onCreate reads back. The pending track is stored
     * only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live scroll view, because trackInfoScrollY is updated
        // only here and on restore.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service and registers the three local receivers each time the activity
     * becomes visible, then redraws the bar. The bar is redrawn again when the bind completes in
     * playbackConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // A START action with player type 0. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PLAYER_TYPE",
                    0);
            bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only once, because onStop nulls it after unregistering.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Until the service connects, this shows the idle state.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless a save is already running. The cache
     * task is cancelled, the service is unbound, and all three receivers are unregistered. The
     * cached title view and seek bar are dropped so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping while the manager is saving avoids starting a second save request.
        if (this.playlistExpandable && !Audio455307_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding is done only when bound, because unbindService throws for a connection that is
        // not bound.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
        // Blinking starts again once the service is bound on the next start.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Swatch colors from the toolbar. A background of -1 leaves the control bar background as it
     * is. The text color is passed on, and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's one, apply the stored modes, sync the service and redraw the list and
     * indicators. LOADED also saves the result back and refreshes the control bar. NOT_LOADED
     * falls back to expanding the resources. An ERROR with status ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean reassignToService = true;
            if (loaded) {
                // This check runs against the old playlist, before it is replaced. The service
                // takes the new playlist only if it is bound and holds no playlist or one sameAs
                // the old local one, so another screen's playback is not disturbed.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    reassignToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static slot, and a null there leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio455307_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the playlist to the service. The
                    // reassignment below covers the case where it returned early.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    refreshModeIndicators();
                    savePlaylistToService();
                    // reassignToService is true only when audioService was non-null at the check
                    // above.
                    if (reassignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    isPlaybackRefreshEnabled();
                    refreshPlaybackUi();
                    isDebugLogging();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheSyncEnabled();
                }
                return;
            }
            // No saved file could be loaded, so the playlist is rebuilt from the resource arrays.
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as LOADED but without saving back or refreshing the control bar, and
            // the refresh progress stops afterwards.
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    reassignToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio455307_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    refreshModeIndicators();
                    if (reassignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    isCacheSyncEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // The condition holds only for the ERROR action. The STATUS extra must be a
            // PlaylistStatus name, because valueOf throws for any other name.
            if (!"com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Receives playback broadcasts from the service. All of them are ignored unless the service's
     * playlist is this one. STATE_CHANGED updates the buttons, title, seek bar and blink for the
     * new state and redraws the list. POSITION_CHANGED moves the seek bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.STATE");
                intent.getIntExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on a null or
                // unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // When stopped, the title is blanked unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        isPlaybackRefreshEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // SEEK_POSITION defaults to 0 when missing, and the elapsed text is formatted from the
            // same value.
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isDebugLogging();
                return;
            }
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows "no track". Non-empty text becomes "" while the
                // service is stopped and the title is not already "no track", so a stopped player
                // does not show stale now-playing text.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
                return;
            }
            // The condition holds only for ERROR. TRACK_CHANGED leads to no action here.
            if (!"com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it at once. Its fields are
         * read from the background thread.
         */
        Audio455307 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is done and false is returned without a playlist or a cache service.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a service, each track's cache entry is checked against the disk, queued
                // downloads may start, and stale playing entries are demoted. The current track's
                // state is then set from the player.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // For another playlist an empty item stands in, so no track here counts as the
                    // one playing.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto download is on
                                // and the track is cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    // An entry still marked playing or streaming that is not the
                                    // current track of this playlist is marked STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, depending on whether the service streams, and PAUSED
                            // while paused.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // entry state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk check runs; no download is queued and no
                    // state is demoted.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry with its file present is unchanged; any other
                                // pinned entry is unpinned.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(url, false);
                                } else {
                                    // Only downloaded entries are rechecked here. Every other
                                    // state is left as it is.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is autoboxed to the Boolean that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
