/*
 * Holds the two token parameter names, in lowercase with hyphens.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public interface Tokens {

	public static final String ACCESS_TOKEN = "access-token";
	public static final String REFRESH_TOKEN = "refresh-token";

}
