package mobi.zennotix.android.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ListUtils, utilities related to List<Object>
 */
public final class ListUtils {

	private ListUtils() {
		// can't instantiate
	}

	/**
	 * Helper method to see if a list is empty
	 *
	 * @param list The list to check
	 * @return Whether the list is empty or not
	 */
	public static <T> boolean isEmpty(final Collection<T> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * Helper method that compares two lists
	 *
	 * @param list1 The first list to compare
	 * @param list2 The second list to compare
	 * @return whether the lists are equal or not
	 */
	public static <T> boolean equalLists(final List<T> list1, final List<T> list2) {
		final boolean equal;
		if (list1 == null && list2 == null) {
			equal = true;
		} else if (list1 == null || list2 == null) {
			equal = false;
		} else {
			// Equal means the same elements, compared with equals, in the same order.
			equal = list1.equals(list2);
		}
		return equal;
	}

	/**
	 * Helper method to split up a list, this way you can set a maximum allowed
	 * list length and split up your list into these smaller parts.
	 *
	 * @param inList The original list to be split
	 * @param inNbr The maximum number of elements per list
	 * @return a List with smaller sized lists
	 */
	public static <T> List<List<T>> split(final List<T> inList, final int inNbr) {
		// Example: five elements with inNbr 2 give [[a, b], [c, d], [e]]. Null or empty input
		// gives an empty list. inNbr must be positive for the loop to advance.
		final List<List<T>> result = new ArrayList<>();

		if (!ListUtils.isEmpty(inList)) {
			final int listSize = inList.size();
			int current = 0;
			while (current < listSize) {
				int next = current + inNbr;
				if (next > listSize) {
					next = listSize;
				}
				// Copying the subList keeps each chunk independent of later changes to inList.
				result.add(new ArrayList<>(inList.subList(current, next)));
				current += inNbr;
			}
		}
		return result;
	}

	/**
	 * An out-of-range position gives null, the same as a stored null element.
	 */
	public static <T> T safeGet(final List<T> list, final int position) {
		T object = null;
		if (list != null) {
			try {
				object = list.get(position);
			} catch (final IndexOutOfBoundsException e) {
				// Invalid position, return null
			}
		}

		return object;
	}
}
