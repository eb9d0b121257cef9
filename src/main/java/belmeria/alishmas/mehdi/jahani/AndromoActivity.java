/*
 * The base for the app's screens. It sets the content first, then sets up the action bar from
 * abstract hooks that each screen answers: whether the toolbar shows and whether the up arrow
 * appears. After creation it resolves the theme colours, tints the status bar when asked, and
 * passes the colours to onToolbarSwatchReady. Each resume logs a screen-view line built from the
 * analytics hooks. The up item closes the screen with finish, while NavigationHelper decides from
 * getParentClassNamesArray whether a parent can be reached.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: content view, action bar, title, up navigation and toolbar
 * colours, each shaped by the hooks that a screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen can be reached from it.
     */
    public static class NavigationHelper {

        /**
         * With "material" navigation the up arrow reaches a parent: any of the screen's parent
         * classes other than the screen itself.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Any other style, null included, never reaches a parent.
            if (!"material".equals(navigationStyle)) {
                return false;
            }
            // Parent entries are bare class names, so each one gets the package name as a prefix
            // before it is compared with the screen's full name. Example: a screen pkg.Detail with
            // parents {"Detail", "Main"} is reachable because "pkg.Main" differs; with {"Detail"}
            // alone, or an empty array, the result is false.
            String ownName = activity.getClass().getName();
            for (String parent : activity.getParentClassNamesArray()) {
                if (!ownName.equals(activity.getPackageName() + "." + parent)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's background and text colours are known; -1 is no colour.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set first, so an action bar that the screen's content sets up is the one
        // looked up and configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                // Hiding keeps the action bar object, so setToolbarTitle still sets its title
                // rather than the window's title.
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * The screen's own views exist from here on, so the toolbar's colours are handed over now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // When the theme has no toolbar_theme attribute the id is 0 and the text colour stays -1.
        int textColor = themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getTextAppearance(this, themeId)) : -1;
        // Window.setStatusBarColor exists only from Lollipop on, so earlier versions keep the
        // theme's status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, textColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("AndromoActivity", "screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Finishes the menu that the screen inflated; the base adds no items of its own unless
     * addBaseItems asks, and it has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate. It closes this screen and returns to
        // whatever screen lies below it in the task, not to a resolved parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
