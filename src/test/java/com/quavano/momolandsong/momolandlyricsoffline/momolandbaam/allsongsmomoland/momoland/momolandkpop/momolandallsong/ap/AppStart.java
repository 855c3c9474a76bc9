/*
 * Boots the app under Robolectric the way a launcher would, after setting up what a device would
 * normally provide: media info for the bundled tracks and a bound AudioService. start asks the
 * package manager for this package's launcher activities and picks one by the screen name. It then
 * creates that activity with an explicit intent and drains the main looper. The test reads the
 * settled screen's views and renders the whole window.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in its host, Robolectric, as Android starts it: the launcher activity from the
 * manifest (or -Dscreen=Audio455314 / Audio455319), then prints the toolbar title and the rows
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The host's part: the bundled tracks play for 3 s each in Robolectric's MediaPlayer. */
    static void registerBundledTracks(Context context) throws IOException {
        // Keys each file descriptor by its start offset alone, so each asset gets its own key, and
        // the same asset opened again later by the app maps to the same DataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the Audio455307 asset folder is registered; tracks in other folders get no media
        // info.
        for (String folder : new String[]{"Audio455307"}) {
            for (String name : context.getAssets().list(folder)) {
                try (AssetFileDescriptor afd = context.getAssets().openFd(folder + "/" + name)) {
                    // MediaInfo(3000, 0) gives every asset a 3000 ms duration and no preparation
                    // delay, whatever the file holds; this is where the 3 s length comes from.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
                }
            }
        }
    }

    /** The host's part: binding to AudioService hands the screen the running service. */
    static AudioService bindAudioService(Context context) {
        // create() runs only onCreate; the service is never started with an intent.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Any later bindService to this component connects to the binder taken from this
        // instance's onBind, so the activity and the caller share one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), service.onBind(null));
        return service;
    }

    /** Creates the screen the launcher intent (or the screen property) names and lets it settle. */
    static Activity start(String screen) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        registerBundledTracks(context);
        bindAudioService(context);
        // setPackage limits the query to this app's own launcher activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
        // The first launcher activity is the default. The loop overrides it only when a screen
        // name is given and a class name ends with "." plus that name, so "Audio455319" matches
        // "….ap.Audio455319". If several match, the last one wins.
        String name = launchers.get(0).activityInfo.name;
        for (ResolveInfo info : launchers) {
            if (screen != null && info.activityInfo.name.endsWith("." + screen)) {
                name = info.activityInfo.name;
            }
        }
        // An explicit class name makes the intent the activity receives look like the one a
        // launcher sends.
        intent.setClassName(context, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs everything posted to the main looper during startup, so the views read next show a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads only the children RecyclerView has laid out, not the whole list; each child must
     * contain a row_title view.
     */
    static List<String> visibleRows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.row_title);
            rows.add(title.getText().toString());
        }
        return rows;
    }

    @Test
    public void start() throws Exception {
        // Without the screen property the name is null, and the first launcher activity is used.
        Activity activity = start(System.getProperty("screen"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + toolbar.getTitle());
        for (String row : visibleRows(activity)) {
            System.out.println("Row: " + row);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap uses the decor view's laid-out size; the class-level NATIVE graphics mode is
        // what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        // The parent directory is created first so the write works in a fresh checkout; the path
        // is relative to the working directory.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }
}
