package mobi.zennotix.pellatix.common.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import mobi.zennotix.android.common.utils.Log;

/**
 * Simple Picasso blur transformation.
 *
 */
public abstract class AbstractBlurTransformation implements Transformation {

	private Context context;
	private int blurRadius;

	public AbstractBlurTransformation(Context inContext, int inBlurRadius) {
		super();
		context = inContext;
		blurRadius = inBlurRadius;

	}

	@Override
	public Bitmap transform(Bitmap inBitmap) {
		Bitmap outputImage;
		try {
			// Blurring a copy at one sixth of the size cuts the work, e.g. 600x300 becomes 100x50.
			// Integer division turns sides under 6 pixels into 0, and the call then throws into
			// the catch.
			Bitmap small = Bitmap.createScaledBitmap(inBitmap,
													 inBitmap.getWidth() / 6,
													 inBitmap.getHeight() / 6,
													 false);
			outputImage = getBlurredBitmap(context, small, blurRadius);
			inBitmap.recycle();
			small.recycle();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
			outputImage = inBitmap;
		}
		return outputImage;
	}

	@Override
	public String key() {
		// Picasso caches by this key, so instances share one entry per image and radius.
		return "blur(" + blurRadius + ")";
	}

	/**
	 * This method returns a blurred version of the original image supplied as a parameter to this method.
	 * @param inContext
	 * @param inSmallImage a down scaled version of the image.
	 * @param inBlurRadius
	 * @return A blurred version of inSmallImage.
	 */
	abstract public Bitmap getBlurredBitmap(Context inContext, Bitmap inSmallImage, int inBlurRadius);

}
