package mobi.zennotix.pellatix.common.interfaces;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Extension of a BaseExtendableFragment: its options menu and its cursor loader.
 */
public interface BaseArticleFragmentInterface {

    /**
     * Called before the fragment's view is torn down.
     */
    void onDestroyView(Fragment fragment);

    void onCreateOptionsMenu(Context context, Menu menu);

    /**
     * @return whether the click was handled
     */
    boolean onOptionsItemSelected(MenuItem item);

    Loader<Cursor> onCreateLoader(Context context, int id, Bundle args);

    void onLoadFinished(Context context, Loader<Cursor> loader, Cursor data);

    void onLoaderReset(Loader<Cursor> loader);
}
