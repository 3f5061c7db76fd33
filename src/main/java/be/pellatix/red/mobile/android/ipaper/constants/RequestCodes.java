/*
 * Holds distinct request codes 0 to 2 for three result kinds.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public interface RequestCodes {
	int ARTICLE_RESULT = 0;
	int SEMANTIC_RESULT = 1;
	int ZONE_RESULT = 2;
}
