/*
 * Contract for building an activity's options menu and reacting to item clicks; returning false
 * leaves the item to the caller.
 */
package be.pellatix.red.mobile.android.ipaper.ui.comp;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**Just inteface structure for the option menu
 */
public interface OptionsMenuHandler
{
    void onCreateOptionsMenu(Activity activity, Menu menu);
    boolean onOptionsItemSelected(Context context, MenuItem item);
}
