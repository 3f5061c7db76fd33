/*
 * Base for activities that repeats the plain base activity's lifecycle forwarding, menu delegation
 * and cached DmzResources, and adds paper download progress. Every show method passes the current
 * progressbar plus the container, position and views to disable from overridable hooks. It then
 * stores the returned instance for hide, isUiEnabled, back handling and dialogs. setProgressbar
 * lets other code install that instance directly. When the framework retains state across a
 * configuration change, the app-wide PaperApp.configurationChanged flag is set.
 */
package be.pellatix.red.mobile.android.ipaper.ui.comp;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.ProgressBarStyle;
import be.pellatix.red.mobile.android.ipaper.ui.views.Progressbar;
import be.pellatix.red.mobile.android.ipaper.util.ActivityUtil;

public class BaseFragmentActivity extends AppCompatActivity
{

    /**
     * Created lazily by getResources and then kept for the life of the activity.
     */
    private DmzResources dmzResources;
    private OptionsMenuHandler optionsMenuHandler;

    // lets you get progress updates on screen ...
    private Progressbar progressbar;

    protected BaseFragmentActivity()
    {
        this(new OptionsMenuHandlerImpl(R.menu.main_menu));
    }

    protected BaseFragmentActivity(final OptionsMenuHandler optionsMenuHandler)
    {
        this.optionsMenuHandler = optionsMenuHandler;
    }


    public void setProgressbar(final Progressbar progressbar)
    {
        this.progressbar = progressbar;
    }

    protected final void showProgressIfDownloading(final Long paperId, final Integer width)
    {
        // Hands the download check for paperId and width to the progressbar helper and keeps
        // whatever instance it returns.
        progressbar = Progressbar.showIfDownloading(progressbar, this, getProgressBarViewContainer(), getProgressBarCenter(), getViewsToDisable(), paperId, width);
    }

    protected final void showProgressIfCorrectPaperIsDownloading(final Long paperId, final long specificPaperId)
    {
        // Passes both ids to the helper; the returned instance replaces the field.
        progressbar = Progressbar.showProgressIfCorrectPaperIsDownloading(progressbar, this, getProgressBarViewContainer(), getProgressBarCenter(), getViewsToDisable(), paperId, specificPaperId);
    }

    protected final void showPaymentValidationProgress()
    {
        // The status text is looked up through getResources, and false is passed for the back
        // button.
        showIndeterminateProgress(getString(R.string.state_validating), false);
    }

    protected final void showIndeterminateProgress(String status, boolean backButtonEnabled)
    {
        progressbar = Progressbar.showIndeterminateProgress(progressbar, this, getProgressBarViewContainer(), getProgressBarCenter(), getViewsToDisable(), status, backButtonEnabled);
    }

    protected final void hideProgress()
    {
        Progressbar.hide(progressbar);
    }

    protected final boolean isUiEnabled()
    {
        return Progressbar.isUiEnabled(progressbar);
    }

    /**
     * A subclass may override this to return views which should be disabled when a progressbar is shown.
     */
    protected View[] getViewsToDisable()
    {
        return null;
    }

    /**
     * A subclass may override this to decide where this particular progressbar should show to the user center, bottom, top...
     */
    protected ProgressBarStyle getProgressBarCenter()
    {
        return ProgressBarStyle.CENTER;
    }

    /**
     * A subclass may override this to place the progressbar in a specified container.
     */
    protected ViewGroup getProgressBarViewContainer()
    {
        // Null by default, which hands no container to the progressbar helper.
        return null;
    }

    @Override
    public void onBackPressed()
    {
        if (isBackButtonEnabled())
        {
            super.onBackPressed();
        }
    }

    /**
     * Overridable so subclasses can change when onBackPressed reaches the framework; by default it
     * asks the progressbar helper about the current instance.
     */
    protected boolean isBackButtonEnabled()
    {
        return Progressbar.isBackButtonEnabled(progressbar);
    }

    @Override
    public Resources getResources()
    {
        if (dmzResources == null)
        {
            // Built from super.getResources, because calling the override here while the field is
            // null would recurse without end.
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
        setTitle(getString(resourceId));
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
    protected void onStart()
    {
        super.onStart();
        ActivityUtil.onStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityUtil.onResume(this);
    }

    @Override
    protected void onStop()
    {
        // ActivityUtil runs before the framework's stop, the reverse of the order in onStart.
        ActivityUtil.onStop(this);
        super.onStop();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before delegating; nothing in this class clears the flag again.
        PaperApp.configurationChanged = true;
        return super.onRetainCustomNonConfigurationInstance();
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
        // The superclass handles the item only when the handler returns false.
        return (optionsMenuHandler.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item));
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // The current progressbar, possibly null, is passed so the helper can use it when building
        // the dialog.
        return ActivityUtil.onCreateDialog(this, id, args, progressbar);
    }
}
