/*
 * Runs paper downloads one at a time from a static list whose head is the running item.
 * addToDownloadQueue first decides whether an already downloaded paper should simply be opened in
 * PagesActivity; otherwise doAddToDownloadQueue builds the download service intent and addToQueue
 * inserts it. The service is started only when an insert finds the queue empty, or when
 * currentDownloadComplete or cancelDownload removes the running head and startNextDownload takes
 * the new one. The list is guarded by its own lock, and currentQueueItem points to the head that
 * was started.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.dto.QueueItem;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PaperDao;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCancelledReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedReceiver;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Download queue: papers are downloaded one at a time, the first item in the
 * queue being the current download.
 */
public class DownloadQueueUtil {

    /**
     * Percentage to pass to DownloadProgressUtil when paper is pending fast, high res, etc
     */
    public static final int PERCENTAGE_PENDING_OR_PREPARING = -1;

    private static final int INITIAL_CAPACITY = 5;
    /**
     * Returned by getElapsedTimeAndRestart and getDownloadState when the paper id is not in the
     * queue.
     */
    private static final int QUEUE_ITEM_NOT_FOUND = -1;
    /**
     * A size of one right after an insert means the queue was empty, so nothing is running yet.
     */
    private static final int QUEUE_SIZE_ONE = 1;
    private static final RString RESOURCES = RString.getInstance();

    private static final List<QueueItem> queue = new ArrayList<QueueItem>(INITIAL_CAPACITY);
    /**
     * Set only by startNextDownload; null means no download is running.
     */
    private static QueueItem currentQueueItem;

    /**
     * Stays null when the first addToQueue runs on a thread without a Looper, and then the
     * pending-progress post is skipped.
     */
    private static Handler mHandler;

    /**
     * Used only for its side effect on mHandler; the instance created in addToQueue is discarded.
     */
    private DownloadQueueUtil() {
        try{
            mHandler = new Handler();
        }catch (RuntimeException e){
            // no Handler without a Looper
        }
    }

