/*
 * Binds the activity's preview pager, optional thumbnail grid and separator from the inflated
 * layout, and nulls the same three fields on unbind.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.view.View;
import android.widget.GridView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.views.KioskDetailPreview;

import butterknife.ButterKnife;

public class KioskDetailsActivity$$ViewBinder<T extends KioskDetailsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.kiosk_details_view_pager, "field 'kioskDetailPreview'");
    target.kioskDetailPreview = finder.castView(view, R.id.kiosk_details_view_pager, "field 'kioskDetailPreview'");
    // The grid is looked up as optional, so thumbGrid stays null in layouts without it; the
    // activity uses that null to choose its portrait layout.
    view = finder.findOptionalView(source, R.id.kiosk_detail_thumbs_grid, null);
    target.thumbGrid = finder.castView(view, R.id.kiosk_detail_thumbs_grid, "field 'thumbGrid'");
    view = finder.findRequiredView(source, R.id.kiosk_details_separator, "field 'separator'");
    target.separator = view;
  }

  @Override public void unbind(T target) {
    target.kioskDetailPreview = null;
    target.thumbGrid = null;
    target.separator = null;
  }
}
