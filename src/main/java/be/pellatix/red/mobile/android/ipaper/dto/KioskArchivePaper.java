/*
 * Kiosk archive list entry with paper id, publication date text, download state, thumbnail path
 * and zone name. It implements Checkable so a list can select it.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.widget.Checkable;

public class KioskArchivePaper implements Checkable {

    private final Long paperId;
    private final String pubDate;
    private final int downloadState;
    private final String thumbPath;
    private final String zoneName;
    /**
     * Starts false and changes only through setChecked and toggle.
     */
    private boolean checked;

    public KioskArchivePaper(Long paperId, String pubDate, int downloadState, String thumbPath, String zoneName) {
        this.paperId = paperId;
        this.pubDate = pubDate;
        this.downloadState = downloadState;
        this.thumbPath = thumbPath;
        this.zoneName = zoneName;
    }

    public Long getPaperId() {
        return paperId;
    }

    public String getPubDate() {
        return pubDate;
    }

    public int getDownloadState() {
        return downloadState;
    }

    /**
     * Prefixes "file:" to the stored path, so "/data/t.jpg" becomes "file:/data/t.jpg". A null
     * path gives "file:null".
     */
    public String getThumbPath() {
        return "file:" + thumbPath;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Flips the current selection, so two calls restore the original state.
     */
    public void toggle() {
        checked = !checked;
    }
}
