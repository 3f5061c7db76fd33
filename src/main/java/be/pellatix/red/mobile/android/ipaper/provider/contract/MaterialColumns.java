/*
 * Column names for interstitial materials, which InterstitialDao finds through INTERSTITIAL_DMZ_ID
 * and removes, along with their downloaded files, once no position uses that interstitial.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface MaterialColumns {

    String ID = "material_id";
    String INTERSTITIAL_DMZ_ID = "material_interstitial_dmz_id";
    String ORIENTATION = "material_orientation";

    String WIDTH = "material_width";
    String HEIGHT = "material_height";

    String URL = "material_url";
    String LINK = "material_link";

}
