package mobi.zennotix.pellatix.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

import mobi.zennotix.pellatix.common.R;

/**
 * This class contains utility methods for intents.
 *
 */
public class IntentUtils {

	/**
	 * Finds the parent HomeActivity or loads it up from scratch.
	 * 
	 * @param inActivity
	 * @param inHomeActivity
	 */
	public static final void navigateUpToHome(final Activity inActivity, final Class<? extends Activity> inHomeActivity) {
		// Passes no extras.
		navigateUpToHome(inActivity, null, inHomeActivity);
	}

	/**
	 * Finds the parent HomeActivity or loads it up from scratch.
	 * 
	 * @param inActivity
	 * @param inExtras
	 * @param inHomeActivity
	 */
	public static final void navigateUpToHome(final Activity inActivity, final Bundle inExtras, final Class<? extends Activity> inHomeActivity) {

		if (inActivity != null) {
			Intent intent = NavUtils.getParentActivityIntent(inActivity);

			// getParentActivityIntent returns null when the manifest declares no parent for this
			// activity.
			if (intent == null)
				// if you do not declare home as parent of the child activity, we fallback to
				// just loading the given home activity
				intent = new Intent(inActivity, inHomeActivity);

			if (inExtras != null) {
				intent.putExtras(inExtras);
			}

			// This is true when the activity runs in another app's task. A new stack is built so
			// that back leads through home.
			if (NavUtils.shouldUpRecreateTask(inActivity, intent)) {
				/*
				 * The activity is NOT part of the task's back stack. So, we must recreate a task stack backstack for
				 * the new lower task.
				 */
				TaskStackBuilder.create(inActivity).addNextIntentWithParentStack(intent).startActivities();
			} else {
				// CLEAR_TOP reuses an existing home instance and finishes the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(inActivity, intent);
			}

			// apply the custom transition animation
			inActivity.overridePendingTransition(R.anim.anim_window_close_in, R.anim.anim_window_close_out);
		}
	}
}
