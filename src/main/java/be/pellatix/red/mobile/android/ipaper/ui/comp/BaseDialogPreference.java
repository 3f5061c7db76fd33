/*
 * Dialog preference whose OK and Cancel button labels come from the RString lookup, using the
 * preference's context.
 */
package be.pellatix.red.mobile.android.ipaper.ui.comp;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.util.RString;

public class BaseDialogPreference extends DialogPreference
{
	private static final RString RES = RString.getInstance();
	
	public BaseDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPositiveButtonText(getString(R.string.ok));
		setNegativeButtonText(getString(R.string.cancel));
	}
	
	private String getString(final int resourceId)
	{
		// The shared RString instance resolves the id against the current context.
		return RES.get(getContext(), resourceId);
	}
}
