package mobi.zennotix.pellatix.common.fragments;

import android.support.v4.app.Fragment;

/**
 * Base fragment of the library.
 */
public class BaseFragment extends Fragment {
}
