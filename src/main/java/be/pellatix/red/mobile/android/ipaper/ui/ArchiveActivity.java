/*
 * Shows the archived papers in a grid and lets the user select downloaded ones in a contextual
 * action mode and delete them. onCreate builds the adapter from the paper service and wires the
 * click listeners. onResume registers three local receivers and reloads, and onPause unregisters
 * them, so download, delete and preview broadcasts reach the screen only while it is in the
 * foreground. A long click starts selection, later clicks toggle papers, and the remove item
 * confirms and sends the selected ids to the delete intent; the deleted callback then clears the
 * selection, reloads the grid, ends the action mode and hides the progress.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.dto.KioskArchivePaper;
import be.pellatix.red.mobile.android.ipaper.receiver.LocalReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDeletedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDeletedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PreviewDownloadedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.PreviewDownloadedReceiver;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.ui.adapters.KioskArchiveAdapter;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseActivity;
import be.pellatix.red.mobile.android.ipaper.ui.views.KioskArchiveElement;
import be.pellatix.red.mobile.android.ipaper.util.ActivityUtil;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the papers in archive. Moreover gives everyone the possibility to remove one or more papers from their archive.
 */
public final class ArchiveActivity extends BaseActivity implements PaperDownloadedHandler,
        PaperDeletedHandler, PreviewDownloadedHandler
{
    /**
     * True from the long click that starts the action mode until onDestroyActionMode; while set, a
     * normal click toggles selection instead of opening the details screen.
     */
    private boolean mSelectionEnabled;
    /**
     * Checked papers in click order; their count drives the action mode title and the delete
     * dialog text, and the list outlives reloads so updateSelection can re-check the fresh adapter
     * items by id.
     */
    private final List<KioskArchivePaper> mSelectedPapers = new ArrayList<KioskArchivePaper>();
    /**
     * Set when the user confirms deletion and reset in handlePaperDeleted; while set, the remove
     * item ignores taps so no second delete request is sent.
     */
    private boolean mDeleting;
    private ActionMode mActionMode;
    /**
     * Built once in onCreate so the same instances are registered in onResume and unregistered in
     * onPause.
     */
    private LocalReceiver[] receivers;

    protected KioskArchiveAdapter mGridAdapter;
    protected GridView mGridView;

    public static void start(final Context context) { context.startActivity(new Intent(context, ArchiveActivity.class)); }

    /**
     * Besides returning the list, shows the "no papers" text when it is empty, so every reload
     * also refreshes that label.
     */
    private List<KioskArchivePaper> getPapers() {
        final List<KioskArchivePaper> papers = PaperApp.paperService.getPapers();
        showNoPapersAvailable(papers.size() <= 0);
        return papers;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kiosk_archive_activity);
        receivers = new LocalReceiver[] {
                new PaperDownloadedReceiver(this),
                new PaperDeletedReceiver(this),
                new PreviewDownloadedReceiver(this) };
        loadGridView(new KioskArchiveAdapter(this, getPapers()), new OnGridItemClickListener(), new OnGridItemLongClickListener());
        layoutView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PaperApp.versionDeprecated) {
            // When PaperApp.versionDeprecated is set, the receivers are not registered and the
            // grid is not reloaded.
            LocalReceiver.register(this, receivers);
            reloadGridAdapter();
            PaperApp.currentPaperId = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalReceiver.unregister(this, receivers);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while isUiEnabled() is false, and so is the options menu below.
        if (isUiEnabled()) super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) { return isUiEnabled() && super.onCreateOptionsMenu(menu); }

    @Override
    public void handlePaperFastDownloaded(final long paperId, final long bookId) { reloadGridAdapter(); }

    @Override
    public void handlePaperFullDownloaded(final long paperId) { reloadGridAdapter(); }

    /**
     * Unchecks and empties the selection before updateData so the reloaded grid has nothing to
     * re-check; finishing the action mode then runs onDestroyActionMode, which resets
     * mSelectionEnabled. mDeleting is reset only in the branch where an action mode exists.
     */
    @Override
    public void handlePaperDeleted() {
        for (final KioskArchivePaper paper : mSelectedPapers) paper.setChecked(false);
        mSelectedPapers.clear();
        updateData();
        if (mActionMode != null) {
            mDeleting = false;
            mActionMode.finish();
        }
        showProgressbar(false);
    }

    /**
     * Order matters: updateData replaces the adapter items with new objects from the service, and
     * only then can updateSelection mark the ones whose ids are still selected.
     */
    protected void reloadGridAdapter() {
        updateData();
        updateSelection();
    }

    private void updateData() {
        mGridAdapter.setPapers(getPapers());
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by paper id, not by object, because the selected objects come from an earlier load.
     * Example: selected ids 5 and 9, reload returns 3, 5 and 7, so only paper 5 is checked again;
     * 9 stays in mSelectedPapers.
     */
    private void updateSelection() {
        for (final KioskArchivePaper selPaper : mSelectedPapers) {
            for (final KioskArchivePaper paper : mGridAdapter.getPapers()) {
                if (paper.getPaperId().equals(selPaper.getPaperId())) {
                    paper.setChecked(true);
                    break;
                }
            }
        }
    }

    protected void loadGridView(final KioskArchiveAdapter gridAdapter,
                       final AdapterView.OnItemClickListener onGridItemClickListener,
                       final AdapterView.OnItemLongClickListener onGridItemLongClickListener) {
        mGridAdapter = gridAdapter;
        mGridView = (GridView) findViewById(R.id.kiosk_grid_view);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(onGridItemClickListener);
        mGridView.setOnItemLongClickListener(onGridItemLongClickListener);
        // The column width is measured from a new, unattached KioskArchiveElement so each column
        // fits one archive cell.
        mGridView.setColumnWidth(ActivityUtil.measureCellWidth(this, new KioskArchiveElement(this)));
    }

    protected void layoutView() { ActivityUtil.setGradientBackground(mGridView, this); }

    /**
     * INVISIBLE rather than GONE keeps the text's layout space when it is hidden.
     */
    private void showNoPapersAvailable(final boolean textEnabled) {
        final TextView noPapers = (TextView) findViewById(R.id.central_text);
        if (textEnabled) {
            setString(noPapers, R.string.no_papers);
            noPapers.setVisibility(TextView.VISIBLE);
        } else noPapers.setVisibility(TextView.INVISIBLE);
    }

    private void showProgressbar(final boolean progressEnabled) {
        if (progressEnabled) showIndeterminateProgress(getString(R.string.papers_removing), true);
        else hideProgress();
    }

    /**
     * Toggles both the view and the model so the cell changes at once without a rebind; the list
     * then follows the model's new checked state.
     */
    private void togglePaperSelection(final View view, final KioskArchivePaper paper) {
        if (isUiEnabled()) {
            ((KioskArchiveElement)view).toggle();
            paper.toggle();
            if (paper.isChecked()) mSelectedPapers.add(paper);
            else mSelectedPapers.remove(paper);
        }
    }

    /**
     * Only visible cells exist as grid children, so the result goes to each of them; matching
     * against bookPaperId is left to KioskArchiveElement.
     */
    @Override
    public void handlePreviewDownloaded(final Long bookPaperId, final boolean downloadSuccess) {
        for (int i=0;i<mGridView.getChildCount();i++) {
            final KioskArchiveElement kioskArchiveElement = (KioskArchiveElement) mGridView.getChildAt(i);
            kioskArchiveElement.previewDownloadFinished(downloadSuccess, bookPaperId);
        }
    }

    /**
     * Falls back to Constants.UNKNOWN_LONG when the service returns null, so callers get a
     * primitive long.
     */
    private long getNewestPaperId() {
        final Long newestPaperId = PaperApp.paperService.getNewestPaperId();
        return newestPaperId != null ? newestPaperId : Constants.UNKNOWN_LONG;
    }

    private class OnGridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (isUiEnabled()) {
                final KioskArchivePaper clickedItem = mGridAdapter.getPapers().get(position);
                // In selection mode only downloaded papers toggle; other clicks do nothing. At
                // zero selected the action mode ends, otherwise the title shows the count with the
                // singular or plural string, e.g. 1 gives item_selected, 3 gives items_selected.
                if (mSelectionEnabled) {
                    if (DownloadState.isDownloaded(clickedItem.getDownloadState())) {
                        togglePaperSelection(view, clickedItem);
                        if (mSelectedPapers.size() == 0) mActionMode.finish();
                        else if (mSelectedPapers.size()==1) {
                            mActionMode.setTitle(mSelectedPapers.size() + " " + getString(R.string.item_selected));
                        } else {
                            mActionMode.setTitle(mSelectedPapers.size() + " " + getString(R.string.items_selected));
                        }
                    }
                } else {
                    KioskDetailsActivity.start(ArchiveActivity.this, clickedItem.getPaperId(), false, false);
                    // Tracks a different library event depending on whether the opened paper has
                    // the newest paper id.
                    if (clickedItem.getPaperId() == getNewestPaperId()) TrackingUtil.trackLibrary("Openen van huidige krant");
                    else TrackingUtil.trackLibrary("Openen van oude krant");
                }
            }
        }
    }

    private class OnGridItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (isUiEnabled()) {
                final KioskArchivePaper clickedItem = mGridAdapter.getPapers().get(position);
                // Starts selection only for a downloaded paper and only when not already
                // selecting; the method returns true in every case, so the long click is consumed.
                if (!mSelectionEnabled && DownloadState.isDownloaded(clickedItem.getDownloadState())) {
                    mActionMode = startActionMode(new SelectionActionMode());
                    mSelectionEnabled = true;
                    togglePaperSelection(view, clickedItem);
                    // After the first toggle exactly one paper is selected, so the singular string
                    // is used.
                    mActionMode.setTitle(mSelectedPapers.size() + " " + getString(R.string.item_selected));
                }
            }
            return true;
        }
    }

    private final class SelectionActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            // The remove item's own listener returns true, which consumes its click so
            // onActionItemClicked is not reached for it.
            menu.add(R.string.remove).setIcon(android.R.drawable.ic_menu_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // The confirmation dialog is shown only when nothing is being deleted and at
                    // least one paper is selected.
                    if (!mDeleting && mSelectedPapers.size() > 0) {
                        DialogUtil.showCancellableDialog(ArchiveActivity.this, R.string.remove_dialog_title, getDeletePapersDialogMessage(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Progress stays on screen until handlePaperDeleted hides
                                        // it; the ids are copied into a primitive array in
                                        // selection order for the delete intent.
                                        showProgressbar(true);
                                        mDeleting = true;
                                        final long[] paperIdsToDelete = new long[mSelectedPapers.size()];
                                        int i = 0;
                                        for (final KioskArchivePaper paper : mSelectedPapers) paperIdsToDelete[i++] = paper.getPaperId();
                                        Facade.startDeletePaperIntent(ArchiveActivity.this, paperIdsToDelete);
                                    }
                                });
                    }
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) { return false; }

        /**
         * Any other action item simply closes the mode.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            mode.finish();
            return true;
        }

        /**
         * Runs however the mode ends: zero selection, the mode's close control, or
         * handlePaperDeleted. Unchecking and the title reset run only while the UI is enabled, but
         * the flag and list are always cleared and the adapter notified so cells redraw unchecked.
         */
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            if (isUiEnabled()) {
                for (final KioskArchivePaper paper : mSelectedPapers) paper.setChecked(false);
                mActionMode.setTitle(null);
            }
            mSelectionEnabled = false;
            mSelectedPapers.clear();
            mGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called only with at least one paper selected, so get(0) has an element; a single paper gets
     * a message formatted with its publication date and the app name, several get the generic
     * text.
     */
    private String getDeletePapersDialogMessage() {
        return mSelectedPapers.size() > 1
            ? getString(R.string.remove_dialog_text)
            : String.format(getString(R.string.remove_dialog_text_single), mSelectedPapers.get(0).getPubDate(), getString(R.string.app_name));
    }
}
