/*
 * Builds the backend web-service URLs from string resources. Every URL starts from baseUrl, which
 * adds a fixed service path to the host resource, then adds an endpoint path and, for some
 * endpoints, the pub_id resource as the publication-id query parameter. A Context is needed only
 * to read resources and, for the refresh URL, the stored refresh token.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

import android.content.Context;

import be.pellatix.red.mobile.android.R;

public final class BackendSettings {
    private BackendSettings() {
    }

    public static String refreshTokenUrl(final Context context) {
        // The token comes from Preferences, which returns its empty-string default when nothing is
        // stored, so the refresh-token query value is then empty.
        return baseUrl(context) + "account/accesstoken?refresh-token=" + Preferences.REFRESH_TOKEN.getValueAsString(context) + "&publication-id=" + context.getString(R.string.pub_id);
    }

    public static String migrateCapsUserUrl(final Context context) {
        return baseUrl(context) + "account/authenticate";
    }

    public static String basePaymentV3Url(final Context context) {
        return baseUrl(context) + "v3/" + context.getString(R.string.pub_id) + "/paper/";
    }

    public static String ssoLoginUrl(final Context context) {
        return ssoUrl("login", context);
    }

    public static String ssoLogoutUrl(final Context context) {
        return ssoUrl("logout", context);
    }

    public static String ssoAccessTokenUrl(final Context context) {
        return baseUrl(context) + "account/accesstoken";
    }


    /**
     * The host resource comes first, so it must not end with a slash or the path gets a double
     * one.
     */
    protected static String baseUrl(final Context context) {
        return context.getString(R.string.dmz_url) + "/ipaper-ws/ws/";
    }

    /**
     * Login and logout differ only in the type segment, so type login gives baseUrl plus
     * account/login followed by the publication-id query.
     */
    protected static String ssoUrl(final String type, final Context context) {
        return baseUrl(context) + "account/" + type + "?publication-id=" + context.getString(R.string.pub_id);
    }
}
