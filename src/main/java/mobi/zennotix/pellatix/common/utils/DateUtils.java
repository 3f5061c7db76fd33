/*
 * Converts API timestamps with a numeric zone offset to epoch milliseconds, and formats
 * milliseconds as a day/month/year publication date in the Belgian Dutch locale.
 */
package mobi.zennotix.pellatix.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class contains utility functions for date conversion
 */
public class DateUtils {
	private static final Locale locale = new Locale("nl", "BE");
	private final static SimpleDateFormat dateFormatPublicationDate = new SimpleDateFormat("dd/MM/yyyy", locale);
	private final static SimpleDateFormat dateFormatApi = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
	
	public static final long getDateInMilliseconds(final String inDate) {
		// This stays 0 when the input is null or fails to parse, so callers cannot tell those
		// cases from the epoch itself.
		long dateInMillis = 0;
		
		if(inDate != null) {
			try {
				Date date = dateFormatApi.parse(inDate);
				dateInMillis = date.getTime();
			} catch (ParseException e) { }
		}
		
		return dateInMillis;
	}
	
	public static final String getPublicationDate(final long inTimestamp) {
		return dateFormatPublicationDate.format(inTimestamp);
	}
}
