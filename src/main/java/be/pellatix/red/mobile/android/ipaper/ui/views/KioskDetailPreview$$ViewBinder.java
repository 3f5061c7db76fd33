/*
 * Binds the three KioskDetailPreview icons to their fields and click handlers, and clears the
 * fields on unbind.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.view.View;
import android.widget.ImageView;

import be.pellatix.red.mobile.android.R;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class KioskDetailPreview$$ViewBinder<T extends KioskDetailPreview> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from the layout; the message names both the
    // field and the method that depend on it.
    view = finder.findRequiredView(source, R.id.book_preview, "field 'previewImage' and method 'onBookPreviewClick'");
    target.previewImage = finder.castView(view, R.id.book_preview, "field 'previewImage'");
    // DebouncingOnClickListener drops further clicks that arrive right after one is handled, so a
    // double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBookPreviewClick();
      }
    });
    view = finder.findRequiredView(source, R.id.book_downloaded, "field 'downloadStateIcon' and method 'onDownloadStateClicked'");
    target.downloadStateIcon = finder.castView(view, R.id.book_downloaded, "field 'downloadStateIcon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDownloadStateClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.book_refresh, "field 'updateAvailableIcon' and method 'onUpdateAvailableClick'");
    target.updateAvailableIcon = finder.castView(view, R.id.book_refresh, "field 'updateAvailableIcon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUpdateAvailableClick();
      }
    });
  }

  /**
   * Only the view fields are cleared; the click listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.previewImage = null;
    target.downloadStateIcon = null;
    target.updateAvailableIcon = null;
  }
}
