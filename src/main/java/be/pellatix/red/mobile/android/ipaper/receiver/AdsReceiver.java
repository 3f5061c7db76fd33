/*
 * Carries splash-availability notices over the local broadcast channel. The static factories build
 * intents with the prefixed action and the reload time, and onReceive routes each intent to the
 * handler's splash or post-splash method according to the post-splash flag.
 */
package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

public final class AdsReceiver extends LocalReceiver<AdsHandler> {

    private static final String AD_HANDLER = getUri("AD_HANDLER");
    private static final String TIME = getUri("TIME");
    private static final String POST_SPLASH = getUri("POST_SPLASH");

    public static Intent createSplashIntent(int reloadTime) {
        Intent result = new Intent(AD_HANDLER);
        result.putExtra(TIME, reloadTime);
        return result;
    }

    public static Intent createPostSplashIntent(int reloadTime) {
        // A post-splash intent is a splash intent plus the flag, so both kinds share one action
        // and one registered filter.
        return createSplashIntent(reloadTime).putExtra(POST_SPLASH, true);
    }

    public AdsReceiver(AdsHandler handler) {
        super(handler, AD_HANDLER);
    }

    @Override
    protected void onReceive(AdsHandler handler, Context context,
            Intent intent) {
        // An intent without a time passes Constants.UNKNOWN_INT on to the handler.
        int time = intent.getIntExtra(TIME, Constants.UNKNOWN_INT);
        if (intent.getBooleanExtra(POST_SPLASH, false)) {
            handler.handlePostSplashAvailable(time);
        } else {
            handler.handleSplashAvailable(time);
        }
    }
}
