package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.view.Display;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * Utility class for dealing with Bitmaps
 */
public class BitmapUtil
{

    /**
     * 5 MiB, or 5,242,880 bytes. The image loader's memory cache uses the same size.
     */
    private static final int DEFAULT_DISC_CACHE_SIZE = 1024 * 1024 * 5;
    private static final int DEFAULT_MEMORY_CACHE_SIZE = 1024 * 1024 * 5;

    /**
     * Gets the singleton ImageLoader instance.
     *
     * @param context calling activity
     * @return ImageLoader singleton instance
     */
    public static ImageLoader getImageLoader(final Context context)
    {
        final ImageLoader imageLoader = ImageLoader.getInstance();

        // The loader is a process-wide singleton, so only the first call configures it. The
        // context of later calls is ignored.
        if (!imageLoader.isInited())
        {
            imageLoader.init(new ImageLoaderConfiguration.Builder(context)
                    .diskCacheSize(DEFAULT_DISC_CACHE_SIZE)
                    .memoryCache(new LRULimitedMemoryCache(DEFAULT_MEMORY_CACHE_SIZE))
                    .denyCacheImageMultipleSizesInMemory()
                    .build());
        }

        return imageLoader;
    }

    /**
     * Each call builds a fresh options object that caches images both in memory and on disk.
     */
    public static DisplayImageOptions getDisplayImageOption()
    {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Create options, calculating sample size to fit display dimensions.
     *
     * @param imagePath absolute path to image
     * @param context   calling context
     * @return Options for filling in data fetched using a Bitmap
     */
    public static Options createOptions(final String imagePath, final Context context)
    {
        final Display display = ScreenUtil.getDisplay(context);
        // The current display size is the bounding box the image is sampled down to fit.
        final Integer maxWidth = ScreenUtil.getCurrentWidth(display);
        final Integer maxHeight = ScreenUtil.getCurrentHeight(display);
        return createOptions(imagePath, maxWidth, maxHeight);
    }

    /**
     * Generate options. Width will be calculated based on max height (using image ratio) in case none is entered
     *
     * @param imagePath absolute path to image
     * @param maxWidth  maximum desired width of decoded image. Will be calculated based on height and ratio if null
     * @param maxHeight maximum desired height of decoded image
     * @return BitmapFactory.Options describing needed options
     */
    public static Options createOptions(final String imagePath, final Integer maxWidth, int maxHeight)
    {
        // Only the header is read here. outWidth and outHeight are filled in and no pixels are
        // allocated.
        final Options options = createJustDecodeBoundsOptions(imagePath);

        int reqWidth;
        int reqHeight = maxHeight;

        if (maxWidth == null)
        {
            // The width keeps the image's aspect ratio. Example: a 2000x3000 image with maxHeight
            // 1000 gives ratio 3 and reqWidth 666.
            final float ratio = (float) options.outHeight / (float) maxHeight;
            reqWidth = (int) (options.outWidth / ratio);
        }
        else
        {
            reqWidth = maxWidth;
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds is false again, so passing these options to decodeFile returns real
        // pixels, downsampled by inSampleSize.
        return options;
    }

    /**
     * Decode a bitmap without scaling, matching the current device display dimensions.
     *
     * @param imagePath absolute path to image
     * @param context   calling activity
     * @return Bitmap scaled to current display dimensions
     */
    public static Bitmap decodeBitmapUnscaledForDisplayDimensions(String imagePath, Context context)
    {
        final Options options = createOptions(imagePath, context);

        return decodeBitmapUnscaled(imagePath, options);
    }

    public static Bitmap decodeBitmapUnscaled(String imagePath, Options options)
    {
        // This turns off density scaling, so only inSampleSize shrinks the image. It changes the
        // caller's options object.
        options.inScaled = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Decode a downsampled bitmap matching the given dimensions. Width will be calculated based on height and ratio.
     *
     * @param imagePath absolute path to image
     * @param reqHeight maximum desired height of decoded image
     * @return Bitmap scaled to fit given dimensions
     */
    public static Bitmap decodeSampledBitmap(String imagePath, int reqHeight)
    {
        // A null width makes the width follow from reqHeight and the image's own ratio.
        final Options options = createOptions(imagePath, null, reqHeight);
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Computes inSampleSize based on described BitmapFactor$Options for fast downsampling.
     *
     * @param options     options describing size/source of bitmap.
     * @param reqWidth    desired width
     * @param reqHeight   desired height
     * @return inSampleSize, either 1, or the rounded-down ratio of the image's largest side to its fitted size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // These steps compute the largest box with the image's aspect ratio that fits inside
        // reqWidth x reqHeight.
        final float reqRatio = (float) reqWidth / (float)reqHeight;
        final float imgRatio = (float) width / (float)height;
        float fittedWidth = reqWidth;
        float fittedHeight = reqHeight;

        // determine most fitting scaling
        if (reqRatio < imgRatio)
        {
            // limit image height to requested max height
            fittedHeight = (float) reqWidth / imgRatio;
        }
        else
        {
            // limit image width to requested max width
            fittedWidth = (float) reqHeight * imgRatio;
        }

        // An image that already fits the box keeps inSampleSize 1.
        if (height > fittedHeight || width > fittedWidth)
        {
            // Only the longer side sets the factor. Example: a 4000x2000 image in a 1080x1920 box
            // gives a box height of 540 and floor(4000/1080) = 3. The decoder rounds that down to
            // a power of two, which is 2.
            if (width > height)
            {
                // Calculate ratios of height and width to requested height and width
                final int widthRatio = (int) Math.floor((float)width / fittedWidth);
                inSampleSize = widthRatio;
            }
            else
            {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = (int) Math.floor((float)height / fittedHeight);
                inSampleSize = heightRatio;
            }
        }

        return inSampleSize;
    }

    /**
     * Class for holding width and height data for an image.
     */
    public static class Dimension
    {
        private int width;
        private int height;

        public void setWidth(int width)
        {
            this.width = width;
        }

        public void setHeight(int height)
        {
            this.height = height;
        }

        public int getHeight()
        {
            return height;
        }

        public int getWidth()
        {
            return width;
        }
    }

    /**
     * Use Options to create a Dimension for an image given by file.
     *
     * @param fileOrPath file reference to the fetched image
     * @return a Dimension describing the original image dimensions
     */
    public static Dimension decodeBitmapToGetDimensions(File fileOrPath)
    {
        Dimension dim = new Dimension();
        // When the file cannot be decoded, BitmapFactory sets both outWidth and outHeight to -1,
        // and the Dimension reports them as they are.
        Options options = createJustDecodeBoundsOptions(fileOrPath.toString());
        dim.setWidth(options.outWidth);
        dim.setHeight(options.outHeight);
        return dim;
    }

    /**
     * Creates options that can be fed to a BitmapFactory.decodeN method to get only the bounds (dimensions) of an image
     *
     * @param imagePath absolute path to image
     * @return Options with only bounds (dimensions) for an image
     */
    private static Options createJustDecodeBoundsOptions(String imagePath)
    {
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the return value is null. The result lives only in the
        // options.
        BitmapFactory.decodeFile(imagePath, options);
        return options;
    }

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private BitmapUtil()
    {
        // util class
    }

}
