/*
 * Shows one archived paper in a grid or list: a thumbnail, publication date, zone name,
 * download-state icon and a selection overlay. setPaper fills everything from the paper's download
 * state. Until the first pages are on disk a spinner stands in for the thumbnail;
 * previewDownloadFinished later swaps it for the image. Checked state is kept only by the
 * overlay's visibility, which is how setPaper, setChecked and toggle share it.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.ProgressBarStyle;
import be.pellatix.red.mobile.android.ipaper.dto.KioskArchivePaper;
import be.pellatix.red.mobile.android.ipaper.service.ZoneService;

import com.squareup.picasso.Picasso;

/**
 * Implements Checkable so a list in multiple-choice mode can mark the item selected.
 */
public class KioskArchiveElement extends RelativeLayout implements Checkable {

    private final ImageView mPreview;
    private final TextView mZoneName;
    private final ImageView mDownloadState;
    private final TextView mPubDate;
    private final RelativeLayout mSelectionView;
    private KioskArchivePaper mPaper;
    private Progressbar mProgressBar;

    @SuppressWarnings("deprecation")
    public KioskArchiveElement(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.kiosk_archive_element, this, true);
        mPreview = (ImageView) findViewById(R.id.kiosk_archive_preview);
        mPubDate = (TextView) findViewById(R.id.kiosk_archive_pub_date);
        mZoneName = (TextView) findViewById(R.id.kiosk_archive_zone_name);
        mDownloadState = (ImageView) findViewById(R.id.kiosk_archive_download_state);
        // The selection overlay is inflated second so it is drawn above the preview content.
        inflater.inflate(R.layout.kiosk_archive_element_selection, this, true);
        mSelectionView = (RelativeLayout) findViewById(R.id.kiosk_archive_element_selection);

        ImageView cancelSelection = (ImageView) findViewById(R.id.kiosk_archive_element_selection_image);
        // setAlpha(int) takes 0 to 255, so 100 makes the overlay image partly see-through.
        cancelSelection.setAlpha(100);
    }

    @SuppressWarnings("deprecation")
    public void setPaper(KioskArchivePaper paper) {
        mPaper = paper;

        if (DownloadState.isDownloaded(paper.getDownloadState())) {
            // Only DOWNLOADED_FAST and DOWNLOADED_FULL change the icon. Any other downloaded state
            // leaves the current image unchanged.
            if (paper.getDownloadState() == DownloadState.DOWNLOADED_FAST) {
                mDownloadState.setImageResource(R.drawable.downloaded_fast);
            } else if (paper.getDownloadState() == DownloadState.DOWNLOADED_FULL) {
                mDownloadState.setImageResource(R.drawable.downloaded_full);
            }
        }

        // Both branches keep mProgressBar up to date, so one spinner is reused as the same view is
        // bound to other papers.
        if (DownloadState.downloadedFirstPageOfBooks(paper.getDownloadState())) {
            Progressbar.hide(mProgressBar);
            setPreview(paper);
        } else {
            mPreview.setImageDrawable(null);
            mProgressBar = Progressbar
                    .showIndeterminateProgress(mProgressBar, PaperApp.activity, this, ProgressBarStyle.CENTER, null,
                            null, false);
        }
        mPubDate.setTextColor(getResources().getColor(R.color.pub_date_color));
        mPubDate.setText(paper.getPubDate());
        mZoneName.setText(paper.getZoneName());

        setAvailability(paper.getDownloadState());

        // The paper's own checked flag wins over any earlier selection, which matters when a
        // recycled view is bound to another paper.
        setSelection(paper.isChecked());
    }

    @Override
    public void setChecked(boolean checked) {
        setSelection(checked);
    }

    @Override
    public boolean isChecked() {
        // No separate flag: checked means the overlay is visible.
        return (mSelectionView.getVisibility() == VISIBLE);
    }

    @Override
    public void toggle() {
        setSelection(!isChecked());
    }

    private void setAvailability(int downloadState) {
        final int visibility = DownloadState.isDownloaded(downloadState) ? VISIBLE : INVISIBLE;

        // The zone name is shown only when more than one zone exists; otherwise its visibility is
        // left unchanged.
        if (ZoneService.getInstance(PaperApp.activity).getZones().length > 1) {
            mZoneName.setVisibility(visibility);
        }
        mDownloadState.setVisibility(visibility);
    }

    private void setSelection(Boolean isChecked) {
        mSelectionView.setVisibility(isChecked ? VISIBLE : INVISIBLE);
    }

    /**
     * Results for a paper other than the one now shown are ignored, since the view may have been
     * bound to another paper meanwhile. The id is compared with equals as a boxed Long.
     */
    public void previewDownloadFinished(boolean downloadSuccess, Long paperId) {
        if (mPaper != null && mPaper.getPaperId().equals(paperId)) {
            Progressbar.hide(mProgressBar);
            if (downloadSuccess) {
                setPreview(mPaper);
            } else {
                mPreview.setImageDrawable(null);
            }
        }
    }

    private void setPreview(KioskArchivePaper paper) {
        // Picasso loads the thumbnail off the main thread and puts it in the preview when done.
        Picasso.with(getContext()).load(paper.getThumbPath()).into(mPreview);
    }
}
