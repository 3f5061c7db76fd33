/*
 * Immutable holder of a single asset preview path.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

public class AssetDto {

    private final String assetPreviewPath;

    public AssetDto(String assetPreviewPath) {
        this.assetPreviewPath = assetPreviewPath;
    }

    public String getAssetPreviewPath() {
        return assetPreviewPath;
    }
}
