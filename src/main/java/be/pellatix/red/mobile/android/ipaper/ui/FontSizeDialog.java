/*
 * Settings dialog in which a seek bar picks a font-size percentage, computed as progress + 40. The
 * label previews that percentage at the size it would give the default font. The value is written
 * to preferences only when the dialog closes with a positive result.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseDialogPreference;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

public final class FontSizeDialog extends BaseDialogPreference {
	/**
	 * Progress 60 maps to 60 + 40 = 100%, which is the preview used when no saved value is read.
	 */
	private static final int DEFAULT_SEEK_BAR_VALUE = 60;
	public static final int MINIMUM_PERCENTAGE = 40;
	public static final String PERCENTAGE_SIGN = " %";

	private float defaultFontSize;
	private SeekBar seekBar;
	private TextView fontSizeLabel;
	/**
	 * Updated on every progress change, and it is the value written when the dialog is confirmed.
	 */
	private int resultedFontSizePercentage;

	public FontSizeDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		setDialogLayoutResource(R.layout.preferences_font_size_dialog);
		return super.onCreateDialogView();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		fontSizeLabel = (TextView) view.findViewById(R.id.font_size_dialog_textview);
		seekBar = (SeekBar) view.findViewById(R.id.font_size_slider);
		// This must be set before initializeSeekBar, because setSeekBarProgressText scales it.
		defaultFontSize = Preferences.getDefaultFontSize();
		initializeSeekBar();
		addSeekBarChangeListener();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A cancelled dialog leaves the stored percentage unchanged.
		if (positiveResult) {
			Preferences.FONT_SIZE_PERCENTAGE.setValue(getContext(), resultedFontSizePercentage);

			TrackingUtil.trackSettings("Aanpassen textsize", resultedFontSizePercentage);
		}

		super.onDialogClosed(positiveResult);
	}


	private void initializeSeekBar() {
		int currentValue = DEFAULT_SEEK_BAR_VALUE;

		try {
			Integer savedFontSize = (Integer) Preferences.FONT_SIZE_PERCENTAGE.getValue(getContext());
			// The saved percentage is turned back into progress; for example, a saved 120 gives
			// progress 80.
			currentValue = savedFontSize - MINIMUM_PERCENTAGE;
		} catch (NumberFormatException e) {
		}

		// setProgress may not trigger the listener (for example, when the value is unchanged), so
		// the label is set directly as well.
		seekBar.setProgress(currentValue);
		setSeekBarProgressText(currentValue);
	}

	private void addSeekBarChangeListener() {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setSeekBarProgressText(progress);
			}
		});
	}

	private void setSeekBarProgressText(final int progress) {
		resultedFontSizePercentage = progress + MINIMUM_PERCENTAGE;

		// For example, with a default of 16 and progress 20, the percentage is 60 and the preview
		// size is 16 × 0.6 = 9.6.
		float textSize = defaultFontSize * (resultedFontSizePercentage / 100.0f);
		fontSizeLabel.setText(resultedFontSizePercentage + PERCENTAGE_SIGN);
		fontSizeLabel.setTextSize(Preferences.getFontSizeType(), textSize);
	}
}
