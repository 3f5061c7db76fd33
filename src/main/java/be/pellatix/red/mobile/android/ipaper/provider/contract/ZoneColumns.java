/*
 * Column names for zone rows, each holding a zone name and code with a sort order.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface ZoneColumns {

    String ID = "zone_id";
    String ZONE_NAME = "zone_name";
    String ZONE_CODE = "zone_code";
    String SORT_NR = "zone_sort_nr";
}
