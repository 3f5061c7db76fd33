package mobi.zennotix.pellatix.common.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * Contains some utility methods to minimize boilerplate code.
 *
 */
public class CustomActionbarUtils {

	/**
	 * Returns a transitionDrawable based on two drawables.
	 * @param inStartDrawable
	 * @param inEndDrawable
	 * @return
	 */
	public static TransitionDrawable createTransitionDrawableWithTwoDrawables(
			Drawable inStartDrawable, Drawable inEndDrawable) {
		Drawable[] drawables = new Drawable[]{inStartDrawable, inEndDrawable};
		// The TransitionDrawable fades from the first layer to the second, so the start drawable
		// must come first.
		return new TransitionDrawable(drawables);
	}

	/**
	 * Sets the up icon.
	 * @param inActivity
	 * @param inResourceId
	 */
	public static void setBackButtonIcon(Activity inActivity, int inResourceId) {
		int upId = getBackButtonIconId(inActivity);

		// getIdentifier returns 0 when the framework has no "up" id, so nothing is changed then.
		if(upId > 0) {
			ImageView up = (ImageView) inActivity.findViewById(upId);
			up.setImageResource(inResourceId);
		}
	}

	/**
	 * Sets the up icon.
	 * @param inActivity
	 * @param inDrawable
	 */
	public static void setBackButtonIcon(Activity inActivity, Drawable inDrawable) {
		int upId = getBackButtonIconId(inActivity);

		if(upId > 0) {
			ImageView up = (ImageView) inActivity.findViewById(upId);
			up.setImageDrawable(inDrawable);
		}
	}

	/**
	 * Returns the resourceId of the back button.
	 * @param inActivity
	 * @return
	 */
	public static int getBackButtonIconId(Activity inActivity) {
		// This looks up the framework's "up" view id by name at runtime; inActivity is not used.
		return Resources.getSystem().getIdentifier("up", "id", "android");
	}

}
