/*
 * Shows the selected paper's large preview in the kiosk detail screen with icons for download
 * state and an available large update, plus a high-resolution download progress bar. setBook loads
 * the image and icons; download progress, cancellation and completion events then arrive through a
 * progress listener and local broadcast receivers, which are registered while the view is attached
 * to a window. Each event shows or hides the progress bar and then recomputes the download icon's
 * visibility, since the two never show together. Clicks are passed back to the
 * KioskDetailsActivity given in setBook.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.ProgressBarStyle;
import be.pellatix.red.mobile.android.ipaper.dto.KioskDetailDto;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCancelledHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCancelledReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadProgressListener;
import be.pellatix.red.mobile.android.ipaper.receiver.LargeUpdateCanceledHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.LargeUpdateCanceledReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LocalReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedReceiver;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.util.AsyncBitmapLoader;
import be.pellatix.red.mobile.android.ipaper.util.DownloadProgressUtil;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

/**
 * Receives broadcast callbacks through the three LocalReceiver instances built in initializeView.
 */
public class KioskDetailPreview extends RelativeLayout implements LargeUpdateCanceledHandler, DownloadCancelledHandler, PaperDownloadedHandler {

    /**
     * Only cancel uses this loader; the preview image itself is loaded with Picasso.
     */
    private final AsyncBitmapLoader previewLoader = new AsyncBitmapLoader();

    @Bind(R.id.book_preview)
    ImageView previewImage;

    @Bind(R.id.book_downloaded)
    ImageView downloadStateIcon;

    @Bind(R.id.book_refresh)
    ImageView updateAvailableIcon;

    private Progressbar highresProgressBar;
    private KioskDetailDto book;
    private LocalReceiver[] receivers;
    /**
     * Remembers which paper's progress bar may be showing, so setBook can tell when the paper
     * changes.
     */
    private long shownDmzPaperId;
    /**
     * Set only by setBook, so clicks before a book is set do nothing.
     */
    private KioskDetailsActivity activity = null;

    public KioskDetailPreview(Context context) {
        super(context);
        initializeView(context);
    }

