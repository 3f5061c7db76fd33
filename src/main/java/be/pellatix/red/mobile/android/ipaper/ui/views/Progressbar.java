/*
 * Shows a progress view inside one of the activity's containers. The view tracks either a paper's
 * download queue item or an indeterminate message. While it is shown, it enables or disables
 * either the given views or every view under the activity's root. Callers keep a possibly null
 * instance and pass it to the static methods, which create one on first use, update or hide it,
 * and return the instance to keep; a null instance counts as UI and back button enabled. The
 * constructor inflates the layout for the style and adds it to the container at once.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.ProgressBarStyle;
import be.pellatix.red.mobile.android.ipaper.dto.QueueItem;
import be.pellatix.red.mobile.android.ipaper.util.DownloadQueueUtil;
import be.pellatix.red.mobile.android.ipaper.util.ScreenUtil;

public final class Progressbar {


    private final View mProgressbarContainer;

    private final ProgressBar mProgressbar;

    private final TextView mPercentageTextView;

    private final Activity mActivity;

    /**
     * When given, only these views are toggled and not their children. When null, every descendant
     * of the root container is toggled instead.
     */
    private final View[] viewsToDisable;

    /**
     * The content frame's first child, or the content frame itself when that child is an
     * AdapterView.
     */
    private final ViewGroup rootActivityContainer;

    private ViewGroup toolbarParentContainer;

    private final ProgressBarStyle progressBarStyle;

    /**
     * Only the CENTER layout has a status text view. For other styles this stays null and status
     * text is not shown.
     */
    private TextView mProgressTextView;

    private boolean uiEnabled;

    /**
     * The raw height of the high-res message the last time the pie layout was updated; it starts
     * at 0.
     */
    private int previousTextHeight;

    private boolean backButtonEnabled = true;

    private Progressbar(final Activity activity, final ViewGroup toolbarContainer,
                        final ProgressBarStyle progressBarStyle, final View[] views,
                        final Integer fallbackWidth) {
        this.rootActivityContainer = getRootActivityContainer(activity);
        if (toolbarContainer == null) {
            this.toolbarParentContainer = this.rootActivityContainer;
        } else {
            this.toolbarParentContainer = toolbarContainer;
        }
        this.viewsToDisable = views;
        this.progressBarStyle = progressBarStyle;
        uiEnabled = true;

        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Style and parent container must be assigned above before this call, because inflate and
        // getProgressbarParams read those fields.
        final View progressbarView = getRootAndInitProgressTextView(progressBarStyle, inflater,
                fallbackWidth);
        mProgressbarContainer = progressbarView.findViewById(R.id.progressbar_container);
        mProgressbar = (ProgressBar) progressbarView.findViewById(R.id.progressbar);
        mPercentageTextView = (TextView) progressbarView.findViewById(R.id.progressbar_percentage);
        mActivity = activity;
    }


    public static Progressbar showProgressIfCorrectPaperIsDownloading(
            final Progressbar progressbar, final Activity activity, final ViewGroup bottomLayout,
            final ProgressBarStyle progressBarStyle, final View[] views,
            final Long currentPaperId,
            final long progressPaperId) {
        // Shows only when the paper on screen is the one reported as progressing. Otherwise the
        // instance is returned untouched, neither shown nor hidden.
        if (currentPaperId != null && currentPaperId == progressPaperId) {
            return showIfDownloading(progressbar, activity, bottomLayout, progressBarStyle,
                    views, currentPaperId, null);
        }
        return progressbar;
    }

    public static Progressbar showIfDownloading(final Progressbar progressbar,
                                                final Activity activity,
                                                final ViewGroup toolbarContainer, final ProgressBarStyle progressBarStyle,
                                                final View[] views, final Long paperId, final Integer fallbackWidth) {
        if (paperId != null) {
            QueueItem item = DownloadQueueUtil.getQueuedItem(paperId);
            if (item != null) {
                if (progressbar == null) {
                    // The false passed for UI interaction only affects the indeterminate states;
                    // the determinate states choose their own setting in show.
                    return new Progressbar(activity, toolbarContainer, progressBarStyle, views,
                            fallbackWidth).show(item, false);
                }
                return progressbar.show(item, false);
            }
        }
        // With no paper id or no queue entry, an existing view is hidden and returned, and null
        // stays null.
        if (progressbar != null) {
            progressbar.hide();
        }
        return progressbar;

    }

    public static Progressbar showIndeterminateProgress(final Progressbar progressbar,
                                                        final Activity activity,
                                                        final ViewGroup toolbarContainer, final ProgressBarStyle progressBarStyle,
                                                        final View[] views, final String text, final boolean backButtonEnabled) {
        // This overload always blocks UI interaction.
        return showIndeterminateProgress(progressbar, activity, toolbarContainer, progressBarStyle,
                views, text, backButtonEnabled, false
        );
    }

    public static Progressbar showIndeterminateProgress(final Progressbar progressbar,
                                                        final Activity activity,
                                                        final ViewGroup toolbarContainer, final ProgressBarStyle progressBarStyle,
                                                        final View[] views, final String text, final boolean backButtonEnabled,
                                                        final boolean allowUiInteraction) {
        if (progressbar == null) {
            return new Progressbar(activity, toolbarContainer, progressBarStyle, views,
                    null
            ).showIndeterminateProgress(text, backButtonEnabled, allowUiInteraction
            );
        } else {
            return progressbar
                    .showIndeterminateProgress(text, backButtonEnabled, allowUiInteraction
                    );
        }

    }

    public static boolean isUiEnabled(final Progressbar progressbar) {
        // A null instance means no progress is shown, so the UI counts as enabled.
        return progressbar == null || progressbar.isUiEnabled();
    }

    public static boolean isBackButtonEnabled(final Progressbar progressbar) {
        return progressbar == null || progressbar.isBackButtonEnabled();
    }

    public static void hide(final Progressbar progressbar) {
        if (progressbar != null) {
            progressbar.hide();
        }
    }

    // PRIVATE

    // ESSENTIALS

    private Progressbar show(final QueueItem queueItem, final boolean enableUi) {
        return show(queueItem.getPercentage(),
                queueItem.getStatus(), queueItem.getDownloadState(), enableUi
        );
    }

    private Progressbar show(final int percentage, final String status, int downloadState,
                             final boolean allowUiInteraction) {

        // PENDING_HIGHRES is indeterminate only for styles other than CENTER. With CENTER it fails
        // both branches, as any unlisted state does, and the display is left as it was.
        if (downloadState == DownloadState.PENDING
                || (downloadState == DownloadState.PENDING_HIGHRES && progressBarStyle != ProgressBarStyle.CENTER)
                || downloadState == DownloadState.PREPARING) {
            showIndeterminateProgress(status, true, allowUiInteraction
            );
        } else if (DownloadState.isDownloadingFast(downloadState)
                || (DownloadState.isPendingOrDownloadingHighres(downloadState)
                && progressBarStyle != ProgressBarStyle.CENTER)) {
            // Both determinate cases keep the back button enabled. A fast download blocks other
            // interaction, while a high-res download leaves the UI usable.
            showProgressbarDownloading(percentage, status);
            if (DownloadState.isDownloadingFast(downloadState)) {
                setEnabledUI(false, true);
            } else {
                setEnabledUI(true, true);
            }
        }
        return this;

    }

    // UTILS

    private Progressbar showIndeterminateProgress(final String progressbarText,
                                                  final boolean backButtonEnabled,
                                                  final boolean allowUiInteraction) {

        // Setup progressbar
        if (mProgressbar != null && mPercentageTextView != null) {
            // CENTER keeps the percentage's space so its layout does not shift; the other styles
            // collapse it.
            mPercentageTextView.setVisibility(progressBarStyle == ProgressBarStyle.CENTER ? View.INVISIBLE
                    : View.GONE);
            mProgressbar.setIndeterminate(true);
        }
        setProgressbarTextAndMakeVisible(progressbarText);
        setEnabledUI(allowUiInteraction, backButtonEnabled);

        return this;
    }

    private boolean isUiEnabled() {
        return uiEnabled;
    }

    private boolean isBackButtonEnabled() {
        return backButtonEnabled;
    }

    private void hide() {
        mProgressbarContainer.setVisibility(View.GONE);
        // Hiding always re-enables the UI and the back button, undoing whatever show set.
        setEnabledUI(true, true);
    }

    public boolean isVisible() {
        return mProgressbarContainer.getVisibility() == View.VISIBLE;
    }

    // UTILS

    private void setEnabledUI(final boolean allowUiInteraction, final boolean backButtonEnabled) {
        this.uiEnabled = allowUiInteraction;
        this.backButtonEnabled = backButtonEnabled;
        // A given views array takes precedence, and null entries in it are skipped.
        if (viewsToDisable != null) {
            for (View view : viewsToDisable) {
                setViewEnabled(view, allowUiInteraction);
            }
        } else {
            // The root is null when the content frame has no children.
            if (rootActivityContainer != null) {
                setEnabledChildViews(rootActivityContainer, allowUiInteraction);
            }
        }
    }


    private View getRootAndInitProgressTextView(final ProgressBarStyle progressBarStyle,
                                                final LayoutInflater inflater, final Integer fallbackWidth) {
        View result;

        // RIGHT, and any style other than CENTER and KIOSK, share the bottom layout.
        switch (progressBarStyle) {
            case CENTER:
                result = inflate(inflater, R.layout.progressbar_center_view, fallbackWidth);
                mProgressTextView = (TextView) result.findViewById(R.id.progressbar_text);
                break;
            case RIGHT:
                result = inflate(inflater, R.layout.progressbar_bottom_view, fallbackWidth);
                break;
            case KIOSK:
                result = inflate(inflater, R.layout.progressbar_kiosk_view, fallbackWidth);
                break;
            default:
                result = inflate(inflater, R.layout.progressbar_bottom_view, fallbackWidth);
                break;
        }

        return result;
    }

    private View inflate(final LayoutInflater inflater, final int layoutId, final Integer fallbackWidth) {
        // Inflating against the parent without attaching gives layout params of the parent's type;
        // the view is then added explicitly.
        final View progressbarView = inflater.inflate(layoutId, toolbarParentContainer, false);
        // KIOSK keeps the layout's own params, while the other styles get their width replaced.
        if (progressBarStyle == ProgressBarStyle.KIOSK) {
            toolbarParentContainer.addView(progressbarView);
        } else {
            toolbarParentContainer.addView(progressbarView,
                    getProgressbarParams(progressbarView.getLayoutParams(),
                            fallbackWidth
                    ));
        }
        return progressbarView;
    }

    private ViewGroup.LayoutParams getProgressbarParams(final ViewGroup.LayoutParams layoutParams,
                                                        final Integer fallbackWidth) {
        // Measured width is 0 before the first layout pass. The fallback is then fallbackWidth,
        // and then the layout file's width: before layout with fallbackWidth 300, the width is
        // 300.
        int width = toolbarParentContainer.getMeasuredWidth();
        if (width == 0) {
            if (fallbackWidth != null) {
                width = fallbackWidth;
            } else {
                width = layoutParams.width;
            }
        }
        // The inflated params object is changed in place and reused, so it differs from the layout
        // file only in its width.
        layoutParams.width = width;
        return layoutParams;
    }

    private static ViewGroup getRootActivityContainer(final Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
        View rootView = container;
        View childView = container.getChildAt(0);
        // With an empty content frame the child is null, which is not an AdapterView, so null is
        // returned.
        if (!(childView instanceof AdapterView<?>)) {
            container = (ViewGroup) childView;
            rootView = container;
        }
        return (ViewGroup) rootView;
    }

    private static void setEnabledChildViews(final ViewGroup container, final boolean enabled) {
        // Enable or disable all child views recursively
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            setViewEnabled(child, enabled);
            if (child instanceof ViewGroup) {
                setEnabledChildViews((ViewGroup) child, enabled);
            }

        }
    }

    private static void setViewEnabled(final View child, final boolean enabled) {
        if (child != null) {
            child.setEnabled(enabled);
        }
    }


    // UTILS

    private void showProgressbarDownloading(final int progress, final String text) {
        // A progress of -1 leaves the whole display unchanged, including its visibility.
        if (progress != -1) {
            // Setup progressbar
            if (mProgressbar != null) {
                mProgressbar.setIndeterminate(false);
                mProgressbar.setProgress(progress);
            }
            if (mPercentageTextView != null) {
                mPercentageTextView
                        .setText(progress + " %");
                mPercentageTextView.setVisibility(View.VISIBLE);
            }

            // The pie button shows the same percentage and is resized to match the high-res
            // message.
            if (mProgressbarContainer instanceof PieProgressButton) {
                ((PieProgressButton) mProgressbarContainer).setProgress(progress);
                setPieProgressLayoutParams();
            }

            setProgressbarTextAndMakeVisible(text);
        }
    }

    private void setProgressbarTextAndMakeVisible(final String text) {
        mProgressbarContainer.setVisibility(View.VISIBLE);

        if (mProgressTextView != null && text != null) {
            mProgressTextView.setText(text);
        }
    }

    private void setPieProgressLayoutParams() {

        final View highResMessageTextview = mActivity
                .findViewById(R.id.download_highres_message);
        if (highResMessageTextview != null) {
            int height = highResMessageTextview.getHeight();
            // Only update the layout when the text height has changed
            if (mProgressbarContainer != null && height != previousTextHeight) {
                previousTextHeight = height;
                final int defaultMeasure = (int) ScreenUtil.dipToPixels(mActivity, 30);
                if (height <= 0) {
                    height = defaultMeasure;
                }
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        defaultMeasure, height);
                // The value -1 is RelativeLayout.TRUE and turns each alignment rule on, so the
                // container sits at the bottom right with an 8 dp right margin.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, -1);
                params.addRule(RelativeLayout.ALIGN_RIGHT, -1);
                final int rightMargin = (int) ScreenUtil.dipToPixels(mActivity, 8);
                params.setMargins(0, 0, rightMargin, 0);

                // The kiosk style keeps its own layout params
                if (progressBarStyle != ProgressBarStyle.KIOSK) {
                    mProgressbarContainer.setLayoutParams(params);
                }
            }
        }
    }
}
