/*
 * Lets deeplink handling turn a query name into a constant key.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

/**
 * Maps deeplink parameter names to their constants.
 */
public class LinkingParameters {

	public static final String EMAIL = "EMAIL";
	public static final String PUB_DATE = "PUB_DATE";
	public static final String VOUCHER = "VOUCHER";
	
	/**
	 * Matching is exact and case-sensitive: pubdate gives PUB_DATE, while PubDate, unknown names
	 * or null give null.
	 */
	public static String getValue(String param){
		if ("pubdate".equals(param))
			return PUB_DATE;
		else if ("email".equals(param))
			return EMAIL;
		else if ("voucher".equals(param))
			return VOUCHER;
		else
			return null;
	}
}
