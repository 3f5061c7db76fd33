/*
 * Inflates a given menu resource, overwrites the archive, settings and help titles with RString
 * texts, and opens the matching activity when one of those items is chosen. Unknown items return
 * false so the calling activity can pass them on to its superclass.
 */
package be.pellatix.red.mobile.android.ipaper.ui.comp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.ArchiveActivity;
import be.pellatix.red.mobile.android.ipaper.ui.HelpActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SettingsActivity;
import be.pellatix.red.mobile.android.ipaper.util.RString;

/**Creates and handles the Option menu
 *
 */
public class OptionsMenuHandlerImpl implements OptionsMenuHandler
{

    /**
     * Menu resource id inflated by onCreateOptionsMenu.
     */
    private int menuRes;

    public OptionsMenuHandlerImpl(int menu)
    {
        menuRes = menu;
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem item)
    {
        boolean result = true; //we processed this item
        int itemId = item.getItemId();

        switch (itemId)
        {

            case R.id.menu_settings:
                context.startActivity(new Intent(context, SettingsActivity.class));
                break;

            case R.id.menu_archive:
                // No new archive screen is started from inside one, yet the item still counts as
                // handled.
                if (!(context instanceof ArchiveActivity))
                    ArchiveActivity.start(context);
                break;

            case R.id.menu_help:
                HelpActivity.start(context);
                break;

            default:
                // Unmatched ids report false so the base activity falls back to its superclass.
                result = false; //return to base
                break;
        }

        return result;
    }


    @Override
    public void onCreateOptionsMenu(Activity context, Menu menu)
    {
        MenuInflater inflater = context.getMenuInflater();
        inflater.inflate(menuRes, menu);
        // Titles are replaced after inflation, so the titles from the inflated menu resource are
        // overwritten.
        setDmzResourceTexts(menu, context);
    }


    protected static void setDmzResourceTexts(final Menu menu, final Context context)
    {
        RString res = RString.getInstance();

        setText(menu, R.id.menu_archive, R.string.archive, res, context);
        setText(menu, R.id.menu_settings, R.string.settings, res, context);
        setText(menu, R.id.menu_help, R.string.help, res, context);

    }

    private static void setText(final Menu menu, final int menuId, final int msgId, final RString res, final Context context)
    {

        MenuItem menuItem = menu.findItem(menuId);
        // Items absent from the inflated menu are skipped, so a menu resource without one of these
        // ids does not fail.
        if (menuItem != null)
            menuItem.setTitle(res.get(context, msgId));
    }


}
