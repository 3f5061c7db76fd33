/*
 * Binds the ad_image view to InterstitialFragment.adImage, sends its clicks to onClickAdImage, and
 * clears the field again on unbind.
 */
package be.pellatix.red.mobile.android.ipaper.ui.fragments;

import android.view.View;
import android.widget.ImageView;

import be.pellatix.red.mobile.android.R;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class InterstitialFragment$$ViewBinder<T extends InterstitialFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The view is required, so a layout without ad_image fails here with a message naming both the
    // field and the method.
    view = finder.findRequiredView(source, R.id.ad_image, "field 'adImage' and method 'onClickAdImage'");
    target.adImage = finder.castView(view, R.id.ad_image, "field 'adImage'");
    // The debouncing listener drops rapid repeat clicks, so one tap opens the ad link only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickAdImage();
      }
    });
  }

  @Override public void unbind(T target) {
    target.adImage = null;
  }
}
