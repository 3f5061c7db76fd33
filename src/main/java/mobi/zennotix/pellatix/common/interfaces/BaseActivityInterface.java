package mobi.zennotix.pellatix.common.interfaces;

import mobi.zennotix.pellatix.common.activities.BaseActivity;

/**
 * Extension of a {@link BaseActivity}, which forwards its lifecycle calls after its own work.
 */
public interface BaseActivityInterface {

    void onPause(BaseActivity activity);

    /**
     * Only the activity is passed, not the request code, result code or data.
     */
    void onActivityResult(BaseActivity activity);

    void onResume(BaseActivity activity);
}
