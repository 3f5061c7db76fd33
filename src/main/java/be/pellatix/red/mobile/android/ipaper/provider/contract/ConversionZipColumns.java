/*
 * Column names for conversion rows that belong to a paper, each holding a type, a size and a URL,
 * ordered by SORT_NR.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface ConversionZipColumns {

    String ID = "conversion_id";
    String PAPER_ID = "conversion_paper_id";
    String SIZE = "conversion_size";
    String TYPE = "conversion_type";
    String URL = "conversion_url";
    String SORT_NR = "conversion_sort_nr";
}
