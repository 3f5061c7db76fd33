package mobi.zennotix.pellatix.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

/**
 * Simple Picasso circletransformation
 */
public class CircleTransformation implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		//Create a new paint
		Paint paint = new Paint();
		paint.setAntiAlias(true);


		int outerRadius;

		// The radius is half the shorter side, e.g. 300x200 gives 100 and a 200x200 output.
		if (source.getHeight() > source.getWidth()) {
			outerRadius = source.getWidth() / 2;
		} else {
			outerRadius = source.getHeight() / 2;
		}


		//Create a new bitmap. By convention we use ARGB_8888, since it's the only one that definitely supports an alpha channel.
		Bitmap output = Bitmap.createBitmap(outerRadius * 2, outerRadius * 2, Bitmap.Config.ARGB_8888);

		//Create a new canvas with the created bitmap ans start drawing on it.
		Canvas canvas = new Canvas(output);

		//Draw a circle 
		canvas.drawCircle(outerRadius, outerRadius, outerRadius, paint);

		//apply the source bitmap to the circle
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// This takes the top-left square of the source, not its centre, e.g. columns 0 to 200 of a
		// 300-wide image.
		Rect rect = new Rect(0, 0, outerRadius * 2, outerRadius * 2);
		canvas.drawBitmap(source, rect, rect, paint);

		//recycle the source bitmap
		source.recycle();

		//return the final bitmap
		return output;
	}

	@Override
	public String key() {
		return "circle_next_article()";
	}
}
