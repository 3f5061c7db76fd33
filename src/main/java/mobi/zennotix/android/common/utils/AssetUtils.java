/*
 * Reads a whole text file from the app's assets into one String. The two-argument overload uses
 * UTF-8 and passes on to the charset overload, which opens the asset as a stream, wraps it in a
 * reader and a buffered reader, and joins the lines it reads; any failure yields null.
 */
package mobi.zennotix.android.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Utility class for assets
 */
public final class AssetUtils {

    private static final String TAG = AssetUtils.class.getSimpleName();
    /**
     * Charset used by the overload that takes no charset.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private AssetUtils() {
        // utility class
    }

    @Nullable
    public static String readStringFromAsset(@NonNull Context context,
                                             @NonNull String assetFilePath) {
        return readStringFromAsset(context, assetFilePath, DEFAULT_CHARSET);
    }

    @Nullable
    public static String readStringFromAsset(@NonNull Context context,
                                             @NonNull String assetFilePath,
                                             @NonNull Charset charset) {
        // Holds nothing if the asset is empty, so an empty asset returns "" rather than null.
        StringBuilder assetContent = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStream = context.getAssets().open(assetFilePath, AssetManager.ACCESS_STREAMING);
            inputStreamReader = new InputStreamReader(inputStream, charset);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators and none are added back, so "a\nb" comes back as
                // "ab".
                assetContent.append(line);
            }
            return assetContent.toString();
        } catch (Exception e) {
            // Any exception, including a missing asset, is logged here and turned into the null
            // result.
            Log.e(TAG, "readStringFromAsset error: " + e.getMessage(), e);
            return null;
        } finally {
            // The close calls run on both the success and failure returns; a wrapper that was
            // never built is still null here.
            IOUtils.close(inputStream);
            IOUtils.close(inputStreamReader);
            IOUtils.close(bufferedReader);
        }
    }
}
