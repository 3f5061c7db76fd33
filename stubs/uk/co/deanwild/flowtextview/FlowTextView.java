// Stand-in for the FlowTextView library (text that flows around child views), which is not served
// here: a plain RelativeLayout with the constructors that TouchableFlowTextView calls.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Lays out its children as a RelativeLayout does.
 */
public class FlowTextView extends RelativeLayout {

    public FlowTextView(Context context) {
        super(context);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
