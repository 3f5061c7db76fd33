package mobi.zennotix.pellatix.common.utils;

/**
 * The PictureUtils class contains some utility functions related to pictures.
 */
public class PictureUtils
{
	/**
	 * Returns the picture aspect ratio for the given width and height.
	 * 
	 * @param inWidth picture width to calculate ratio
	 * @param inHeight picture height to calculate ratio
	 * @return picture aspect ratio
	 */
	public static double getRatio(double inWidth, double inHeight)
	{
		// Height over width, e.g. 1600x900 gives 0.5625. A zero width yields Infinity or NaN.
		return inHeight / inWidth;
	}
}
