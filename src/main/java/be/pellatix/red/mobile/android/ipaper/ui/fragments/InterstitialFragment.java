/*
 * Shows a full-screen interstitial ad described by an AdDto passed in the arguments. It picks the
 * material that matches the current orientation, loads that material's locally stored file into
 * the image with Picasso, and opens the material's link in the in-app browser when the image is
 * tapped. ButterKnife binds the views in onCreateView and unbinds them in onDestroyView.
 */
package be.pellatix.red.mobile.android.ipaper.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.dto.AdDto;
import be.pellatix.red.mobile.android.ipaper.dto.MaterialDto;
import be.pellatix.red.mobile.android.ipaper.ui.InAppWebActivity;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import java.io.File;

public class InterstitialFragment extends Fragment {

    private static final String INTERSTITIAL = "INTERSTITIAL";
    /**
     * This is read from the arguments in onCreateView, so it is null until the view has been
     * created.
     */
    private AdDto viewElement;
    @Bind(R.id.ad_image)
    ImageView adImage;

    public static Fragment newInstance(AdDto interstitialDto) {
        InterstitialFragment f = new InterstitialFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTERSTITIAL, interstitialDto);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewElement = getArguments().getParcelable(INTERSTITIAL);
        View layout = inflater.inflate(R.layout.interstitial_fragment, container, false);
        // Binding has to come before loadImage, because adImage is only set by the binder.
        ButterKnife.bind(this, layout);
        loadImage();
        return layout;
    }

    @OnClick(R.id.ad_image)
    void onClickAdImage() {
        Activity currentActivity = getActivity();
        // getActivity returns null once the fragment is detached, and then a tap does nothing.
        if (currentActivity != null) {
            boolean inLandscapeMode = PaperApp.isInLandscapeMode(currentActivity);
            String link = viewElement.getMaterial(inLandscapeMode).getLink();
            // Only a non-empty link opens the browser and records the click; an ad without a link
            // ignores taps.
            if (StringUtils.isNotEmpty(link)) {
                InAppWebActivity.start(getActivity(), viewElement.getMaterial(inLandscapeMode).getLink());
                viewElement.trackInterstitialClicked(inLandscapeMode);
            }
        }
    }

    private void loadImage() {
        boolean inLandscapeMode = PaperApp.isInLandscapeMode(getActivity());
        MaterialDto material = viewElement.getMaterial(inLandscapeMode);
        // The image comes from a file under the download folder, named after the material id,
        // rather than from a URL.
        File materialFile = AssetUtil.interstitialMaterial(AssetUtil.getDownloadFolder(getActivity()), material
                .getId());
        Picasso.with(getActivity()).load(materialFile).into(adImage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }
}
