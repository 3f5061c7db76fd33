package be.pellatix.red.mobile.android.ipaper.util;

import be.pellatix.red.mobile.android.ipaper.constants.LinkingParameters;

import java.util.HashMap;
import java.util.Map;

public class DeeplinkUtil {

	private DeeplinkUtil() {
		// Util class
	}
	
	public static Map<String, String> parseDeeplink(final String deeplinkURL) {
		final Map<String, String> urlMap;
		// Null input returns null. A URL without a query string returns an empty map.
		if (deeplinkURL != null) {
			// Only the text between the first and second "?" is read as the query.
			final String[] urlElements = deeplinkURL.split("\\?");
			
			urlMap = new HashMap<>();
			if (urlElements.length > 1) {
				final String[] parameterList = urlElements[1].split("&");
				for (String parameter : parameterList) {
					String[] parameterElements = parameter.split("=");
					// Only keys known to LinkingParameters are kept, stored under the name it maps
					// them to. Values are not URL-decoded, a repeated key keeps its last value,
					// and a key without a value is left out, as if absent.
					String keyName = LinkingParameters.getValue(parameterElements[0]);
					if (keyName != null && parameterElements.length > 1) {
						urlMap.put(keyName, parameterElements[1]);
					}
				}
			}
		} else {
			urlMap = null;
		}
		
		return urlMap;
	}
}
