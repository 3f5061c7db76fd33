/*
 * Counts completed units of a paper's download and reports the resulting percentage and current
 * status. Updates go to the paper's queue entry, looked up once at construction, and to
 * DownloadProgressUtil. When no entry is queued for the paper, only DownloadProgressUtil receives
 * updates.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import be.pellatix.red.mobile.android.ipaper.receiver.ProgressListener;
import be.pellatix.red.mobile.android.ipaper.util.DownloadProgressUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadQueueUtil;

public class ProgressDto implements ProgressListener
{
	private int currentCount = 0;
	private final int totalCount;
	private String status;
	private final long paperId;
	private final QueueItem queueItem;

	public ProgressDto(int totalCount, String status, long paperId)
	{
		super();
		this.totalCount = totalCount;
		this.status = status;
		this.paperId = paperId;
		// Captured once; an entry queued after this point is not seen.
		this.queueItem = DownloadQueueUtil.getQueuedItem(this.paperId);
	}

	public int getCurrentCount()
	{
		return currentCount;
	}

	public void increaseCurrentCountWith(int amount)
	{
		currentCount += amount;
		// Truncates toward zero, e.g. 3 done of 8 gives 37.5, reported as 37.
		int newPercentage = Double.valueOf(((double) getCurrentCount() / getTotalCount()) * 100).intValue();
		if(queueItem != null)
		{
			queueItem.setPercentage(newPercentage);
		}
		DownloadProgressUtil.doUpdate(paperId, newPercentage, status);
	}

	public int getTotalCount()
	{
		return totalCount;
	}

	/**
	 * Sends no update by itself; the new status reaches DownloadProgressUtil on the next
	 * increaseCurrentCountWith.
	 */
	public void setStatus(String status)
	{
		if(queueItem != null)
		{
			queueItem.setStatus(status);
		}
		this.status = status;
	}

	public long getPaperId()
	{
		return paperId;
	}

}
