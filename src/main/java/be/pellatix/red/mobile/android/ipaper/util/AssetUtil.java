/*
 * Builds File paths for downloaded content such as ads, kiosk thumbnails and previews, paper pages
 * and zips, article assets, interstitials and the help image. Each path is a download folder
 * joined with a relative string from the private builders, so the whole layout lives here. Ad
 * files are named by a prefix and the image URL's hashCode, and a lookup without the URL returns a
 * file that matches the prefix.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class AssetUtil {
    
    private static final String HIGHRES_JPG = "_highres.jpg";
    private static final String PAGES_PREVIEWS_ZIP = "pagePreviews.zip";
    private static final String ASSETS_PREVIEWS_ZIP = "assetPreviews.zip";
    private static final String PREVIEW_JPG = "_preview.jpg";
    private static final String THUMB_JPG = "_thumb.jpg";
    private static final String SPLASH_PREFIX = "splash_";
    private static final String POST_SPLASH_LAN_PREFIX = "post_splash_lan_";
    private static final String POST_SPLASH_POR_PREFIX = "post_splash_por_";

    public static File getDownloadFolder(Context ctx) {
        // API 23 and later keep downloads in internal app storage; older versions use the app's
        // external files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ctx.getFilesDir();
        } else {
            return ctx.getExternalFilesDir(null);
        }
    }

    public static File createSplashAd(Context ctx, String imageUrl) {
        // For a URL whose hashCode is -123, the path is kiosk/ads/splash_-123; a negative hash
        // keeps its minus sign in the name.
        return inDownloadFolder(getDownloadFolder(ctx), adsFolder() + SPLASH_PREFIX + imageUrl.hashCode());
    }

    public static File createPostSplashAd(Context ctx, String imageUrl, boolean isLandscape) {
        // Landscape and portrait use separate prefixes, so both images of one URL can exist side
        // by side.
        return isLandscape ? inDownloadFolder(getDownloadFolder(ctx), adsFolder() + POST_SPLASH_LAN_PREFIX + imageUrl.hashCode()) :
                inDownloadFolder(getDownloadFolder(ctx), adsFolder() + POST_SPLASH_POR_PREFIX + imageUrl.hashCode());
    }

    public static boolean splashAdExists(Context ctx, String imageUrl) {
        return createSplashAd(ctx, imageUrl).exists();
    }

    public static boolean postSplashAdExists(Context ctx, String imageUrl, boolean isLandscape) {
        return createPostSplashAd(ctx, imageUrl, isLandscape).exists();
    }

    public static File getSplashAd(Context ctx) {
        return getAd(ctx, SPLASH_PREFIX);
    }

    public static File getPostSplashAd(Context ctx, boolean isLandscape) {
        return isLandscape ? getAd(ctx, POST_SPLASH_LAN_PREFIX) : getAd(ctx, POST_SPLASH_POR_PREFIX);
    }

    /**
     * Returns the first file in the ads folder whose name starts with prefix, or null when the
     * folder is missing or nothing matches. listFiles gives no fixed order, so with several
     * matches it is not defined which file is returned. "splash_" does not match post_splash_
     * files, because startsWith checks only the start of the name.
     */
    private static File getAd(Context ctx, String prefix) {
        File adFolder = inDownloadFolder(getDownloadFolder(ctx), adsFolder());
        if (adFolder.exists()) {
            for (File file : adFolder.listFiles()) {
                if (file.getName().startsWith(prefix)) {
                    return file;
                }
            }
        }
        return null;
    }

    public static File kioskBookThumb(File downloadFolder, Long paperId, int bookSortNr) {
        // Paper 42 with book 3 gives kiosk/42/3_thumb.jpg, and the preview gives
        // kiosk/42/3_preview.jpg.
        return inDownloadFolder(downloadFolder, kioskBookAsset(paperId, bookSortNr) + THUMB_JPG);
    }

    public static File kioskBookPreview(File downloadFolder, Long paperId, int bookSortNr) {
        return inDownloadFolder(downloadFolder, kioskBookAsset(paperId, bookSortNr) + PREVIEW_JPG);
    }
    
    public static File paperFolder(File downloadFolder, long paperId) {
        return inDownloadFolder(downloadFolder, paperFolder(paperId));
    }

    public static File interstitialMaterial(File downloadFolder, long materialId) {
        return inDownloadFolder(downloadFolder, interstitialMaterialFolder(materialId));
    }
    
    public static File pagePreview(File downloadFolder, long paperId, long pageId) {
        // Paper 42 with page 7 gives papers/42/pages/7_preview.jpg; pageHighres gives
        // 7_highres.jpg in the same folder.
        return inDownloadFolder(downloadFolder, pageAsset(paperId, pageId) + PREVIEW_JPG);
    }

    public static File pagesPreviewsZip(File downloadFolder, long paperId) {
        // The page previews arrive as papers/42/pages/pagePreviews.zip, next to the page images.
        return inDownloadFolder(downloadFolder, pagesFolder(paperId) + PAGES_PREVIEWS_ZIP);
    }

    public static File assetsPreviewsZip(File downloadFolder, long paperId) {
        return inDownloadFolder(downloadFolder, assetsFolder(paperId) + ASSETS_PREVIEWS_ZIP);
    }
    
    public static File pageHighres(File downloadFolder, long paperId, long pageId) {
        return inDownloadFolder(downloadFolder, pageAsset(paperId, pageId) + HIGHRES_JPG);
    }

    public static File articleAssetPreview(File downloadFolder, long paperId, long assetId) {
        // Paper 42 with asset 9 gives papers/42/assets/9_preview.jpg.
        return inDownloadFolder(downloadFolder, articleAsset(paperId, assetId) + PREVIEW_JPG);
    }

    private static String kioskBookAsset(long paperId, int bookSort) {
        return kioskFolder(paperId) + "/" + bookSort;
    }

    public static File kioskFolder(File downloadFolder, long paperId) {
        return inDownloadFolder(downloadFolder, kioskFolder(paperId));
    }
    
    private static String kioskFolder(long paperId) {
        return "kiosk/" + paperId;
    }

    private static String adsFolder(){
        return "kiosk/ads/";
    }
    
    private static String interstitialMaterialFolder(long materialId) {
        return "interstitials/" + materialId;
    }

    private static String pagesFolder(long paperId) {
        return paperFolder(paperId) + "/pages/";
    }
    
    private static String pageAsset(long paperId, long pageId) {
        return pagesFolder(paperId) + pageId;
    }
    
    private static String assetsFolder(long paperId) {
        return paperFolder(paperId) + "/assets/";
    }

    private static String articleAsset(long paperId, long assetId) {
        return assetsFolder(paperId) + assetId;
    }
    
    private static String paperFolder(long paperId) {
        return "papers/" + paperId;
    }

    public static File helpFile(Context ctx){
        // Resolves to help/help_image in the download folder.
        return inDownloadFolder(getDownloadFolder(ctx), helpFile("help_image"));
    }

    private static String helpFile(String filename){
        return "help/" + filename;
    }

    private static File inDownloadFolder(File downloadFolder, String asset) {
        // Only builds the path; nothing is created on disk.
        return new File(downloadFolder, asset);
    }
    
    private AssetUtil() {
        // prevent instantiation
    }
}