    public static void addToQueue(final QueueItem queueItem, final Context context, boolean startFirst) {
        FileLog.appendLog(context, "add download to queue");
        if (mHandler == null) {
            new DownloadQueueUtil();
        }
        synchronized (queue) {
            // With startFirst and a download already running, the new item goes in front of the
            // running one but does not interrupt it; for example, with [A running, B], the queue
            // becomes [C, A, B], and when A finishes and is removed, C starts next.
            if (startFirst) {
                queue.add(0, queueItem);
            } else {
                queue.add(queueItem);
            }
            queueItem.setStatus(RESOURCES.get(context, R.string.state_pending));

            // Example: adding to an empty queue gives size 1 and starts the download; a second add
            // gives size 2 and only posts a pending progress update.
            boolean startDownload = (queue.size() == QUEUE_SIZE_ONE);
            if (startDownload) {
                FileLog.appendLog(context, "start next download");
                startNextDownload(context);
            } else {
                // same as update without timer and without percentage
                if(mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DownloadProgressUtil.updateProgressbar(PERCENTAGE_PENDING_OR_PREPARING, context.getString(R.string.state_pending),
                                    queueItem.getPaperId());
                        }
                    });
                }
            }
        }
    }

    /**
     * Stays true from the moment a head is started until startNextDownload finds the queue empty.
     */
    public static boolean isDownloading() {
        return currentQueueItem != null;
    }

    public static void currentDownloadComplete(Context context) {
        // Only a DOWNLOADED_FULL item broadcasts a PaperDownloadedReceiver intent; any item is
        // then removed and the next one started.
        if (currentQueueItem != null) {
            trackDownloadComplete(currentQueueItem);
            if (currentQueueItem.getDownloadState() == DownloadState.DOWNLOADED_FULL) {
                Intent paperDoneIntent = PaperDownloadedReceiver.createIntent(currentQueueItem.getPaperId(), false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(paperDoneIntent);
            }
            removeQueueItemAndStartNext(context, currentQueueItem);
        }
    }

    /**
     * Returns the first item with a matching paper id, or null; the lock keeps the iteration
     * consistent with concurrent adds and removes.
     */
    public static QueueItem getQueuedItem(long paperId) {
        synchronized (queue) {
            for (QueueItem item : queue) {
                if (item.getPaperId() == paperId) {
                    return item;
                }
            }
        }
        return null;
    }

    public static int getElapsedTimeAndRestart(long paperId) {
        int result = QUEUE_ITEM_NOT_FOUND;
        QueueItem queuedItem = getQueuedItem(paperId);
        if(queuedItem != null){
            TimerUtil.Timer timer = queuedItem.getTimer();
            // Reads the elapsed seconds first and then passes the same timer to TimerUtil.start,
            // so the returned value is from before that call.
            result = timer.getElapsedSeconds();
            TimerUtil.start(timer);
        }
        return result;
    }

    public static int getDownloadState(long paperId) {
        int result = QUEUE_ITEM_NOT_FOUND;
        QueueItem queuedItem = getQueuedItem(paperId);
        if(queuedItem != null) {
            result = queuedItem.getDownloadState();
        }
        return result;
    }

    public static void setDownloadStateCurrentDownload(int downloadState) {
        // Does nothing when no download is running.
        setDownloadStateOfItem(downloadState, currentQueueItem);
    }

    public static void addToDownloadQueue(Context context, PaperDto paperDto, boolean includeHighres, String paperUrl, String pubDate, boolean openPages, boolean startFirst) {
        boolean doDownloadQueue = true;
        // Example: openPages on a DOWNLOADED_FAST paper without highres opens the pages and skips
        // the queue; the same paper with includeHighres still opens the pages but is then queued
        // as a highres upgrade.
        boolean openPagesActivity = !includeHighres;

        if (openPages) {
            doDownloadQueue = !openPagesIfDownloaded(context, openPagesActivity, paperDto, pubDate, openPages);
        }

        if (doDownloadQueue) {
            FileLog.appendLog(context, " do add paper to download queue");
            doAddToDownloadQueue(context, paperDto, includeHighres, paperUrl, startFirst);
        }
    }

    /**
     * cancel a download, either when still pending, in case when queued up but not current or currently downloading
     * @param context
     * @param paperId
     * @param e Exception that caused the cancel, can be <code>null</code>, in which case no exception
     *          was given/caught
     */
    public static void cancelDownload(Context context, long paperId, Exception e) {
        // Only the running item is tracked as failed, removed and followed by the next one; a
        // queued item is only removed. The cancel broadcast goes out for any id.
        if (currentQueueItem != null && currentQueueItem.getPaperId() == paperId) {
            String exceptionMessage = null;
            if (e != null) {
                exceptionMessage = e.getMessage();
            }
            // The name, the date and the elapsed time are tracked before the item leaves the
            // queue.
            trackDownloadFailed(context, currentQueueItem, exceptionMessage);
            removeQueueItemAndStartNext(context, currentQueueItem);
        } else {
            synchronized (queue) {
                // getQueuedItem takes the same lock again, which Java monitors allow.
                queue.remove(getQueuedItem(paperId));
            }
        }
        // The cancel broadcast is sent even when the id was not in the queue at all.
        Intent cancelIntent = DownloadCancelledReceiver.createIntent(paperId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(cancelIntent);

    }

    // END OF PUBLIC SECTION

    private static QueueItem getFirstItemInQueue() {
        synchronized (queue) {
            return queue.size() > 0 ? queue.get(0) : null;
        }
    }

    private static void removeQueueItemAndStartNext(Context context, QueueItem item) {
        // The lock is held across the remove and the restart, so a concurrent addToQueue cannot
        // see a size of one in between and start a second download.
        synchronized (queue) {
            if (item != null) {
                DownloadQueueUtil.queue.remove(item);
            }
            startNextDownload(context);
        }
    }

    /**
     * Callers hold the queue lock. currentQueueItem becomes the head, or null when the queue is
     * empty, which makes isDownloading false; the service starts only when the head's state passes
     * isPendingFastOrHighres.
     */
    private static void startNextDownload(Context context) {
        currentQueueItem = getFirstItemInQueue();

        if (currentQueueItem != null) {
            if (DownloadState.isPendingFastOrHighres(currentQueueItem.getDownloadState())) {

                // A highres-only item skips the preparing step: its status is cleared and it goes
                // straight to DOWNLOADING_HIGHRES.
                if (currentQueueItem.getHighresOnly()) {
                    currentQueueItem.setStatus(null);
                    currentQueueItem.setDownloadState(DownloadState.DOWNLOADING_HIGHRES);
                } else {
                    currentQueueItem.setStatus(RESOURCES.get(context, R.string.state_preparing));
                    currentQueueItem.setDownloadState(DownloadState.PREPARING);
                }

                DownloadProgressUtil.updateProgressbar(PERCENTAGE_PENDING_OR_PREPARING, currentQueueItem.getStatus(), currentQueueItem.getPaperId());
                // The timer is started here, when the download begins, not at enqueue time; the
                // tracking methods read its elapsed seconds.
                TimerUtil.start(currentQueueItem.getTimer());

                FileLog.appendLog(context, "start download service");
                context.startService(currentQueueItem.getDownloadIntent());
            }
        }
    }

    private static void setDownloadStateOfItem(int downloadState, QueueItem item) {
        if (item != null) {
            item.setDownloadState(downloadState);
        }
    }

    private static boolean openPagesIfDownloaded(Context context, boolean openPagesActivity, PaperDto paperDto, String pubDate, boolean openPages) {
        boolean cancelDownload = false;

        // The && binds tighter than ||, so the pages open for a full download only when highres is
        // not requested, but for a fast download in every case.
        if (openPages && (DownloadState.isDownloadedFull(paperDto.getDownloadState()) && openPagesActivity || paperDto.getDownloadState() == DownloadState.DOWNLOADED_FAST)) {
            PagesActivity.start(context, paperDto.getPaperId(), paperDto.getParentPaperId(), paperDto.isPaperAvailableInKiosk(),
                    paperDto.getFirstPageId(), pubDate, paperDto.getZoneCode(), paperDto.getSectionId());
            // Returns true only for a fast download without highres, which is the only case that
            // keeps the paper out of the queue.
            cancelDownload = (paperDto.getDownloadState() == DownloadState.DOWNLOADED_FAST && openPagesActivity);
        }
        return cancelDownload;
    }

    private static void doAddToDownloadQueue(Context context, PaperDto paperDto, boolean doHighRes, String paperUrl, boolean startFirst) {
        boolean isHighresUpgrade = (paperDto.getDownloadState() == DownloadState.DOWNLOADED_FAST && doHighRes);
        boolean isFastDownloadStartedForThisProduct = DownloadState.isDownloaded(paperDto.getDownloadState());

        // Queues a paper that has no downloaded state yet, or a fast download that asks for
        // highres, even though isDownloaded may hold for it.
        if (!isFastDownloadStartedForThisProduct || isHighresUpgrade) {
            FileLog.appendLog(context, "create download paper xml intent");
            Intent downloadIntent = Facade.createDownloadPaperXmlIntent(context, paperDto.getZoneCode(), paperDto.getZoneName(),
                    paperDto.getSectionId(), paperDto.getPaperId(), paperDto.getDmzPaperId(), doHighRes,
                    paperDto.isAddition(), isHighresUpgrade, paperUrl, paperDto.getId(), paperDto.getFirstPageId());
            QueueItem queueItem = new QueueItem(paperDto.getPaperId(), downloadIntent, isHighresUpgrade);
            addToQueue(queueItem, context, startFirst);
        }
    }

    private static void trackDownloadComplete(QueueItem item) {
        // We currently only track full downloads
        if (DownloadState.DOWNLOADED_FULL == item.getDownloadState()) {
            TrackingUtil.trackTiming("Downloadtijd van een krant succesvol full", item.getTimer().getElapsedSeconds());
        }
    }

    private static void trackDownloadFailed(final Context context, QueueItem item, String exceptionMessage) {
        if (item != null) {
            // Looks up the paper by id; the failure event is tracked only when a row is found, the
            // timing whenever a cursor is returned, and the cursor is closed in every case.
            Cursor c = PaperDao.getInstance(context).getPaper(item.getPaperId(), new String[]{"paper_pub_name", "paper_pub_date"});
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        int namePos = c.getColumnIndexOrThrow("paper_pub_name");
                        int datePos = c.getColumnIndexOrThrow("paper_pub_date");
                        StringBuilder sb = new StringBuilder(c.getString(namePos));
                        // Builds a label such as "name ,date ,message", with the message part only
                        // when an exception message was given.
                        sb.append(" ,");
                        sb.append(c.getString(datePos));
                        if (exceptionMessage != null) {
                            sb.append(" ,");
                            sb.append(exceptionMessage);
                        }
                        TrackingUtil.trackDownload("Download van een krant gefaald", sb.toString());
                    }
                    TrackingUtil.trackTiming("Downloadtijd van een krant gefaald", item.getTimer().getElapsedSeconds());
                } finally {
                    CursorUtil.closeQuietly(c);
                }
            }
        }
    }
}
