package id.pritafen.laguindiaoffline;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view, the toolbar as the action bar and the Up
 * button, and tells the subclass the toolbar colours once its own onCreate has run.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Decides whether one of the screen's parent activities exists in this app.
     */
    static class ParentHelper {
        /**
         * True as soon as one of the activity's parent class names loads. False for any other
         * Activity or for an empty list. navigationStyle is not read.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app; try the next one
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    /**
     * Off by default. A subclass that turns it on needs a view with id toolbar, or the window
     * keeps its own action bar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up shows only when this returns true and an action bar exists.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty by default, so the base activity never counts a parent as reachable.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    // Analytics is not part of this app; subclasses still name their screen here.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass looks its views up right after this returns
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setActionBar(toolbar);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called only now: the subclass inflates the views it colours in its own onCreate
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * The base does nothing here. It is called once per creation, after the subclass's onCreate
     * has run.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The base adds no menu items of its own; the flag would ask for them. Returns whether the
     * menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // addOwnItems is not read. The result only reflects items the caller already put in the
        // menu.
        return menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes this screen and does not start the parent, so the back stack decides
        // where it lands.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Late-load callback of the ad library; no ads are shown in this app
    public void onDelayedAdLoad() {
    }

    /**
     * Subclasses override this to keep an object across a configuration change. The default keeps
     * nothing.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
