/*
 * Saves a large update's home paper as hidden in the background, records the new paper id in
 * PaperApp.availablePaperDmzIds, and on the UI thread queues its download through
 * DownloadQueueUtil. It reads and changes shared static state on PaperApp: the current activity,
 * currentPaperId and the large-update flags. If no new id comes back, the details of the original
 * paper are shown instead.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Intent;
import android.os.AsyncTask;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.dto.HomePaperDto;
import be.pellatix.red.mobile.android.ipaper.dto.QueueItem;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.service.HomeXmlService;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;

public class DownloadUpdateTask extends AsyncTask<Object, Long, Long> {

    /**
     * Compared with PaperApp.currentPaperId to decide whether the user should be sent to the new
     * issue's details.
     */
    private final Long originalPaperId;
    private final HomePaperDto homePaperDto;
    /**
     * Set in doInBackground and read only in onPostExecute when a new id exists, which means it
     * was already set.
     */
    private Boolean includeHighRes;

    public DownloadUpdateTask(Long originalPaperId, HomePaperDto homePaperDto) {
        super();
        this.originalPaperId = originalPaperId;
        this.homePaperDto = homePaperDto;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        TrackingUtil.trackUpdates("download van een large update", homePaperDto.getPubName());
    }

    @Override
    protected Long doInBackground(Object... params) {
        Long paperId = null;
        try {
            // Without parameters the result is null, and onPostExecute shows the original paper's
            // details.
            if (params.length <= 0) {
                return paperId;
            }

            // A non-Boolean parameter throws here and ends in the catch; after cancel(true),
            // AsyncTask calls onCancelled instead of onPostExecute.
            includeHighRes = (Boolean) params[0];

            // save as hidden
            homePaperDto.setHidden(true);
            paperId = HomeXmlService.getInstance(PaperApp.activity).saveHomePaperAndDownloadFirstPageOfBooks(homePaperDto);

            // now add the generated dmzId to available papers
            PaperApp.availablePaperDmzIds.add(paperId);
            return paperId;
        } catch (Exception e) {
            this.cancel(true);
        } finally {
            // Cleared on every path, including the early return and the failure.
            PaperApp.largeUpdateVisibleDialog = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long newPaperId) {

        if (newPaperId != null) {
            // The current activity is replaced with the new issue's details when the user is on
            // the original paper or a large update was flagged; the download is queued either way.
            if (originalPaperId.equals(PaperApp.currentPaperId) || PaperApp.largeUpdateAvailable) {
                // otherwise just proceed with downloading the new issue
                KioskDetailsActivity.start(PaperApp.activity, newPaperId, true, false);
                PaperApp.activity.finish();
                PaperApp.largeUpdateAvailable = false;
            }
            Intent downloadIntent = Facade.createDownloadLargeUpdateIntent(newPaperId, homePaperDto.getPaperId(), homePaperDto.getDmzPaperId(),
                    homePaperDto.getZoneCode(), homePaperDto.getZoneName(), homePaperDto.getSectionId(), homePaperDto.getPubName(),
                    homePaperDto.getProductId(), includeHighRes, homePaperDto.getPubDate(), PaperApp.activity);

            // The item is appended at the end of the queue, so it waits for any running download.
            QueueItem item = new QueueItem(newPaperId, downloadIntent, false);
            DownloadQueueUtil.addToQueue(item, PaperApp.activity, false);

        } else {
            // update could not be started, show the original paper's details
            KioskDetailsActivity.start(PaperApp.activity, originalPaperId, true, false);
            PaperApp.activity.finish();
            PaperApp.largeUpdateAvailable = false;
        }
    }
}
