package be.pellatix.red.mobile.android.ipaper.exceptions;

/**
 * Thrown if the app version is deprecated.
 */
public class AppVersionDeprecatedException extends Exception
{
    /**
     * Constructor
     */
    public AppVersionDeprecatedException()
    {
    }
}
