/*
 * Gives the app's screens one onCreate order: the subclass's content goes in first, then the
 * layout's toolbar, if enabled, becomes the action bar, and only after that is Up shown.
 * Subclasses override the boolean hooks to turn on the toolbar and Up. The other hooks return
 * neutral defaults: no parents, an empty analytics type and the current title.
 */
package turtle.emo.onlinemusic.in;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate sets the content through setContentView(), sets up the
 * layout's toolbar when isToolbarEnabled() and shows Up when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to: one that was started from another screen
     * of the app, rather than as the task's root.
     */
    public static class Reachability {
        /**
         * True for any activity that isn't the root of its task; the style argument doesn't change
         * the answer.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before findViewById, or the toolbar lookup below finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a view with id toolbar keeps the window's own action bar, if it has
            // one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Runs after the toolbar is installed, so getSupportActionBar returns the toolbar's bar;
        // with no action bar at all, Up is skipped.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The inflater and hasOwnItems aren't used here; the result is the platform's default for the
     * menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // Reads the title at call time, so a title set by setToolbarTitle is the one reported.
        return String.valueOf(getTitle());
    }

    /**
     * Called once the ads may load, after the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the screen colour and the toolbar's text colour once they are known; -1 when
     * unknown.
     */
    protected void onToolbarSwatchReady(int screenColor, int toolbarTextColor) {
    }
}
