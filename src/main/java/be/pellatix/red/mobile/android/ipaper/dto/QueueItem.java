/*
 * Holds one paper's entry in the download queue. It keeps the intent that starts the download,
 * whether only high-res material is wanted, and a timer created with the entry, together with the
 * percentage, status and download state that change while the download runs. Equality and hashing
 * use paperId alone, so two entries for the same paper count as duplicates in sets and in list
 * lookups.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;

public final class QueueItem
{
	private final long paperId;
	private final Intent downloadIntent;
	private final boolean highresOnly;
	private final TimerUtil.Timer timer;
	private int percentage;
	private String status;
	private int downloadState;

	public QueueItem(long paperId, Intent downloadIntent, boolean highresOnly)
	{
		this.paperId = paperId;
		this.downloadIntent = downloadIntent;
		this.highresOnly = highresOnly;
		// The starting state follows highresOnly: PENDING_HIGHRES when true, PENDING otherwise.
		this.downloadState = highresOnly ? DownloadState.PENDING_HIGHRES : DownloadState.PENDING;
		this.timer = new TimerUtil.Timer();
	}

	public long getPaperId()
	{
		return paperId;
	}

	public Intent getDownloadIntent()
	{
		return downloadIntent;
	}

	public int getDownloadState()
	{
		return downloadState;
	}

	public void setDownloadState(int downloadState)
	{
		this.downloadState = downloadState;
	}

	public boolean getHighresOnly()
	{
		return highresOnly;
	}

	public TimerUtil.Timer getTimer()
	{
		return timer;
	}

	public int getPercentage()
	{
		return percentage;
	}

	public void setPercentage(int percentage)
	{
		this.percentage = percentage;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if(o instanceof QueueItem)
		{
			QueueItem other = (QueueItem) o;
			// Only paperId is compared; intent, flags and progress are ignored.
			result = other.getPaperId() == paperId;
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		// Hashes paperId alone, which keeps it consistent with equals.
		return Long.valueOf(paperId).hashCode();
	}
}
