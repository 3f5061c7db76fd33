package be.pellatix.red.mobile.android.ipaper.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import be.pellatix.red.mobile.android.ipaper.dto.KioskDetailDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageViewElement;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedHandler;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseFragmentActivity;
import be.pellatix.red.mobile.android.ipaper.ui.comp.OptionsMenuHandler;

import java.util.Collection;

/**
 * A base class for all activities that use the paper facade.
 *
 */
public abstract class BasePaperActivity extends BaseFragmentActivity implements
PaperDownloadedHandler {
	/**
	 * Null until onServiceConnected. It is not cleared on unbind, so it keeps the last service
	 * after onPause.
	 */
	private Facade facade;
	private ServiceConnection mConnection;

	/**
	 * Constructor using the default options menu handler.
	 */
	protected BasePaperActivity() {
		super();
	}

	/**
	 * Constructor using a custom options menu handler.
	 */
	protected BasePaperActivity(final OptionsMenuHandler optionsMenuHandler) {
		super(optionsMenuHandler);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// onCreate is final. Subclasses set up in handleOnCreate, which runs after mConnection
		// exists.
		super.onCreate(savedInstanceState);

		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName className,
					final IBinder service) {
				facade = ((Facade.LocalBinder) service)
						.getService();

				onFacadeCreated();
				// A connection arrives after each bind, and binding happens on every resume. So
				// both hooks can run again each time the activity returns to the foreground.
				startWithPubDate();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// disconnected by accident
			}
		};

		handleOnCreate(savedInstanceState);

	}

	/**
	 * Empty hook for subclasses to act once the facade is bound.
	 */
	public void startWithPubDate() {

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected final void onPause() {
		super.onPause();
		// Paired with bindService in onResume, so each bind is matched by one unbind.
		unbindService(mConnection);
		handleOnPause();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected final void onResume() {
		super.onResume();
		bindService(new Intent(this, Facade.class), mConnection,
				Context.BIND_AUTO_CREATE);

		handleOnResume();
	}

	/**
	 * Clears the validating flag only when the ids match. getSelectedViewElement must not return
	 * null here.
	 */
	protected final boolean hasSelected(final long paperId) {
		boolean hasSelected = false;
		PageViewElement pve = getSelectedViewElement();

		if (pve.getPaperId() == paperId) {
			pve.setValidating(false);
			hasSelected = true;
		}

		return hasSelected;
	}

	/**
	 * Retrieves the currently selected PageViewElement.
	 *
	 * @return the currently selected PageViewElement
	 */
	protected abstract PageViewElement getSelectedViewElement();

	public abstract PageViewElement getViewElement(int position);

	/**
	 * Kiosk hooks that KioskDetailsActivity overrides; PagesActivity keeps these empty defaults.
	 */
	protected Collection<KioskDetailDto> getKioskDetailDtos() { return null; }

	protected void goToPagesActivity() { }

	public void downloadLargeUpdate() { }

	/**
	 * Handler for onResume().
	 */
	protected abstract void handleOnResume();

	/**
	 * Handler for onPause().
	 */
	protected abstract void handleOnPause();

	/**
	 * Handler for onCreate().
	 *
	 * @param savedInstanceState Activity record to restore.
	 */
	protected abstract void handleOnCreate(
			final Bundle savedInstanceState);

	/**
	 * Called when the facade service has been connected.
	 */
	protected abstract void onFacadeCreated();

	public final Facade getFacade() {
		return this.facade;
	}
}
