/*
 * Checks that a char sequence is non-empty and matches in full the Android Patterns regex for an
 * email address, web URL or phone number; null and "" give false.
 */
package mobi.zennotix.android.common.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Validator.
 */
public final class Validator {

	private Validator() {
		// Not permitted
	}

	public static boolean isValidEmail(final CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public static boolean isValidUrl(final CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.WEB_URL.matcher(target).matches();
	}

	public static boolean isValidPhoneNumber(final CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
	}
}
