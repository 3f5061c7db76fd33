/*
 * Forwards fragment lifecycle, options-menu and cursor-loader callbacks to an optional
 * BaseArticleFragmentInterface extension, so behaviour can be plugged in through
 * setBaseArticleFragmentExtension. Each callback checks the extension for null first. With none
 * set, menu items are reported as unhandled, onCreateLoader returns null and load results are
 * dropped. Callbacks that arrive before the extension is set are not replayed to it, so it should
 * be set before the fragment creates its view and loaders.
 */
package mobi.zennotix.pellatix.common.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import mobi.zennotix.pellatix.common.interfaces.BaseArticleFragmentInterface;

/**
 * Base fragment with support for extensions.
 */
public class BaseExtendableFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected BaseArticleFragmentInterface extension;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never gets onCreateOptionsMenu, so the extension could not add
        // menu items.
        setHasOptionsMenu(true);
    }

    public void setBaseArticleFragmentExtension(BaseArticleFragmentInterface extension) {
        this.extension = extension;
    }

    @Override
    public void onDestroyView() {
        if (extension != null) {
            // The extension runs before super.onDestroyView, while the base class has not yet torn
            // the view down.
            extension.onDestroyView(this);
        }

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (extension != null) {
            // Uses the view's context, so the view must already exist when the menu is created.
            extension.onCreateOptionsMenu(getView().getContext(), menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the extension does not handle, or any item when there is no extension, return
        // false so other handlers can try them.
        return extension != null ? extension.onOptionsItemSelected(item) : false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return extension != null ? extension.onCreateLoader(getActivity(), id, args) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // the fragment might no longer be attached to an activity when the load finishes
        if (extension != null && getActivity() != null && !isDetached() && !isRemoving())
            extension.onLoadFinished(getActivity(), loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (extension != null) {
            extension.onLoaderReset(loader);
        }
    }

    protected boolean isBrowseMenuItemEnabled() { return false; }
}
