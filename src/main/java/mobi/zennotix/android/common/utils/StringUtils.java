/*
 * String helpers: locale-aware case changes, regex link extraction, HTML entity decoding against a
 * fixed table, and removal of tabs and line breaks. The entity map is filled once at class load
 * and afterwards only read, by unescapeHTML.
 */
package mobi.zennotix.android.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StringUtils.
 */
public final class StringUtils {

	private StringUtils() {
		// Not used
	}

	/**
	 * Keys are whole entity names including '&' and ';', and values are the decoded text. Lookups
	 * are case-sensitive, so "&Eacute;" and "&eacute;" differ, and numeric forms such as "&#233;"
	 * are absent.
	 */
	private static HashMap<String, String> htmlEntities;

	static {
		StringUtils.htmlEntities = new HashMap<>();
		StringUtils.htmlEntities.put("&lt;", "<");
		StringUtils.htmlEntities.put("&gt;", ">");
		StringUtils.htmlEntities.put("&amp;", "&");
		StringUtils.htmlEntities.put("&quot;", "\"");
		StringUtils.htmlEntities.put("&agrave;", "\u00E0");
		StringUtils.htmlEntities.put("&Agrave;", "\u00C0");
		StringUtils.htmlEntities.put("&acirc;", "\u00E2");
		StringUtils.htmlEntities.put("&auml;", "\u00E4");
		StringUtils.htmlEntities.put("&Auml;", "\u00C4");
		StringUtils.htmlEntities.put("&Acirc;", "\u00C2");
		StringUtils.htmlEntities.put("&aring;", "\u00E5");
		StringUtils.htmlEntities.put("&Aring;", "\u00C5");
		StringUtils.htmlEntities.put("&aelig;", "\u00E6");
		StringUtils.htmlEntities.put("&AElig;", "\u00C6");
		StringUtils.htmlEntities.put("&ccedil;", "\u00E7");
		StringUtils.htmlEntities.put("&Ccedil;", "\u00C7");
		StringUtils.htmlEntities.put("&eacute;", "\u00E9");
		StringUtils.htmlEntities.put("&Eacute;", "\u00C9");
		StringUtils.htmlEntities.put("&egrave;", "\u00E8");
		StringUtils.htmlEntities.put("&Egrave;", "\u00C8");
		StringUtils.htmlEntities.put("&ecirc;", "\u00EA");
		StringUtils.htmlEntities.put("&Ecirc;", "\u00CA");
		StringUtils.htmlEntities.put("&euml;", "\u00EB");
		StringUtils.htmlEntities.put("&Euml;", "\u00CB");
		StringUtils.htmlEntities.put("&iuml;", "\u00EF");
		StringUtils.htmlEntities.put("&Iuml;", "\u00CF");
		StringUtils.htmlEntities.put("&ocirc;", "\u00F4");
		StringUtils.htmlEntities.put("&Ocirc;", "\u00D4");
		StringUtils.htmlEntities.put("&ouml;", "\u00F6");
		StringUtils.htmlEntities.put("&Ouml;", "\u00D6");
		StringUtils.htmlEntities.put("&oslash;", "\u00F8");
		StringUtils.htmlEntities.put("&Oslash;", "\u00D8");
		StringUtils.htmlEntities.put("&szlig;", "\u00DF");
		StringUtils.htmlEntities.put("&ugrave;", "\u00F9");
		StringUtils.htmlEntities.put("&Ugrave;", "\u00D9");
		StringUtils.htmlEntities.put("&ucirc;", "\u00FB");
		StringUtils.htmlEntities.put("&Ucirc;", "\u00DB");
		StringUtils.htmlEntities.put("&uuml;", "\u00FC");
		StringUtils.htmlEntities.put("&Uuml;", "\u00DC");
		// Decodes to an ordinary space, not a non-breaking one.
		StringUtils.htmlEntities.put("&nbsp;", " ");
		StringUtils.htmlEntities.put("&copy;", "\u00A9");
		StringUtils.htmlEntities.put("&reg;", "\u00AE");
		StringUtils.htmlEntities.put("&euro;", "\u20AC");
	}

	/**
	 * Lowercases the whole string, then uppercases the first char: "hELLO world" becomes "Hello
	 * world". Null and "" are returned unchanged.
	 */
	public static String capitalizeFirstLetter(final String inString, final Locale inLocale) {
		final String capitalize;
		if (inString == null || inString.length() < 1) {
			capitalize = inString;
		} else {
			final String temp = inString.toLowerCase(inLocale);
			capitalize = temp.substring(0, 1).toUpperCase(inLocale) + temp.substring(1);
		}

		return capitalize;
	}

	/**
	 * Splits on spaces only, lowercases and capitalizes each word, then rejoins with single
	 * spaces. Extra, leading and trailing spaces are therefore dropped: "  aB  cd " gives "Ab Cd".
	 * Tabs are not separators.
	 */
	public static String capitalizeWords(final String inString, final Locale inLocale) {
		final String capitalize;
		if (inString == null || inString.length() < 0) {
			capitalize = inString;
		} else {
			final StringBuilder formatted = new StringBuilder(inString.length());

			final StringTokenizer tok = new StringTokenizer(inString.toLowerCase(inLocale), " ");
			while (tok.hasMoreTokens()) {
				final String el = tok.nextToken();
				formatted.append(el.substring(0, 1).toUpperCase(inLocale)).append(el.substring(1));
				if (tok.hasMoreElements()) {
					formatted.append(' ');
				}
			}
			capitalize = formatted.toString();
		}

		return capitalize;
	}

	public static ArrayList<String> pullLinks(final String text) {
		final ArrayList<String> links = new ArrayList<>();

		final String regex = "\\(?\\b(http(s)?://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";

		final Pattern p = Pattern.compile(regex);
		final Matcher m = p.matcher(text);
		while (m.find()) {
			links.add(m.group());
		}
		return links;
	}

	/**
	 * Example: in "&a &lt;" the first candidate is the whole "&a &lt;", which is unknown, so
	 * scanning resumes at index 1. Then "&lt;" matches and the result is "&a <". The loop ends at
	 * the first '&' with no ';' after it.
	 */
	public static String unescapeHTML(String source) {
		int i;
		int j;
		int skip = 0;
		boolean continueLoop;
		do {
			continueLoop = false;
			// Check within source starting at skip
			i = source.indexOf("&", skip);
			// The entity candidate runs from this '&' to the first ';' after it. If it is not a
			// known entity, scanning resumes one char past the '&'; if it is, past its value.
			if (i > -1) {
				// Found idx of & char, look for next idx of ; char
				j = source.indexOf(";", i);
				// Whenever ';' is found, j is greater than i, because the search starts at the '&'
				// itself; -1 ends the loop.
				if (j > i) {
					// Found a ; char after, this might be an encoded char
					final String entityToLookFor = source.substring(i, j + 1);

					String value = StringUtils.htmlEntities.get(entityToLookFor);
					if (value != null) {
						source = source.substring(0, i)
								+ value
								+ source.substring(j + 1);
						// The value is not scanned again, so "&amp;lt;" gives "&lt;".
						skip = i + value.length();
						// Yes changed the input source
						continueLoop = true;
					} else if (value == null) {
						// & but not an escape sequence
						skip = i + 1;
						continueLoop = true;
					}
				}
			}
		} while (continueLoop);

		return source;
	}

	/**
	 * Removes every tab, newline and carriage return without inserting a space, so "a\nb" becomes
	 * "ab".
	 */
	public static String removeMakeupChars(final String source) {
		return source.replaceAll("(\\t|\\n|\\r)", "");
	}
}
