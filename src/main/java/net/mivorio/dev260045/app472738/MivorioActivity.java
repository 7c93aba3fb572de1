package net.mivorio.dev260045.app472738;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate sets the screen's layout through the setContentView()
 * hook, so a subclass finds its views right after super.onCreate. The Up button leads to the
 * first class of getParentClassNamesArray() that the app holds, and shows when
 * isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity's Up button leads somewhere. The key names a design variant and
     * changes nothing.
     */
    static class ParentChecker
    {
        /** True when the app holds one of the activity's parent classes. */
        boolean isReachable(Activity activity, String key)
        {
            return findParent(activity) != null;
        }
    }

    /** Sets the screen's layout; called inside onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the screen is a detail screen that closes when the window is resized. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Whether the Up button leads somewhere; it is shown only then. */
    protected abstract boolean isParentReachable();

    /** The activity classes the Up button may lead to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /** Called by a subclass after it has filled the menu; the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused)
    {
        return true;
    }

    /** Called when the screen's colours come from an image: -1 for a colour means none. Not called here. */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    /** Called when ads may be loaded again; ads are a stand-in here, so not called. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Intent parent = findParent(this);
            if (parent != null)
            {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** An Intent for the first parent class of the activity that the app holds, or null. */
    private static Intent findParent(Activity activity)
    {
        if (activity instanceof MivorioActivity)
        {
            for (String className : ((MivorioActivity)activity).getParentClassNamesArray())
            {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null)
                {
                    return intent;
                }
            }
        }
        return null;
    }
}
