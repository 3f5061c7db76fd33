/*
 * Callback for code that is handed a Progressbar to update.
 */
package be.pellatix.red.mobile.android.ipaper.receiver;

import be.pellatix.red.mobile.android.ipaper.ui.views.Progressbar;

public interface ProgressbarHandler {
    
    void updateProgressbar(Progressbar progress);
}
