/*
 * Checks the Audio455307 screen. Starting with a null argument opens it with the toolbar title
 * "Audio", the three bundled rows and the shuffle, repeat and share menu items. Clicking the
 * shuffle and repeat indicators shows toasts and changes the repeat icon, and both modes are still
 * in effect on a screen rebuilt after the first is destroyed, read from shared preferences.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.Toolbar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void launcherScreenShowsTitleAndBundledTracks() throws Exception {
        Activity activity = AppStart.start(null);
        assertEquals(Audio455307.class, activity.getClass());
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone"), AppStart.visibleRows(activity));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.shuffle_mode));
        assertNotNull(menu.findItem(R.id.repeat_mode));
        assertNotNull(menu.findItem(R.id.share));
    }

    @Test
    public void shuffleAndRepeatTogglesAreShownAndRemembered() {
        AppStart.bindAudioService(RuntimeEnvironment.getApplication());
        ActivityController<Audio455307> controller = Robolectric.buildActivity(Audio455307.class).setup();
        Activity activity = controller.get();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The original drawable is kept so the click can be shown to swap in a different drawable
        // object.
        Drawable repeatOff = repeat.getDrawable();

        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertFalse(repeatOff == repeat.getDrawable());

        // The first screen is fully torn down before a new one is built, so the state that follows
        // can only come from storage.
        controller.pause().stop().destroy();
        Activity again = Robolectric.buildActivity(Audio455307.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ImageButton) again.findViewById(R.id.indicator_repeat)).performClick();
        // Repeat was left at current song, so one click here moves to all songs; shuffle was left
        // on, so its click turns it off.
        assertEquals(again.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        ((ImageButton) again.findViewById(R.id.indicator_shuffle)).performClick();
        assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // The modes are stored in the preferences file named after the package plus
        // ".AudioActivity".
        assertTrue(again.getSharedPreferences(again.getPackageName() + ".AudioActivity", 0).contains("REPEAT_MODE"));
    }
}
