/*
 * Preference-screen counterpart of the other base activities, with the same ActivityUtil lifecycle
 * forwarding, cached DmzResources and progressbar-gated back button, but no options menu handler
 * and no show methods. The progressbar only arrives through setProgressbar and is then read by
 * hide, back handling and dialog creation.
 */
package be.pellatix.red.mobile.android.ipaper.ui.comp;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.ui.views.Progressbar;
import be.pellatix.red.mobile.android.ipaper.util.ActivityUtil;

public class BasePreferenceActivity extends PreferenceActivity
{
	private DmzResources dmzResources = null;
	
	// lets you get progress updates on screen ...
	private Progressbar progressbar;
	
	public void setProgressbar(final Progressbar progressbar)
	{
		this.progressbar = progressbar;
	}
	
	protected final void hideProgress()
	{
		Progressbar.hide(progressbar);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored unless the helper reports it as enabled for the installed progressbar,
		// which stays null until setProgressbar is called.
		if (Progressbar.isBackButtonEnabled(progressbar))
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public Resources getResources()
	{
		if (dmzResources == null)
		{
			// Must use super.getResources, since the override would recurse while the field is
			// still null.
			dmzResources = new DmzResources(
					super.getAssets(),
					super.getResources().getDisplayMetrics(),
					super.getResources().getConfiguration());
		}
		return dmzResources;
	}
	
	@Override
	public final void setTitle(int resourceId)
	{
		setTitle(getString(resourceId));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityUtil.onCreate(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityUtil.onStart(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityUtil.onResume(this);
	}
	
	@Override
	protected void onStop()
	{
		ActivityUtil.onStop(this);
		super.onStop();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Flags a configuration change app-wide before returning whatever the superclass retains.
		PaperApp.configurationChanged = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected void onDestroy()
	{
		ActivityUtil.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		return ActivityUtil.onCreateDialog(this, id, args, progressbar);
	}
}
