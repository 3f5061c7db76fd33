package mobi.zennotix.pellatix.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import mobi.zennotix.android.common.framework.app.ITPBaseActivity;
import mobi.zennotix.pellatix.common.R;
import mobi.zennotix.pellatix.common.interfaces.BaseActivityInterface;
import mobi.zennotix.pellatix.common.utils.IntentUtils;

/**
 * Phones are locked to portrait and the action bar shows home as up. The optional extension
 * receives lifecycle callbacks.
 */
public abstract class BaseActivity extends ITPBaseActivity {

    private BaseActivityInterface extension;
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets keep whatever orientation the manifest or sensor gives.
        checkOrientation();

        // This is null when the theme has no support action bar, so setup is skipped.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Passing null turns the lifecycle forwarding off again.
     */
    public void setBaseActivityExtension(BaseActivityInterface inExtension) {
        this.extension = inExtension;
    }

    public BaseActivityInterface getExtension() {
        // Unlike the lifecycle callbacks, this accessor requires an extension to have been set.
        if (extension == null) throw new IllegalArgumentException("No extension set on class: " + getClass().getSimpleName());
        return extension;
    }

    @Override
	protected void onPause() {
		super.onPause();
        // The extension runs after super, so the activity's own pause work comes first.
        if (extension != null) extension.onPause(this);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the activity reaches the extension; requestCode, resultCode and data are not passed
        // on.
        if (extension != null) extension.onActivityResult(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
        if (extension != null) extension.onResume(this);
	}
	
	@Override
    protected void onDestroy() {
        // Pending croutons are dropped so none is shown for this activity after it is destroyed.
        Crouton.cancelAllCroutons();
        super.onDestroy();
    }
	
	protected void checkOrientation() {
	    if (!is10inchTablet() && !is7inchTablet()) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	}

	/**
	 * This is whether the device is defined as a 7" tablet or not (see resources).
	 */
	public boolean is7inchTablet() {
		// The value comes from resources, so it can differ per resource qualifier.
		return getResources().getBoolean(R.bool.is_7inch_tablet);
	}
	
	/**
     * This is whether the device is defined as a 10" tablet or not (see resources).
     */
    public boolean is10inchTablet() {
        return getResources().getBoolean(R.bool.is_10inch_tablet);
    }


    /**
     * Return whether clicks on the "up" button in the action bar are handled.
     * Default: true.
     */
    protected boolean showHomeAsUp() { return true; }

    /**
     * Called if the user clicked on the "up" button (top left of the action bar),
     * but only if {@link #showHomeAsUp()} returns true.
     */
    public void onUpButtonClicked(){
        // When getParentActivityClass is not overridden, null is passed.
        IntentUtils.navigateUpToHome(this, getParentActivityClass());
    }

    /**
     * Overriding this method in a sub class allows to force an activity class to be used when calling IntentUtils.navigateUpToHome
     *
     * @return the activity class to navigate up to, or null
     */
    public Class<? extends Activity> getParentActivityClass() { return null; }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // When showHomeAsUp returns false, home clicks go to the default handling.
        if (item.getItemId() == android.R.id.home && showHomeAsUp()) {
            onUpButtonClicked();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void showCrouton(int messageResourceId, Style style) {
        // Only one crouton is shown at a time; a new one replaces anything queued.
        Crouton.cancelAllCroutons();
        Crouton.makeText(this, messageResourceId, style).show();
    }

    public void showToast(int messageResourceId) {
        // One Toast is reused, so repeated calls change its text instead of queuing more toasts.
        if (toast == null) {
            toast = Toast.makeText(this, messageResourceId, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            toast.setText(messageResourceId);
            toast.show();
        }
    }

}
