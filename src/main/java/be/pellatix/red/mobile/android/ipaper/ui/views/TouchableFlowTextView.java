package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.deanwild.flowtextview.FlowTextView;

/**
 * A FlowTextView that ignores every setOnTouchListener call.
 */
public class TouchableFlowTextView extends FlowTextView {

	public TouchableFlowTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchableFlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchableFlowTextView(Context context) {
		super(context);
	}
	
	/**
	 * Every listener passed in is dropped, whatever its caller.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		//Put a non-op in place to override the default one in our parent class.
	}

}
