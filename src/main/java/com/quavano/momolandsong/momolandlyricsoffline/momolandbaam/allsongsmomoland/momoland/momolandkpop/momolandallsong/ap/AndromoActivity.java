package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * The screen frame: the subclass sets its content through {@link #setContentView()}, the frame
 * sets up the layout's toolbar as the action bar and reports the toolbar's colours once the
 * subclass has created its views.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the layout of the screen. */
    protected abstract void setContentView();

    /** Called with the toolbar's background colour (-1 if it has none) and its text colour. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Called when a deferred ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the toolbar is looked up. Otherwise findViewById finds
        // nothing and no action bar is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // The up arrow is shown only when a parent screen is reachable, so it never leads
                // to a screen that is not declared.
                if (getActionBar() != null && isParentReachable()) {
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // onPostCreate runs after the subclass's onCreate, so the subclass's views exist when the
        // swatch is reported.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A background that is not a plain colour, or no background at all, is reported as -1.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ThemeUtils.getPrimaryTextColor(toolbar.getContext()));
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The subclass has inflated its menu; showTitles is unused by the platform action bar. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showTitles) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Returns what the subclass wants kept across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform's retain call is routed to the subclass hook. With the default null,
        // nothing is kept.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Finds whether one of the activity's parent screens is declared in the manifest. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // Only an AndromoActivity has a list of parent class names, so any other activity has
            // no reachable parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Returns true at the first parent the package manager knows. An empty array gives
            // false.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next one
                }
            }
            return false;
        }
    }
}
