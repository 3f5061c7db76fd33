/*
 * Immutable record of a downloaded paper: its id, hidden flag, zone code and publication date in
 * milliseconds.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

public final class DownloadedPaper {

    private final long id;
    private final boolean hidden;
    private final String zoneCode;
    /**
     * Publication time as a millisecond value, unlike the pubDate stored in HomePaperDto's values.
     */
    private final long pubDateInMs;

    public DownloadedPaper(long id, boolean hidden, String zoneCode, long pubDateInMs) {
        this.id = id;
        this.hidden = hidden;
        this.zoneCode = zoneCode;
        this.pubDateInMs = pubDateInMs;
    }

    public long getId() {
        return id;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getZoneCode() {
        return zoneCode;
    }

    public long getPubDateInMs() {
        return pubDateInMs;
    }
}
