/*
 * Exercises the common library under Robolectric: NoConnectionLayout's retry button, the library
 * TextView's HTML and asset-font attributes, the advertising id lookup with and without Play
 * services, and the hash, file and HTML-unescape utilities. It also covers the blur
 * transformations and the ad view. Abstract library classes are tested through small subclasses at
 * the end that record their calls: GradualBlur logs each transition it is given and fails at
 * radius 0, and AdRow counts getSegment calls. The advertising tests rely on PaperApp having
 * started a lookup when the application was created, and they poll the preferences until a result
 * is stored.
 */
package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.FileUtils;
import mobi.zennotix.android.common.utils.StringUtils;
import mobi.zennotix.android.common.views.TextView;
import mobi.zennotix.pellatix.common.tasks.GetAdvertisingIdTask;
import mobi.zennotix.pellatix.common.utils.AbstractBlurTransformation;
import mobi.zennotix.pellatix.common.utils.AbstractGradualBlurTransformation;
import mobi.zennotix.pellatix.common.utils.HashUtils;
import mobi.zennotix.pellatix.common.views.AbstractAdView;
import mobi.zennotix.pellatix.common.views.NoConnectionLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The maker's common library: its views as a layout names them, the advertising id lookup. */
@RunWith(FreshAppRunner.class)
public class CommonLibraryTest {

    /**
     * Returned both by the fake service binder and by AdRow, and expected in the preferences after
     * a successful lookup.
     */
    private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    /**
     * The application Robolectric created; the advertising test casts it to PaperApp, so the
     * runner must supply one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void retryButtonCallsTheRefreshListener() {
        NoConnectionLayout layout = new NoConnectionLayout(app, Robolectric.buildAttributeSet().build());
        View retry = layout.findViewById(R.id.button_refresh);
        // This first click comes before any listener is set and must pass without error; only the
        // second click is recorded, with the button itself as argument.
        retry.performClick();
        List<View> clicks = new ArrayList<>();
        layout.setOnRefreshListener(clicks::add);
        retry.performClick();
        assertEquals(List.of(retry), clicks);
    }

    @Test
    public void textViewShowsItsHtmlInTheFontFromAssets() {
        // Attributes given as a layout would give them: HTML content, an asset path for the
        // typeface and a bold style.
        TextView text = new TextView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.itp_html, "Krant van <b>vandaag</b>")
                .addAttribute(R.attr.itp_typeface, "fonts/DejaVuSans.ttf")
                .addAttribute(R.attr.itp_textStyle, "bold").build());
        Spanned shown = (Spanned) text.getText();
        // The b tag becomes a bold StyleSpan covering exactly the word it wraps.
        StyleSpan bold = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals("vandaag", shown.subSequence(shown.getSpanStart(bold), shown.getSpanEnd(bold)).toString());
        assertEquals(Typeface.BOLD, bold.getStyle());
        // The shadow typeface records the asset path as its family name, which shows the font was
        // loaded from assets.
        assertEquals("fonts/DejaVuSans.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
    }

    @Test
    public void withoutPlayServicesTheAppStoresEmptyAdvertisingIds() {
        // The lookup the app started fails without Play services, yet it still stores both keys,
        // which is what ends the wait.
        waitForAdvertisingId();
        assertEquals("", Preferences.ADVERTISING_ID.getValueAsString(app));
        assertEquals("", Preferences.HASHED_ADVERTISING_ID.getValueAsString(app));
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void playServicesAdvertisingIdAndItsHashReachThePreferences() {
        waitForAdvertisingId(); // the lookup PaperApp started has failed: no Play Store yet
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // Installing a Play Store package and mapping the identifier service intent to the local
        // binder lets the library's bind call reach AdvertisingIdService.
        shadowOf(app.getPackageManager()).installPackage(playStore);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService());
        // Removing the key first makes the wait below cover this new task rather than return at
        // once on the earlier empty result.
        Preferences.startEditing(app).remove(Preferences.ADVERTISING_ID.name()).commit();
        new GetAdvertisingIdTask(app, (PaperApp) app).execute();
        waitForAdvertisingId();
        assertEquals(AD_ID, Preferences.ADVERTISING_ID.getValueAsString(app));
        assertEquals("5756ae9022b2ea1e", Preferences.HASHED_ADVERTISING_ID.getValueAsString(app));
    }

    @Test
    public void md5IsLowercaseHexOfAllSixteenBytes() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtils.toMd5Hash(""));
    }

    /** Runs the main looper until the advertising id lookup has stored its result, 10 seconds at most. */
    private void waitForAdvertisingId() {
        // A wall-clock deadline, because each pass both runs the main looper and sleeps so other
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!Preferences.getPreferences(app).contains(Preferences.ADVERTISING_ID.name())) {
            // Fails with this message after ten seconds without the key; contains is checked, so a
            // stored empty value also ends the wait.
            assertTrue("no advertising id stored", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            AndroidHost.sleep();
        }
    }

