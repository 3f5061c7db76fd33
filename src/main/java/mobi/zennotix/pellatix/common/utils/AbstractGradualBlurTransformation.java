package mobi.zennotix.pellatix.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mobi.zennotix.android.common.utils.Log;

/**
 * Picasso blur transformation which produces a gradual blurred bitmap transition based on three parameters:
 * - The height the blurred view should have.
 * - The height of the blur transition
 * - The radius of the blur
 */
public abstract class AbstractGradualBlurTransformation implements Transformation {

	private Context context;
	private int blurHeight;
	private int blurTransitionRange;
	private int blurRadius;
	private int imageViewHeight;

	/**
	 * Creates a new instance of an AbstractGradualBlurTransformation.
	 * 
	 * @param inContext
	 * @param inImageViewHeight The imageView height in pixels
	 * @param inBlurHeight The height of the blurred view in pixels
	 * @param inBlurTransitionRange The height of the blur transition in pixels
	 * @param inBlurRadius The radius of the blur in pixels
	 */
	public AbstractGradualBlurTransformation(Context inContext, int inImageViewHeight,
			int inBlurHeight, int inBlurTransitionRange, int inBlurRadius) {
		super();
		context = inContext;
		imageViewHeight = inImageViewHeight;
		// The crop covers the fully blurred band plus the transition above it, e.g. 100 + 40 = 140
		// rows.
		blurHeight = inBlurHeight + inBlurTransitionRange; //Add the transition range to the blur height
		blurTransitionRange = inBlurTransitionRange;
		blurRadius = inBlurRadius;

	}

	@SuppressLint("NewApi")
	@Override
	public Bitmap transform(final Bitmap inBitmap) {
		Bitmap outputImage;
		int blurHeight = this.blurHeight;
		int blurTransitionRange = this.blurTransitionRange;
		//Catch everything so a failing blur never breaks the image loading.
		try {
			//In case the bitmap height is smaller than the imageView height we need to calculate the relative height of the blur height and transition depending on this ratio.
			if (inBitmap.getHeight() < imageViewHeight){
				// Both heights are scaled by the bitmap-to-view ratio, e.g. a 400 px bitmap in an
				// 800 px view turns 140 into 70 and 40 into 20. Only local copies are scaled, so each
				// call on this instance starts from the values it was built with.
				double ratio = (double)inBitmap.getHeight() / imageViewHeight;
				blurHeight = (int)(blurHeight * ratio);
				blurTransitionRange = (int)(blurTransitionRange * ratio);
			}

			//Crop the last "blurHeight" pixels.
			Bitmap sourceBitmap = Bitmap.createBitmap(inBitmap, 0, inBitmap.getHeight() - blurHeight, inBitmap.getWidth(), blurHeight);

			//Round-trip the cropped part through PNG compression before blurring it.
			ByteArrayOutputStream compressedBytes = new ByteArrayOutputStream();
			// PNG ignores the quality value; the decode gives a separate bitmap that does not
			// depend on inBitmap.
			sourceBitmap.compress(Bitmap.CompressFormat.PNG, 50, compressedBytes);
			Bitmap bitmapToBlur = BitmapFactory.decodeStream(new ByteArrayInputStream(compressedBytes.toByteArray()));
			sourceBitmap.recycle();

			//Check whether we can set the alpha at all.
			if (SDKUtils.isBitmapAlphaAvailable()){

				//Create the output image.
				outputImage = inBitmap.copy(Bitmap.Config.ARGB_8888, true);

				//Create a canvas.
				Canvas canvas = new Canvas(outputImage);

				//Apply the gradual blur.
				bitmapToBlur.setHasAlpha(true);
				// Alpha is enabled first so the gradual blur can fade in through transparency over
				// the transition range.
				Bitmap blurredBitmap = getGraduallyBlurredBitmap(context, bitmapToBlur, blurRadius, blurTransitionRange);
				bitmapToBlur.recycle();
				
				//Draw the blurred view ontop of the image.
				Paint paint = new Paint();
				Rect src = new Rect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight());
				// The blurred strip goes back over the bottom blurHeight rows, so the transition
				// band lies over the sharp image.
				Rect dst = new Rect(0, outputImage.getHeight() - blurHeight, outputImage.getWidth(), outputImage.getHeight());
				canvas.drawBitmap(blurredBitmap, src, dst, paint);
				blurredBitmap.recycle();
				inBitmap.recycle();
			} else {
				outputImage = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(),Bitmap.Config.ARGB_8888);

				//Create a canvas.
				Canvas canvas = new Canvas(outputImage);

				//Calculate the regular portion of the image that has to be visible (NON-BLURRED)
				Rect src = new Rect(0, 0, inBitmap.getWidth(), inBitmap.getHeight() - (blurHeight - blurTransitionRange));

				//Cut and paste this portion in the newly created outputImage.
				Paint paint = new Paint();
				// The same rect as source and destination copies these rows to their original
				// position.
				canvas.drawBitmap(inBitmap, src, src, paint);

				//Without alpha support the cropped part is blurred as a whole.
				Bitmap gradualBitmap = getBlurredBitmap(context, bitmapToBlur, blurRadius);
				bitmapToBlur.recycle();

				//Draw the blurred view ontop of the image.
				paint = new Paint();
				src = new Rect(0, 0, gradualBitmap.getWidth(), gradualBitmap.getHeight());
				// The whole blurred strip (blurHeight rows) is squeezed into the bottom
				// (blurHeight - transition) rows, with no fade.
				Rect dst = new Rect(0, outputImage.getHeight() - (blurHeight - blurTransitionRange), outputImage.getWidth(), outputImage.getHeight());
				canvas.drawBitmap(gradualBitmap, src, dst, paint);
				gradualBitmap.recycle();
				inBitmap.recycle();
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
			outputImage = inBitmap;
		}

		return outputImage;
	}

	@Override
	public String key() {
		// The key names the heights and radius, so the cache tells different ones apart.
		return "gradualBlur(" + imageViewHeight + "," + blurHeight + "," + blurTransitionRange + "," + blurRadius + ")";
	}

	/**
	 * This method returns a gradually blurred version of the original bitmap supplied as a parameter.
	 * @param inContext
	 * @param inNormalBitmap
	 * @param inBlurRadius
	 * @param inBlurTransitionRange
	 * @return
	 */
	public abstract Bitmap getGraduallyBlurredBitmap(Context inContext, Bitmap inNormalBitmap, int inBlurRadius, int inBlurTransitionRange);

	/**
	 * This method returns a blurred version of the original bitmap supplied as a parameter.
	 * @param inContext
	 * @param inNormalBitmap The bitmap to be blurred
	 * @param inBlurRadius
	 * @return
	 */
	abstract public Bitmap getBlurredBitmap(Context inContext, Bitmap inNormalBitmap, int inBlurRadius);

}
