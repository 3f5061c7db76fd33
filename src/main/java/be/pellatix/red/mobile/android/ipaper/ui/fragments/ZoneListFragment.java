/*
 * Lists the zones, checks the row that the host ZoneActivity reports as current, and records the
 * clicked position in a static field. When the fragment was created for startup, a click also asks
 * the activity to save the chosen edition.
 */
package be.pellatix.red.mobile.android.ipaper.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.ZoneActivity;

public class ZoneListFragment extends ListFragment {

	public static final String EXTRA_STARTUP = "startup";

	/**
	 * Position of the clicked zone.
	 */
	public static int chosenZonePosition;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ZoneListFragment() {
	}

    /**
     * The startup flag travels in the arguments so it survives recreation; onListItemClick reads
     * it.
     */
    public static ZoneListFragment newInstance(boolean startUp) {
        ZoneListFragment fragment = new ZoneListFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean(EXTRA_STARTUP, startUp);
        fragment.setArguments(arguments);

        return fragment;
    }

	private void setSelectedItem(int selectedPosition) {
		// INVALID_POSITION means nothing is selected, so no row is checked.
		if (selectedPosition != ListView.INVALID_POSITION) {
			getListView().setItemChecked(selectedPosition, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Retain this fragment across configuration changes
		this.setRetainInstance(true);
		return inflater.inflate(R.layout.zone_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This runs in onViewCreated because getListView needs the view to exist; the host must be
		// a ZoneActivity.
		setSelectedItem(((ZoneActivity)getActivity()).getCurrentSelectedPosition());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The field is static, so every instance shares this value and it can be read without a
		// fragment reference.
		chosenZonePosition = position;

        // A missing flag defaults to false, so only a fragment made with newInstance(true) saves
        // the edition on click.
        if (getArguments().getBoolean(EXTRA_STARTUP, false)) {
            ((ZoneActivity)getActivity()).saveChosenEdition(true);
        }
	}

}
