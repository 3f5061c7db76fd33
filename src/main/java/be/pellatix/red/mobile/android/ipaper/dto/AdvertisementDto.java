package be.pellatix.red.mobile.android.ipaper.dto;

/**
 * An article ad: its image URL and the size that sets its aspect ratio.
 */
public class AdvertisementDto {

    private final String imageUrl;
    private final int width;
    private final int height;

    public AdvertisementDto(String imageUrl, int width, int height) {
        this.imageUrl = imageUrl;
        this.width = width;
        this.height = height;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
