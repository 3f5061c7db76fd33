/*
 * Shows one tall help image as a vertical stack of ImageViews inside a ScrollView. The decoded
 * bitmap is cut into horizontal strips no taller than SPLIT_HEIGHT pixels, and each strip is
 * scaled to the screen width when it is wider. The scroll offset is saved in onSaveInstanceState
 * and restored after the next layout pass, so recreating the activity keeps the reader's place.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseFragmentActivity;
import be.pellatix.red.mobile.android.ipaper.util.ScreenUtil;

/**
 * The Help activity, showing a large static image.
 * 
 * The image is divided into a number of pieces, because of the size of the image.
 */
public final class HelpActivity extends BaseFragmentActivity {
	/**
	 * Maximum strip height in pixels. For example, a 2500 px tall image gives ceil(2.5) = 3 strips
	 * of 1000, 1000 and 500 px.
	 */
	private static final int SPLIT_HEIGHT = 1000;
	private static final String SCROLL_POSITION = "scroll_position";
	private LinearLayout helpView;
	private ScrollView helpViewScrollView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		
		helpView = (LinearLayout) findViewById(R.id.help_pan_view);
		// The layout has to make the ScrollView the direct parent of help_pan_view for this cast
		// to succeed.
		helpViewScrollView = (ScrollView) helpView.getParent();

		Bitmap helpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pub_help_image);
		
		Bitmap[] pieces = splitBitmapIntoPieces(helpBitmap);

		// splitBitmapIntoPieces has already recycled the source, so this check keeps recycle from
		// being called a second time.
		if (!helpBitmap.isRecycled()) {
			helpBitmap.recycle();
		}

		// Adding views is done on the UI thread
		addBitmapPiecesToView(pieces);		
		
		scrollToPreviousPositionIfAvailable(savedInstanceState);
	}

	private void scrollToPreviousPositionIfAvailable(Bundle savedInstanceState) {
		final int scrollToY;
		if (savedInstanceState != null) {
			scrollToY = savedInstanceState.getInt(SCROLL_POSITION, 0);
		}
		else {
			scrollToY = 0;
		}
		
		// Posting delays the scroll until after layout; before that the content has no height, and
		// ScrollView clamps scrollTo to its content.
		helpViewScrollView.post(new Runnable() {
			@Override
			public void run() {
				helpViewScrollView.scrollTo(0, scrollToY);
			}
		});
	}
	
	private void addBitmapPiecesToView(Bitmap[] pieces) {
		Display display = ScreenUtil.getDisplay(HelpActivity.this);
		int screenWidth = ScreenUtil.getCurrentWidth(display);
		
		for (Bitmap bitmapPiece : pieces) {
			ImageView iv = new ImageView(this);

			iv.setImageBitmap(bitmapPiece);
			iv.invalidate();

			double imageWidth = bitmapPiece.getWidth();
			double imageHeight = bitmapPiece.getHeight();
			// For example, a 1440 × 1000 strip on a 720 px wide screen gives scale 0.5, so it is
			// shown at 720 × 500.
			double scale = screenWidth / imageWidth;

			RelativeLayout.LayoutParams imageViewParams;

			// If the image is bigger than the device screen we redefine its size
			if (imageWidth > screenWidth) {
				imageViewParams = new RelativeLayout.LayoutParams(screenWidth, (int) Math.round(scale * imageHeight));
			}
			else {
				imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}

			imageViewParams.setMargins(0, 0, 0, 0);

			helpView.addView(iv, imageViewParams);
		}
	}

	@Override
	protected void onDestroy() {
		if (helpView != null) {
			// Drops the image views that hold the strip bitmaps when the activity is destroyed.
			helpView.removeAllViews();
		}

		super.onDestroy();
	}
	
	@Override
    protected void onSaveInstanceState(final Bundle outState) {
		// scrollToPreviousPositionIfAvailable reads this back under the same key.
		outState.putInt(SCROLL_POSITION, helpViewScrollView.getScrollY());
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Shows the options menu without adding any items to it.
		return true;
	}

	public static void start(final Context ctx) {
		ctx.startActivity(new Intent(ctx, HelpActivity.class));
	}
	
	private Bitmap[] splitBitmapIntoPieces(Bitmap helpBitmap) {
		int width = helpBitmap.getWidth();
		int height = helpBitmap.getHeight();
		int numberOfPieces = (int) Math.ceil(height / ((double) HelpActivity.SPLIT_HEIGHT));

		Bitmap[] split = new Bitmap[numberOfPieces];
		
		for (int i = 0; i < split.length; i++) {
			int y = i * SPLIT_HEIGHT;
			// Only the last strip can be shorter than SPLIT_HEIGHT; it gets whatever height
			// remains.
			int currentHeight = Math.min(height - y, SPLIT_HEIGHT);			
			split[i] = Bitmap.createBitmap(helpBitmap, 0, y, width, currentHeight);
		}
		
		helpBitmap.recycle();
		return split;
	}	
}
