/*
 * Column names for paper rows, covering publication and zone details, the preview URL, download
 * date and state, kiosk and hidden flags, and links to a parent paper and an update paper.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface PaperColumns {

    String ID = "paper_id";
    String PARENT_ID = "paper_parent_id";
    String PRODUCT_ID = "paper_product_id";
    String PUB_NAME = "paper_pub_name";
    String ZONE_NAME = "paper_zone_name";
    String ZONE_CODE = "paper_zone_code";
    String PUB_DATE = "paper_pub_date";
    String PREVIEW_URL = "paper_preview_url";
    String DMZ_ID = "paper_dmz_id";
    String DOWNLOAD_DATE = "paper_download_date";
    String DOWNLOAD_STATE = "paper_download_state";
    String AVAILABLE_IN_KIOSK = "paper_available_in_kiosk";
    String HIDDEN = "paper_hidden";
    String UPDATE_PAPER_DMZ_ID = "paper_update_paper_dmz_id";
}
