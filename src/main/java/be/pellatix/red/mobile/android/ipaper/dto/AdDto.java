/*
 * Holds the shared state and tracking rules of an advertisement shown as a view element.
 * Subclasses supply the id and the click tracking. The base class keeps a clicked flag, two
 * read-time tracking labels (one per orientation) and the array of materials.
 * trackInterstitialClicked sets the flag. The next trackElapsedTime call after a rotation then
 * clears it, restarts the timer and skips the timing report.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.os.Parcel;

import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

public abstract class AdDto implements ViewElement {

    /**
     * Set only by trackInterstitialClicked and cleared only inside trackElapsedTime after a
     * rotation, so a click affects at most one timing report.
     */
    private boolean clicked = false;
    private final String landscapeReadTimeAction;
    private final String portraitReadTimeAction;
    protected MaterialDto[] materials;

    protected AdDto(String landscapeReadTimeAction, String portraitReadTimeAction) {
        this.landscapeReadTimeAction = landscapeReadTimeAction;
        this.portraitReadTimeAction = portraitReadTimeAction;
    }

    @Override
    public final void trackElapsedTime(boolean landscapeMode, boolean afterRotation, TimerUtil.Timer timer) {
        // After a rotation, trackView receives the opposite of landscapeMode, so the view is
        // reported once for the other orientation before any timing is sent.
        if (afterRotation) {
            trackView(!landscapeMode);
            if (isClicked()) {
                clicked = false; // a click ended this timing, so the elapsed time is not tracked
                TimerUtil.start(timer);// start again for actual tracking
                return;
            }
        }
        // This is reached when there was no rotation, or a rotation without a pending click; the
        // label is chosen by landscapeMode.
        TrackingUtil.trackTiming(getReadTimeAction(landscapeMode), timer.getElapsedSeconds());
    }

    private String getReadTimeAction(boolean landscape) {
        return landscape ? landscapeReadTimeAction : portraitReadTimeAction;
    }

    public abstract void doTrackInterstitialClicked(boolean inLandscapeMode);

    /**
     * Marks the interstitial as clicked and tracks the click.
     */
    public final void trackInterstitialClicked(boolean inLandscapeMode) {
        clicked = true;
        doTrackInterstitialClicked(inLandscapeMode);
    }

    public abstract long getId();

    public final void setMaterials(MaterialDto[] materials) {
        this.materials = materials;
    }

    public final MaterialDto getMaterial(boolean isLandscape) {
        return isLandscape ? getMaterialLandscape() : getMaterialPortrait();
    }

    public final MaterialDto getMaterialPortrait() {
        return getMaterial("PORTRAIT");
    }

    public final MaterialDto getMaterialLandscape() {
        return getMaterial("LANDSCAPE");
    }

    public final boolean isClicked() {
        return clicked;
    }

    /**
     * Compares orientations exactly and case-sensitively, and returns the first match. It returns
     * null when no material has that orientation, for example an array with only "PORTRAIT" asked
     * for "LANDSCAPE".
     */
    private MaterialDto getMaterial(String orientation) {
        for (MaterialDto material : materials) {
            if (material.getOrientation().equals(orientation)) {
                return material;
            }
        }
        return null;
    }

    public final void parcelToMaterials(Parcel parcel) {
        // The count read first sets the array length that readTypedArray fills, so the writer must
        // put an int count before the typed array.
        materials = new MaterialDto[parcel.readInt()];
        parcel.readTypedArray(materials, MaterialDto.CREATOR);
    }
}