    /** Google Play services present and up to date on this device. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class PlayServicesAvailable {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // 0 is ConnectionResult.SUCCESS, the value that reports Play services as usable.
            return 0;
        }
    }

    /** Play services' advertising id service as its client calls it: 1 the id, 2 limit ad tracking (off). */
    private static final class AdvertisingIdService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Every call writes a no-exception header first; code 1 then gets the id string, and
            // any other code gets 0, meaning limit ad tracking is off.
            reply.writeNoException();
            if (code == 1) {
                reply.writeString(AD_ID);
            } else {
                reply.writeInt(0);
            }
            // True reports the transaction as handled.
            return true;
        }
    }

    @Test
    public void deleteDirOfNoFileDeletesNothing() {
        // A null directory yields false rather than throwing.
        assertFalse(FileUtils.deleteDir(null));
    }

    @Test
    public void anEscapedAmpersandIsUnescapedOnce() {
        // Only one level of escaping is removed: &amp;lt; becomes &lt;, not <.
        assertEquals("Tom &lt; Jerry &amp; co", StringUtils.unescapeHTML("Tom &amp;lt; Jerry &amp;amp; co"));
    }

    @Test
    public void entitiesBecomeTheirCharacters() {
        // Named entities become their characters, the euro sign and accented Latin letters
        // included.
        assertEquals("\u20ac 2 caf\u00e9 na\u00efve gar\u00e7on", StringUtils.unescapeHTML("&euro; 2 caf&eacute; na&iuml;ve gar&ccedil;on"));
    }

    @Test
    public void gradualBlurScalesItsBandAnewForEachShortBitmap() {
        GradualBlur blur = new GradualBlur(10);
        blur.transform(Bitmap.createBitmap(60, 400, Bitmap.Config.ARGB_8888));
        blur.transform(Bitmap.createBitmap(60, 400, Bitmap.Config.ARGB_8888));
        // Both 400 px bitmaps give 20, because the 40 px fade for an 800 px view scales to 40 *
        // 400 / 800 = 20. The second call recomputes it from the bitmap instead of scaling the
        // already scaled 20 down to 10.
        assertEquals(List.of(20, 20), blur.transitions);
    }

    @Test
    public void gradualBlursWithOtherRadiiAreCachedApart() {
        // The key must include the radius, so a cache keyed by it keeps results of different radii
        // apart.
        assertNotEquals(new GradualBlur(10).key(), new GradualBlur(20).key());
    }

    @Test
    public void aBlurThatFailsLeavesTheImageDrawable() {
        Bitmap photo = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        // getBlurredBitmap throws here; transform must catch this and return a bitmap that is not
        // recycled, so a view can still draw it.
        Bitmap shown = new AbstractBlurTransformation(app, 10) {
            @Override
            public Bitmap getBlurredBitmap(Context context, Bitmap small, int radius) {
                throw new IllegalStateException("no blur here");
            }
        }.transform(photo);
        assertFalse(shown.isRecycled());
    }

    @Test
    public void aGradualBlurThatFailsLeavesTheImageDrawable() {
        GradualBlur blur = new GradualBlur(0);
        assertFalse(blur.transform(Bitmap.createBitmap(60, 400, Bitmap.Config.ARGB_8888)).isRecycled());
        // The transition, 20 for this 400 px bitmap, is computed before the override throws at
        // radius 0.
        assertEquals(List.of(20), blur.transitions);
    }

    @Test
    public void adRowWithoutExtrasRequestsItsAdOnce() {
        // With a null position, getAdExtras returns null.
        AdRow row = new AdRow(null);
        row.bindData("kiosk");
        row.bindData("kiosk");
        // Binding the same data twice yields one getSegment call, counted here as one ad request.
        assertEquals(1, row.requests);
    }

    @Test
    public void adRowDetachedAndReattachedInAListRequestsANewAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdRow row = new AdRow("1");
        activity.setContentView(row);
        shadowOf(Looper.getMainLooper()).idle();
        row.bindData("kiosk");
        ((ViewGroup) row.getParent()).removeView(row);
        activity.setContentView(row);
        shadowOf(Looper.getMainLooper()).idle();
        row.bindData("kiosk");
        assertEquals(2, row.requests);
    }

    /** A gradual blur over the bottom 100 px (40 px fading in) of an 800 px image view; radius 0 fails. */
    private final class GradualBlur extends AbstractGradualBlurTransformation {
        /**
         * The transition passed to each call, in order.
         */
        final List<Integer> transitions = new ArrayList<>();

        GradualBlur(int radius) {
            // Passes view height 800, band 100, fade 40, then the radius under test.
            super(app, 800, 100, 40, radius);
        }

        @Override
        public Bitmap getGraduallyBlurredBitmap(Context context, Bitmap band, int radius, int transition) {
            transitions.add(transition);
            if (radius == 0) {
                throw new IllegalStateException("no blur here");
            }
            // A mutable copy instead of a real blur, which is enough for the transform to carry
            // on.
            return band.copy(Bitmap.Config.ARGB_8888, true);
        }

        @Override
        public Bitmap getBlurredBitmap(Context context, Bitmap band, int radius) {
            return band.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /** A 320x50 ad row in a list; its extras carry its position, or there are none. */
    private final class AdRow extends AbstractAdView<String> {
        private final String position;
        /**
         * Raised in getSegment and read by the ad tests.
         */
        int requests;

        AdRow(String position) {
            super(app);
            this.position = position;
        }

        @Override
        public String getSegment() {
            requests++;
            return null;
        }

        @Override
        public String getAdvertisingId() {
            return AD_ID;
        }

        @Override
        public Bundle getAdExtras(String data) {
            if (position == null) {
                return null;
            }
            Bundle extras = new Bundle();
            extras.putString("positie", position);
            return extras;
        }

        @Override
        public int getAdWidth(String data) {
            return 320;
        }

        @Override
        public int getAdHeight(String data) {
            return 50;
        }

        @Override
        public String getAdUnitId(String data) {
            // A fixed prefix plus the bound data, so "kiosk" gives "/6499/krant/kiosk".
            return "/6499/krant/" + data;
        }
    }
}
