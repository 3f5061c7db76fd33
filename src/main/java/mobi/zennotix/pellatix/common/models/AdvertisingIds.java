package mobi.zennotix.pellatix.common.models;

/**
 * The device's advertising id and its hashed form.
 */
public class AdvertisingIds {

    private final String advertisingId;
    private final String hashedAdvertisingId;

    public AdvertisingIds(String advertisingId, String hashedAdvertisingId) {
        this.advertisingId = advertisingId;
        this.hashedAdvertisingId = hashedAdvertisingId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getHashedAdvertisingId() {
        return hashedAdvertisingId;
    }
}
