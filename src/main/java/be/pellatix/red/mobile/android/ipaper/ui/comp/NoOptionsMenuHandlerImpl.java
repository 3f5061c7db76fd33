package be.pellatix.red.mobile.android.ipaper.ui.comp;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/** Options menu handler that shows no menu and handles no items.
 */
public class NoOptionsMenuHandlerImpl implements OptionsMenuHandler
{
    public NoOptionsMenuHandlerImpl()
    {
    }

    /**
     * Adds nothing, so the activity shows no items from this handler.
     */
    @Override
    public void onCreateOptionsMenu(final Activity activity, final Menu menu)
    {

    }

    @Override
    public boolean onOptionsItemSelected(final Context context, final MenuItem item)
    {
        // Claims no item, so the activity always falls back to its superclass handling.
        return false;
    }
}