    public KioskDetailPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public KioskDetailPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView(context);
    }

    private void initializeView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.kiosk_details_fragment, this, true);
        ButterKnife.bind(this);
        receivers = new LocalReceiver[]{
            new LargeUpdateCanceledReceiver(this),
            new DownloadCancelledReceiver(this),
            new PaperDownloadedReceiver(this)
        };
        // The progress listener is registered here at construction and again at each attach,
        // since a detach unregisters it. The local receivers are registered only in
        // onAttachedToWindow.
        registerProgressListener();
    }

    /**
     * A null book is ignored and the previous book and activity stay in place.
     */
    public void setBook(KioskDetailsActivity activity, KioskDetailDto book) {
        if (book != null) {
            this.activity = activity;
            this.book = book;

            Picasso.with(this.activity).load(book.getPicassoPreviewPath()).into(previewImage);

            setIcons();

            // The activity uses the preview's width to size its own progress display; before
            // layout this width can be 0.
            this.activity.showProgressbarIfDownloading(previewImage.getWidth());

            // Switching to a different paper hides the bar left over from the previous one.
            // shownDmzPaperId starts at 0.
            if (shownDmzPaperId != book.getDmzPaperId() && highresProgressBar != null) {
                Progressbar.hide(highresProgressBar);
            }
            shownDmzPaperId = book.getDmzPaperId();
        }
    }

    private void setIcons() {
        int downloadState = book.getDownloadState();
        if (DownloadState.isDownloaded(downloadState)) {
            showDownloadStateIcon(downloadState);
            updateAvailableIcon.setVisibility(book.isLargeUpdateAvailable() ? VISIBLE : INVISIBLE);
        } else {
            downloadStateIcon.setVisibility(INVISIBLE);
            updateAvailableIcon.setVisibility(INVISIBLE);
        }
    }

    /**
     * Progress for any paper reaches this listener; the bar only appears when the reported paper
     * matches the shown book.
     */
    private final DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {

        @Override
        public void updateProgressbar(long paperId, int percentage, String status) {
            if (book != null) {
                showHighressProgressIfCorrectPaperIsDownloading(book.getPaperId(), paperId);
                setDownloadStateIconVisibility();
            }
        }
    };

    private void registerProgressListener() {
        DownloadProgressUtil.registerProgressListener(downloadProgressListener);
    }

    /**
     * Keeps the returned Progressbar so one bar is reused across updates; it is null until the
     * first progress event.
     */
    private void showHighressProgressIfCorrectPaperIsDownloading(Long currentPaperId, long progressPaperId) {
        highresProgressBar = Progressbar
                .showProgressIfCorrectPaperIsDownloading(highresProgressBar, getActivity(), this, ProgressBarStyle.KIOSK,
                        null, currentPaperId, progressPaperId);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, returning null if there is none.
     */
    private Activity getActivity() {
        Context context = this.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * A full download takes priority over a fast one; any other state gets the empty icon.
     */
    public void showDownloadStateIcon(int downloadState) {
        if (DownloadState.isDownloadedFull(downloadState)) {
            downloadStateIcon.setImageResource(R.drawable.downloaded_full);
        } else if (DownloadState.isDownloadedFast(downloadState)) {
            downloadStateIcon.setImageResource(R.drawable.downloaded_fast);
        } else {
            downloadStateIcon.setImageResource(R.drawable.empty_download_icon);
        }

        setDownloadStateIconVisibility();
    }

    /**
     * The icon hides only while a progress bar exists and is visible; with no bar yet it stays
     * visible.
     */
    private void setDownloadStateIconVisibility() {
        if (highresProgressBar == null) {
            downloadStateIcon.setVisibility(VISIBLE);
        } else if (highresProgressBar.isVisible()) {
            downloadStateIcon.setVisibility(INVISIBLE);
        } else {
            downloadStateIcon.setVisibility(VISIBLE);
        }
    }

    public void showUpdateAvailableIcon() {
        updateAvailableIcon.setVisibility(VISIBLE);
    }

    public void cancel() {
        previewLoader.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops the listener and receivers from updating a view that has
        // left the screen.
        DownloadProgressUtil.unregisterProgressListener(downloadProgressListener);
        LocalReceiver.unregister(this.getContext(), receivers);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered again here because each detach unregisters it.
        LocalReceiver.register(this.getContext(), receivers);
        registerProgressListener();
    }

    @Override
    public void handleDownloadCancelled(long paperId) {
        // Only a cancellation of this view's paper hides its progress.
        if (book != null && book.getPaperId() == paperId) {
            this.hideProgress();
        }
    }

    @Override
    public void handleLargeUpdateCanceled(long paperId) {
        // Unlike a download cancellation, this hides the progress for any paper id.
        this.hideProgress();
    }

    protected final void hideProgress() {
        if (highresProgressBar != null){
            Progressbar.hide(highresProgressBar);
        }
        setDownloadStateIconVisibility();
    }

    @Override
    public void handlePaperFullDownloaded(long paperId) {
        // Any full download, whatever the paper id, hides the bar.
        this.hideProgress();
    }

    @Override
    public void handlePaperFastDownloaded(long paperId, long bookId) {
        if (highresProgressBar != null) {
            // The paper id is passed as both current and progress id, so the check always matches
            // and the bar is shown again for the downloaded paper. This happens only once a bar
            // exists.
            showHighressProgressIfCorrectPaperIsDownloading(paperId, paperId);
        }
    }

    /**
     * A plain preview tap and a tap on the download icon both open the item; they differ only in
     * the flag passed to handleItemClick.
     */
    @OnClick(R.id.book_preview)
    void onBookPreviewClick() {
        if (activity != null) {
            activity.handleItemClick(false);
        }
    }

    @OnClick(R.id.book_downloaded)
    void onDownloadStateClicked() {
        if (activity != null) {
            activity.handleItemClick(true);
        }
    }

    @OnClick(R.id.book_refresh)
    void onUpdateAvailableClick() {
        if (activity != null) {
            activity.downloadLargeUpdate();
        }
    }
}
