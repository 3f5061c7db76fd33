/*
 * Callback that receives a clicked section and the addToSemanticArea flag.
 */
package be.pellatix.red.mobile.android.ipaper.receiver;

import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;

public interface SemanticListener {

    void clickedSemanticButton(SectionDto section, boolean addToSemanticArea);
}
