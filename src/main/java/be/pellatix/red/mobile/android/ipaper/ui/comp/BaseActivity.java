/*
 * Base for app activities that share lifecycle hooks, a progress overlay, an options menu and a
 * custom Resources object. Each lifecycle callback forwards to ActivityUtil: after the framework
 * call on the start paths, and before it on the stop and destroy paths. Each show call replaces
 * the progressbar field, and hide, isUiEnabled, back-press handling and dialog creation read it,
 * so they act on the latest instance. Menu creation and item clicks go to the injected
 * OptionsMenuHandler, and getResources hands out a single DmzResources built on first use.
 */
package be.pellatix.red.mobile.android.ipaper.ui.comp;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.ProgressBarStyle;
import be.pellatix.red.mobile.android.ipaper.ui.views.Progressbar;
import be.pellatix.red.mobile.android.ipaper.util.ActivityUtil;

/**
 * Base activity class.
 * <p/>
 * {@link #getResources()} returns a lazily created {@link DmzResources}
 * instance built from this activity's assets, display metrics and configuration.
 */
public class BaseActivity extends AppCompatActivity
{

    /**
     * Null until the first getResources call; after that the same instance is returned for the
     * life of the activity.
     */
    private DmzResources dmzResources = null;
    private OptionsMenuHandler optionsMenuHandler;

    // lets you get progress updates on screen ...
    private Progressbar progressbar;

    protected BaseActivity()
    {
        // The default handler inflates the shared main menu resource.
        this(new OptionsMenuHandlerImpl(R.menu.main_menu));
    }

    protected BaseActivity(OptionsMenuHandler optionsMenuHandler)
    {
        this.optionsMenuHandler = optionsMenuHandler;
    }

    protected final void showIndeterminateProgress(String status, boolean backButtonEnabled)
    {
        // The previous instance goes in and the returned one replaces the field; a null container
        // is passed here, while the fragment base asks getProgressBarViewContainer.
        progressbar = Progressbar.showIndeterminateProgress(progressbar, this, null, getProgressBarCenter(), getViewsToDisable(), status, backButtonEnabled);
    }

    protected final void hideProgress()
    {
        Progressbar.hide(progressbar);
    }

    protected final boolean isUiEnabled()
    {
        return Progressbar.isUiEnabled(progressbar);
    }

    /** A subclass may override this to return views which should be disabled when a progressbar is shown. */
    protected View[] getViewsToDisable()
    {
        return null;
    }

    /** A subclass may override this to decide where this particular progressbar should show to the user center, bottom, top... */
    protected ProgressBarStyle getProgressBarCenter()
    {
        return ProgressBarStyle.CENTER;
    }

    @Override
    public void onBackPressed()
    {
        // Back presses are swallowed unless the progressbar helper reports the back button as
        // enabled for the current instance, which is still null if nothing has been shown.
        if (Progressbar.isBackButtonEnabled(progressbar))
        {
            super.onBackPressed();
        }
    }

    @Override
    public Resources getResources()
    {
        if (dmzResources == null)
        {
            // Built from super.getResources rather than this.getResources, because calling the
            // override here while the field is still null would recurse without end.
            dmzResources = new DmzResources(
                    super.getAssets(),
                    super.getResources().getDisplayMetrics(),
                    super.getResources().getConfiguration());
        }
        return dmzResources;
    }

    @Override
    public final void setTitle(int resourceId)
    {
        // Context.getString goes through getResources, so the title text is looked up in
        // DmzResources.
        setTitle(getString(resourceId));
    }

    protected final void setString(int textViewId, int id)
    {
        TextView tv = (TextView) findViewById(textViewId);
        setString(tv, id);
    }

    protected final void setString(TextView tv, int id)
    {
        if (tv != null)
        {
            tv.setText(getString(id));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityUtil.onCreate(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityUtil.onResume(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityUtil.onStart(this);
    }

    @Override
    protected void onStop()
    {
        ActivityUtil.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        ActivityUtil.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        optionsMenuHandler.onCreateOptionsMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The handler is asked first; the superclass only sees items that the handler reports as
        // unhandled.
        return (optionsMenuHandler.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item));
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        return ActivityUtil.onCreateDialog(this, id, args, progressbar);
    }
}
