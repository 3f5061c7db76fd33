package mobi.zennotix.android.common.framework.app;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.List;

/**
 * This class contains utils methods allowing you to manage fragment.
 */
public class ITPFragmentUtils {

	/**
	 * Starts an activity for result while keeping track of the chain of fragment indices
	 * (recursively for each parent fragment) leading to the started fragment.
	 *
	 * <ul>
	 * <li>When the fragment manager has no fragment list, it simply
	 * {@link Fragment#startActivityForResult(Intent, int)}.</li>
	 * <li>When the fragment has a parent, the index chain is passed on to the parent.</li>
	 * <li>When the activity implements {@link ActivityForResultStarter},
	 * it passes the integer array along with the start for result call.</li>
	 * <li>When the activity does not implement {@link ActivityForResultStarter},
	 * it simply {@link Fragment#startActivityForResult(Intent, int)}.</li>
	 * </ul>
	 *
	 * @see ActivityForResultStarter
	 *
	 * @param pStartedFragment The started fragment
	 * @param pRequestCode Request code
	 * @param pIntent Intent for the activity
	 * @param pOlderRequestCodes Previous fragment indices in the startActivityForResult chain
	 */
	public static final void startActivityForResultWhileSavingOrigin(Fragment pStartedFragment, int pRequestCode, Intent pIntent, int[] pOlderRequestCodes) {
		int[] newRequestCodes;
		// The recorded index is the fragment's position in its own manager's fragment list.
		List<Fragment> fragments = pStartedFragment.getFragmentManager().getFragments();
		// With no list, no chain is built and the plain framework call is used.
		if (fragments != null) {

			// Get the index of the fragment
			int index = fragments.indexOf(pStartedFragment);

			if (pOlderRequestCodes == null) {
				newRequestCodes = new int[1];
			} else {
				// The old chain is copied and this level's index appended, so the chain runs
				// innermost first. Example: a child at index 2 inside a top-level fragment at
				// index 0 gives [2], then [2, 0].
				newRequestCodes = new int[pOlderRequestCodes.length + 1];
				System.arraycopy(pOlderRequestCodes, 0, newRequestCodes, 0, pOlderRequestCodes.length);
			}
			newRequestCodes[newRequestCodes.length - 1] = index;

			// Check the parent fragment
			if (pStartedFragment.getParentFragment() != null) {
				// Recursion climbs to the top-level fragment, passing the request code and intent
				// unchanged.
				startActivityForResultWhileSavingOrigin(pStartedFragment.getParentFragment(), pRequestCode, pIntent, newRequestCodes);
			} else {
				// Only an activity implementing ActivityForResultStarter receives the chain.
				// Otherwise it is discarded.
				if ((pStartedFragment.getActivity() != null) && (pStartedFragment.getActivity() instanceof ActivityForResultStarter)) {
					((ActivityForResultStarter) pStartedFragment.getActivity()).startActivityForResultWhileSavingOrigin(pRequestCode, pIntent, newRequestCodes);
				} else {
					// At this depth the fragment is the top-level one, not necessarily the
					// fragment first passed in.
					pStartedFragment.startActivityForResult(pIntent, pRequestCode);
				}
			}

		} else {
			pStartedFragment.startActivityForResult(pIntent, pRequestCode);
		}
	}

	/**
	 * Interface to implement in order to present the hierarchy of activities calls for a result.
	 */
	public interface ActivityForResultStarter {

		/**
		 * This method is called on the hierarchy that finally called an
		 * {@link android.app.Activity} for result
		 * All the information about this hierarchy is in the parameters.
		 *
		 * @param pRequestCode Request Code of the fragment
		 * @param pIntent Result intent
		 * @param pFragmentIDChain The chain of fragments list index values up the chain of last fragments
		 */
		void startActivityForResultWhileSavingOrigin(int pRequestCode, Intent pIntent, int[] pFragmentIDChain);
	}
}
