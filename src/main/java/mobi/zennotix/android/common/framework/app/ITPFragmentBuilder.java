package mobi.zennotix.android.common.framework.app;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

/**
 * <p/>
 * By default, false is set to <code>addToBackstack</code>.
 */
public class ITPFragmentBuilder {

	/**
	 * Exactly one of activity or fragment is set, by whichever with() overload built this
	 * instance. commit() checks fragment first.
	 */
	private FragmentActivity activity;
	private DialogFragment   fragment;

	private Class<? extends Fragment> fragmentClazz;
	@IdRes
	private int              containerId;
	private String           tag;
	private Bundle           bundle;
	private boolean          addToBackstack;
	private int              transitionId;

	private ITPFragmentBuilder() {
	}

	@SuppressWarnings("ConstantConditions")
	private ITPFragmentBuilder(DialogFragment dialogFragment) {
		fragment = dialogFragment;
	}

	@SuppressWarnings("ConstantConditions")
	private ITPFragmentBuilder(FragmentActivity fragmentActivity) {
		activity = fragmentActivity;
	}

	public static ITPFragmentBuilder with(@NonNull DialogFragment dialogFragment) {
		return new ITPFragmentBuilder(dialogFragment);
	}

	public static ITPFragmentBuilder with(@NonNull FragmentActivity fragmentActivity) {
		return new ITPFragmentBuilder(fragmentActivity);
	}

	/**
	 * Set the target fragment class.<br>
	 * <b>IMPORTANT :</b> this field is mandatory.
	 *
	 * @param fragmentClazz new fragment class.
	 * @return the current instance builder.
	 */
	public ITPFragmentBuilder setFragmentClass(@NonNull Class<? extends Fragment> fragmentClazz) {
		this.fragmentClazz = fragmentClazz;
		return this;
	}

	/**
	 * Define which layout_container you want use for switching the fragment.
	 * <p/>
	 * <b>IMPORTANT :</b> this field is mandatory.
	 *
	 * @param containerId layout container id.
	 * @return the current instance builder
	 */
	public ITPFragmentBuilder setLayoutContainer(@IdRes int containerId) {
		this.containerId = containerId;
		return this;
	}

	public ITPFragmentBuilder setTag(String tag) {
		this.tag = tag;
		return this;
	}

	/**
	 * Bundle sent to the fragment <br>
	 * <b>NOTE :</b> If the fragment is already added to the manager, the new bundle will be added
	 * to the current arguments.
	 *
	 * @param bundle your bundle.
	 * @return the current instance builder.
	 */
	public ITPFragmentBuilder setBundle(Bundle bundle) {
		this.bundle = bundle;
		return this;
	}

	public ITPFragmentBuilder addToBackstack(boolean addToBackstack) {
		this.addToBackstack = addToBackstack;
		return this;
	}

	public ITPFragmentBuilder setTransition(int transitionId) {
		this.transitionId = transitionId;
		return this;
	}

	/**
	 * Replace the container content by the target fragment.
	 *
	 * @throws IllegalStateException if layout container is not defined or doesn't exist in the activity/fragment.
	 */
	public void commit() {
		// 0 is the int default, so it means setLayoutContainer was never called.
		if (containerId == 0) {
			throw new IllegalStateException("You should set your fragment class with 'setLayoutContainer' method");
		}

		FragmentManager fragmentManager = null;

		if (fragment != null) {
			// A dialog fragment with no view yet, or no longer, makes commit a silent no-op rather
			// than an error.
			if (fragment.getView() == null) {
				return;
			}

			if (fragment.getView().findViewById(containerId) == null) {
				throw new IllegalStateException("Activity doesn't contain a frameLayout with id \"" + containerId + "\"");
			}

			// The child manager places the target inside the dialog fragment's own view, not in
			// the activity.
			fragmentManager = fragment.getChildFragmentManager();
		} else if (activity != null) {
			// A finishing activity makes commit a silent no-op.
			if (activity.isFinishing()) {
				return;
			}

			if (activity.findViewById(containerId) == null) {
				throw new IllegalStateException("Activity doesn't contain a frameLayout with id \"" + containerId + "\"");
			}

			fragmentManager = activity.getSupportFragmentManager();
		}

		// Reached only when neither a fragment nor an activity was passed to with().
		if (fragmentManager == null) {
			throw new IllegalStateException("A fragmentActivity or dialogFragment should be given in the constructor");
		}

		switchFragment(fragmentManager);
	}

	private void switchFragment(FragmentManager fragmentManager) {
		if (fragmentClazz == null) {
			throw new IllegalStateException("You should set your fragment class with 'setFragmentClass' method");
		}

		// The default tag is the class's simple name, so repeated commits of one class find the
		// same fragment. The tag field itself is overwritten, so a reused builder keeps it.
		if (tag == null) {
			tag = fragmentClazz.getSimpleName();
		}

		Fragment targetFragment = fragmentManager.findFragmentByTag(tag);

		// A new instance needs a public no-argument constructor. If creation fails, the error is
		// logged and no transaction is made.
		if (targetFragment == null) {
			try {
				targetFragment = fragmentClazz.newInstance();
				if (bundle != null) {
					targetFragment.setArguments(bundle);
				}
			} catch (InstantiationException e) {
				Log.e("ERROR", e.getLocalizedMessage());
				return;
			} catch (IllegalAccessException e) {
				Log.e("ERROR", e.getLocalizedMessage());
				return;
			}
		} else {
			// For an existing fragment, bundle keys are merged over its arguments, and same keys
			// are overwritten. If it has no arguments, the bundle is dropped.
			if (targetFragment.getArguments() != null && bundle != null) {
				targetFragment.getArguments().putAll(bundle);
			}
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// An already added fragment is not replaced. The transition and back-stack entry are still
		// applied to an otherwise empty transaction.
		if (!targetFragment.isAdded()) {
			transaction.replace(containerId, targetFragment, tag);
		}

		// Only positive ids are applied, so 0 means no transition.
		if (transitionId > 0) {
			transaction.setTransition(transitionId);
		}

		if (addToBackstack) {
			// The back-stack entry is named by the same tag used to find the fragment.
			transaction.addToBackStack(tag);
		}

		// commit() runs asynchronously and throws if the host's state has already been saved.
		transaction.commit();
	}
}
