/*
 * Tests setting a track as a ringtone, notification or alarm from a row's context menu on the
 * Audio455307 screen. Menu groups 1, 2 and 3 pick those three kinds and group 4 shares, with the
 * item id as the track index. The screen starts SetRingtoneService, which the test runs by hand
 * before checking the RINGTONE_SET or ERROR broadcasts and the MediaStore row of the new default.
 * setUp mounts storage, grants the storage permission, binds the audio service, builds the screen,
 * registers the receiver and clears started services. Other tests cover the write-settings and
 * storage prompts and the toasts for unusable tracks.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix for the service's broadcast actions and its extras.
     */
    private static final String P = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names in arrival order for the whole test; never cleared, so later asserts list the
     * full history.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio455307 activity;

    @Before
    public void setUp() {
        // Storage starts mounted and granted; tests that need a refusal undo this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(this.app).grantPermissions(STORAGE);
        AppStart.bindAudioService(this.app);
        this.activity = Robolectric.buildActivity(Audio455307.class).setup().get();
        // Lets the screen's posted work finish before the receiver is registered and started
        // services are cleared.
        idle();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SetRingtoneTest.this.broadcasts.add(intent.getAction());
            }
        }, filter);
        // Drops services started during setup, so runSetRingtoneService sees only the ones a
        // selection starts.
        shadowOf(this.app).clearStartedServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The context menu of a row, built as a long press builds it. */
    private ContextMenuBuilder rowMenu(int row) {
        // The row is a RecyclerView child index, so only laid-out rows can be used.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group, or null when the menu has none; the null is used to
     * show a kind that is not offered.
     */
    private static MenuItem itemOfGroup(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Bypasses the menu: the item id is the track index and the group is the kind, so any track
     * can be picked.
     */
    private boolean select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return this.activity.onContextItemSelected(item);
    }

    /**
     * Titles serve as both titles and descriptions and hold two entries, and each caller passes at
     * most two urls.
     */
    private void setPlaylist(String[] urls, String[] types) {
        String[] titles = {"Remote Tone", "Radio"};
        this.activity.playlist = new Playlist.PlaylistBuilder("Audio455307/test", "test").addTracks(urls, titles, titles, types).build();
    }

    private void setCanWriteSettings(boolean allowed) {
        // Allowed maps to MODE_ALLOWED and refused to MODE_ERRORED for this app's uid.
        shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the set request the screen started, as the system runs an IntentService; null if none. */
    private Intent runSetRingtoneService() {
        // Consumes the next started service; the assert below requires it to target
        // SetRingtoneService.
        Intent intent = shadowOf(this.app).getNextStartedService();
        if (intent != null) {
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            // onHandleIntent runs synchronously on the test thread; idling then delivers its
            // broadcasts.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            idle();
        }
        return intent;
    }

    /** The MediaStore row the default sound of this type points at, moved to its first row. */
    private Cursor defaultRow(int type) {
        // Queries the current default URI for the type; moveToFirst must succeed, so a default
        // must have been set.
        Cursor row = this.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(this.app, type), null, null, null, null);
        assertTrue(row.moveToFirst());
        return row;
    }

    private static String column(Cursor row, String name) {
        return row.getString(row.getColumnIndexOrThrow(name));
    }

    @Test
    public void eachKindCopiesTheTrackToItsFolderAndBecomesTheDefault() throws Exception {
        // The arrays are parallel: index i gives a kind, its Environment folder and its IS_ flag
        // column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] files = this.activity.getResources().getStringArray(R.array.Audio455307_track_files);
        String[] titles = this.activity.getResources().getStringArray(R.array.Audio455307_track_titles);
        for (int i = 0; i < 3; i++) {
            // Row i in group i + 1, so row 0 becomes the ringtone, row 1 the notification and row
            // 2 the alarm.
            assertTrue(this.activity.onContextItemSelected(itemOfGroup(rowMenu(i), i + 1)));
            runSetRingtoneService();
            // Broadcasts accumulate, so the i-th set produces the i-th entry.
            assertEquals(P + "RINGTONE_SET", this.broadcasts.get(i));
            try (Cursor row = defaultRow(types[i]); InputStream asset = this.app.getAssets().open("Audio455307/" + files[i])) {
                File file = new File(column(row, MediaStore.MediaColumns.DATA));
                // The copy sits in its kind's folder and has the same byte length as the bundled
                // asset.
                assertEquals(dirs[i], file.getParentFile().getName());
                assertEquals(asset.readAllBytes().length, file.length());
                assertEquals(files[i], column(row, MediaStore.MediaColumns.DISPLAY_NAME));
                assertEquals(titles[i], column(row, MediaStore.MediaColumns.TITLE));
                for (int j = 0; j < 3; j++) {
                    // Only the flag of this kind is "1"; the flag name is the assert message.
                    assertEquals(flags[j], i == j ? "1" : "0", column(row, flags[j]));
                }
            }
        }
    }

    @Test
    public void remoteTrackIsDownloadedAndAFailedDownloadEndsInError() throws Exception {
        // A 20000-byte body, compared below with the length of the copied file.
        byte[] audio = new byte[20000];
        audio[19999] = 7;
        try (TestHttp http = new TestHttp()) {
            setPlaylist(new String[]{http.serve("/a/remote.mp3", 200, "audio/mpeg", audio)}, new String[]{"url"});
            // Group 3 with track 0 sets the remote track as the alarm.
            select(3, 0);
            runSetRingtoneService();
            // Kept to show that the failed download later leaves this default unchanged.
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_ALARM);
            try (Cursor row = defaultRow(RingtoneManager.TYPE_ALARM)) {
                assertEquals("Remote Tone", column(row, MediaStore.MediaColumns.TITLE));
                assertEquals(audio.length, new File(column(row, MediaStore.MediaColumns.DATA)).length());
            }

            // A URL the server does not serve makes the download fail, which adds an ERROR after
            // the earlier RINGTONE_SET.
            setPlaylist(new String[]{http.url("/missing.mp3")}, new String[]{"url"});
            select(3, 0);
            runSetRingtoneService();
            assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_ALARM));
            assertEquals(List.of(P + "RINGTONE_SET", P + "ERROR"), this.broadcasts);
        }
    }

    /** Answers the system's write-settings screen (request 50) after setting the access. */
    private void answerWriteSettings(boolean allowed) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button starts the system write-settings screen for this package
        // with request code 50.
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + this.app.getPackageName()), settings.intent.getData());
        assertEquals(50, settings.requestCode);
        // The result code is RESULT_CANCELED whether access is allowed or refused, so only the
        // access set here tells the two apart.
        setCanWriteSettings(allowed);
        shadowOf(this.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    /** Answers the system's storage permission prompt, which must have been asked with this code. */
    private void answerStorage(int requestCode, boolean granted) {
        ShadowActivity.IntentForResult prompt = shadowOf(this.activity).getNextStartedActivityForResult();
        // The storage prompt's request code equals the group of the selection that asked, for
        // example 2 for select(2, 1).
        assertEquals(requestCode, prompt.requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(this.activity).getLastRequestedPermission().requestedPermissions);
        if (granted) {
            shadowOf(this.app).grantPermissions(STORAGE);
        }
        shadowOf(this.activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1}));
    }

    @Test
    public void writeSettingsThenStoragePermissionAreAskedAndARefusalForgetsTheRequest() {
        shadowOf(this.app).denyPermissions(STORAGE);
        setCanWriteSettings(false);
        // Write settings refused: nothing more is asked, even when a later result finds it allowed.
        select(3, 0);
        answerWriteSettings(false);
        setCanWriteSettings(true);
        // Replaying result 50 after a refusal, even with access now allowed, asks for nothing
        // more.
        this.activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(this.activity).getLastRequestedPermission());

        // Storage refused: no service, and a later result does not revive the request.
        select(2, 1);
        answerStorage(2, false);
        shadowOf(this.app).grantPermissions(STORAGE);
        // After a storage refusal, neither a later grant nor a replayed result 50 starts the
        // service.
        this.activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(this.app).getNextStartedService());

        // Both granted in turn: the request goes on to the service as an alarm.
        shadowOf(this.app).denyPermissions(STORAGE);
        setCanWriteSettings(false);
        // Track 2 in group 3 passes both prompts, so the service gets TYPE_ALARM and the item
        // "Night Tone".
        select(3, 2);
        answerWriteSettings(true);
        answerStorage(3, true);
        Intent started = runSetRingtoneService();
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(P + "RINGTONE_TYPE", 0));
        assertEquals("Night Tone", started.<AudioItem>getParcelableExtra(P + "AUDIO_ITEM").title);
        // This test's only successful set, so exactly one broadcast.
        assertEquals(List.of(P + "RINGTONE_SET"), this.broadcasts);
    }

    @Test
    public void liveStreamNoTelephonyAndNoStorageEachStopWithoutSetting() {
        // With no phone type, the ringtone group 1 is left out of the menu, while group 2 is
        // present with item id 0, the row index.
        shadowOf((TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = rowMenu(0);
        assertNull(itemOfGroup(menu, 1));
        assertEquals(0, itemOfGroup(menu, 2).getItemId());

        // Unmounted storage refuses a notification with a toast naming the kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertEquals(this.activity.getString(R.string.unable_to_set_no_external_storage,
                this.activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setPlaylist(new String[]{"http://tracks.test/a.mp3", "http://tracks.test/live"}, new String[]{"url", "stream"});
        // A "stream" track is refused as a live stream for the alarm, and neither refusal starts
        // the service.
        select(3, 1);
        assertEquals(this.activity.getString(R.string.unable_to_set_live_stream, this.activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void shareSendsListeningToWithTitleAndTheUrlOfARemoteTrack() {
        // Group 4 shares row 1 as a plain-text ACTION_SEND.
        assertTrue(this.activity.onContextItemSelected(itemOfGroup(rowMenu(1), 4)));
        Intent sent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // A bundled file track is shared as "Listening to" followed by its title only.
        assertEquals("Listening to Evening Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        setPlaylist(new String[]{"http://tracks.test/a.mp3", "http://tracks.test/live"}, new String[]{"url", "stream"});
        select(4, 0);
        // A "url" track also gets its URL appended after a space.
        assertEquals("Listening to Remote Tone http://tracks.test/a.mp3",
                shadowOf(this.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Each share starts exactly one activity, so the queue is now empty.
        assertNull(shadowOf(this.activity).getNextStartedActivity());
    }
}
