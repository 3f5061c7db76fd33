/*
 * Downloads a paper's files into one download folder and reports each stage through local
 * broadcasts. downloadFirstPageOfBooks walks the books that are not yet downloaded, grouped by
 * paper id, and fetches their thumbnails and previews; it sends one broadcast per paper and one
 * for the newest paper. downloadPaper first fetches interstitial materials, then reads the paper
 * row and hands its stored state to doDownloadPaper. doDownloadPaper unzips the preview conversion
 * zips unless the paper is already downloaded, can then fetch high-resolution pages starting at a
 * chosen page, and finally marks the queued download complete. All file locations come from
 * AssetUtil helpers over the folder fixed when the single shared instance is built.
 */
package be.pellatix.red.mobile.android.ipaper.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.dto.DownloadedPaper;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.ProgressDto;
import be.pellatix.red.mobile.android.ipaper.exceptions.DmzConnectionException;
import be.pellatix.red.mobile.android.ipaper.provider.dao.InterstitialDao;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PageDao;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PaperDao;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadedHighresPageReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.NewestHomePaperReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PreviewDownloadedReceiver;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadProgressUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadQueueUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadUtil;
import be.pellatix.red.mobile.android.ipaper.util.IOUtils;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;
import be.pellatix.red.mobile.android.ipaper.util.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance holds the context, the three DAOs and the download folder; none of these
 * change after construction.
 */
public class AssetStorageService {
    private static AssetStorageService instance;
    private final Context context;
    private final PaperDao paperDao;
    private final InterstitialDao interstitialDao;
    private final PageDao pageDao;
    private final File downloadFolder;
    private final RString res;

    /**
     * Only the context passed on the first call is used; later calls get the existing instance
     * whatever context they pass.
     */
    public static synchronized AssetStorageService getInstance(Context context) {
        if (instance == null) {
            instance = new AssetStorageService(context);
        }

        return instance;
    }

    /**
     * The cursor rows are processed in the order the DAO returns them, and a paper counts as
     * finished when the next row has a different paper id, so books of one paper must come in
     * adjacent rows. firstPaperId may be null; then no paper is treated as the newest during the
     * loop.
     */
    public void downloadFirstPageOfBooks(Long firstPaperId) throws IOException {
        String columns[] = {
                "book_paper_id",
                "book_sort_nr",
                "book_thumb_url",
                "book_preview_url",
                "paper_zone_code"
        };
        Cursor cursor = paperDao.getAllNotDownloadedBooks(columns);
        if (cursor != null) {
            try {
                int paperIdIdx = cursor.getColumnIndexOrThrow("book_paper_id");
                int bookSortNrIdx = cursor.getColumnIndexOrThrow("book_sort_nr");
                int thumbUrlIdx = cursor.getColumnIndexOrThrow("book_thumb_url");
                int previewUrlIdx = cursor.getColumnIndexOrThrow("book_preview_url");

                boolean newestPaperPreviewDownloaded = false;

                Long prevPaperId = null;
                boolean downloadPrevPaperSuccess = false;

                while (cursor.moveToNext()) {
                    try {
                        int bookSortNr = cursor.getInt(bookSortNrIdx);
                        long bookPaperId = cursor.getLong(paperIdIdx);

                        if (prevPaperId == null) {
                            prevPaperId = bookPaperId;
                        } else if (prevPaperId != bookPaperId) {
                            newestPaperPreviewDownloaded = sendPreviewDownloadedBroadcast(firstPaperId, newestPaperPreviewDownloaded, prevPaperId, downloadPrevPaperSuccess);
                            prevPaperId = bookPaperId;
                            downloadPrevPaperSuccess = false;
                        }

                        String thumbUrl = cursor.getString(thumbUrlIdx);
                        if (thumbUrl != null) {
                            DownloadUtil.downloadFile(thumbUrl, kioskBookThumb(bookPaperId, bookSortNr));
                        }

                        String previewUrl = cursor.getString(previewUrlIdx);
                        // The preview result overwrites the flag for every book of the paper, so its
                        // broadcast reports the result of the last book that reached this step. A
                        // thumbnail is optional, but a FileNotFoundException from it skips this
                        // preview as well.
                        downloadPrevPaperSuccess = DownloadUtil.downloadFile(previewUrl, kioskBookPreview(bookPaperId, bookSortNr));
                    } catch (FileNotFoundException e) {
                        // continue with next book
                    }
                }

                // The last paper has no following row to trigger its broadcast, so it is flushed
                // here; with no rows at all nothing is sent.
                if (prevPaperId != null) {
                    newestPaperPreviewDownloaded = sendPreviewDownloadedBroadcast(firstPaperId, newestPaperPreviewDownloaded, prevPaperId, downloadPrevPaperSuccess);
                }

                // If no finished paper matched firstPaperId, the newest-paper broadcast is still
                // sent, carrying firstPaperId as given, which may be null. An IOException other
                // than FileNotFoundException leaves the loop early and skips both flushes.
                if (!newestPaperPreviewDownloaded){
                    sendPreviewNewestPaperDownloadedBroadcast(firstPaperId);
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }
        }
    }

    /**
     * Marks prevPaperId as having its book previews, sends its preview result, and returns the
     * flag ORed with whether this paper is the newest one, so once true it stays true for the rest
     * of the walk.
     */
    private boolean sendPreviewDownloadedBroadcast(Long firstPaperId, boolean newestPaperPreviewDownloaded, Long prevPaperId, boolean downloadPrevPaperSuccess) {
        newestPaperPreviewDownloaded |= downloadedFirstPageOfAllBooksOfPaper(firstPaperId, prevPaperId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(PreviewDownloadedReceiver.createIntent(prevPaperId, downloadPrevPaperSuccess));
        return newestPaperPreviewDownloaded;
    }

    /**
     * The download state is set even when the preview failed. The null check must come first,
     * because comparing the Long with a long unboxes it and a null would throw.
     */
    private boolean downloadedFirstPageOfAllBooksOfPaper(Long firstPaperId, long bookPaperId) {
        paperDao.updateDownloadState(bookPaperId, DownloadState.DOWNLOADED_FIRST_PAGE_OF_BOOKS);

        boolean newestPaperPreviewDownloaded = false;
        if (firstPaperId != null && firstPaperId == bookPaperId) {
            newestPaperPreviewDownloaded = true;
            sendPreviewNewestPaperDownloadedBroadcast(bookPaperId);
        }
        return newestPaperPreviewDownloaded;
    }

    private void sendPreviewNewestPaperDownloadedBroadcast(Serializable newestPaperId) {
        Intent receiverIntent = NewestHomePaperReceiver.createIntent(newestPaperId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(receiverIntent);
    }

    /**
     * Interstitial materials are fetched before the paper row is read, so they are downloaded even
     * when the row is missing and the IllegalArgumentException follows. The paper is downloaded
     * before the remaining columns are read into the result.
     */
    public DownloadedPaper downloadPaper(long paperId, long firstPageId, boolean downloadHighresAssets, long bookId) throws IOException {
        downloadInterstitialMaterials(paperId);

        String columns[] = {
                "paper_download_state",
                "paper_hidden",
                "paper_zone_code",
                "paper_pub_date"
        };
        Cursor cursor = paperDao.getPaper(paperId, columns);
        try {
            if (cursor != null && cursor.moveToNext()) {
                int downloadState = cursor.getInt(cursor.getColumnIndexOrThrow("paper_download_state"));
                doDownloadPaper(paperId, firstPageId, downloadHighresAssets, bookId, downloadState);

                // Only a stored value of exactly 1 counts as hidden.
                boolean hidden = cursor.getInt(cursor.getColumnIndexOrThrow("paper_hidden")) == 1;
                String zoneCode = cursor.getString(cursor.getColumnIndexOrThrow("paper_zone_code"));
                long pubDateInMs = cursor.getLong(cursor.getColumnIndexOrThrow("paper_pub_date"));
                return new DownloadedPaper(paperId, hidden, zoneCode, pubDateInMs);
            } else {
                throw new IllegalArgumentException("Could not download paper with id " + paperId + " because the provided paper has not been found");
            }
        } finally {
            CursorUtil.closeQuietly(cursor);
        }
    }

    /**
     * A material whose URL gives a FileNotFoundException is removed from this paper through the
     * DAO; any other IOException stops the loop and propagates to downloadPaper.
     */
    private void downloadInterstitialMaterials(long paperId) throws IOException {
        // Interstitial materials
        String columns[] = {
                "material_interstitial_dmz_id",
                "material_id",
                "material_url"
        };
        Cursor cursor = interstitialDao.getPaperMaterials(paperId, columns);
        if (cursor != null) {
            try {
                int materialIdIdx = cursor.getColumnIndexOrThrow("material_id");
                int materialUrlIdx = cursor.getColumnIndexOrThrow("material_url");
                int materialInterstitialDmzIdIdx = cursor.getColumnIndexOrThrow("material_interstitial_dmz_id");
                while (cursor.moveToNext()) {
                    long materialId = cursor.getLong(materialIdIdx);
                    long interstitialDmzId = cursor.getLong(materialInterstitialDmzIdIdx);
                    try {
                        String url = cursor.getString(materialUrlIdx);
                        DownloadUtil.downloadFile(url, interstitialMaterial(materialId));
                    } catch (FileNotFoundException e) {
                        interstitialDao.deletePaperMaterial(interstitialDmzId, paperId, context);
                    }
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }
        }
    }

    /**
     * Throws when the paper has no conversion zips. The queue entry is marked complete and the
     * user notified only if every earlier step ran without an exception.
     */
    private void doDownloadPaper(long paperId, long firstPageId, boolean downloadHighresAssets, long bookId, int downloadState) throws IOException {
            //conversion zips for the page and asset previews
             String columns[] = {
                    "conversion_type",
                    "conversion_url",
                    "conversion_size"
            };
            Cursor cursor = paperDao.getConversionZips(paperId, columns);


        try {
            if (cursor == null || cursor.getCount() == 0) {
                throw new RuntimeException("No conversionZips found!");
            }


            int typeIdx = cursor.getColumnIndexOrThrow("conversion_type");
            int urlIdx = cursor.getColumnIndexOrThrow("conversion_url");

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

            // getProgress walks this same cursor, so it must run before the download loop below,
            // which relies on it to rewind the cursor.
            ProgressDto progressDto = getProgress(paperId, downloadHighresAssets, cursor, downloadState);

            boolean paperIsDownloaded = DownloadState.isDownloaded(downloadState);
            // An already downloaded paper skips the preview zips; its broadcast has the last flag
            // set to true, where the fresh download below sends false.
            if (paperIsDownloaded) {
                Intent receiverIntent = PaperDownloadedReceiver.createIntent(paperId, true, bookId, true);
                localBroadcastManager.sendBroadcast(receiverIntent);
            } else {
                String type;

                // Only page_preview and asset_preview rows are fetched here; other types such as
                // page_highres are skipped, since high-resolution pages are downloaded one by one
                // later.
                while (cursor.moveToNext()) {
                    type = cursor.getString(typeIdx);
                    String url = cursor.getString(urlIdx);

                    if ("page_preview".equals(type)) {
                        File pagesPreviewsZip = pagesPreviewsZip(paperId);
                        downloadZip(url, pagesPreviewsZip, DownloadState.DOWNLOADING_FAST_PAGES, R.string.state_fetching_pages, progressDto);
                    } else if ("asset_preview".equals(type)) {
                        File assetsPreviewsZip = assetsPreviewsZip(paperId );
                        downloadZip(url, assetsPreviewsZip, DownloadState.DOWNLOADING_FAST_ASSETS, R.string.state_fetching_images, progressDto);
                    }
                }

                // The queue's state and the stored paper state both move to DOWNLOADED_FAST, and
                // the timing is tracked only on this path, after both preview zips are handled.
                DownloadQueueUtil.setDownloadStateCurrentDownload(DownloadState.DOWNLOADED_FAST);
                paperDao.updateDownloadState(paperId, DownloadState.DOWNLOADED_FAST);

                TrackingUtil.trackTiming("Downloadtijd van een krant succesvol fast", DownloadQueueUtil.getElapsedTimeAndRestart(paperId));

                Intent receiverIntent = PaperDownloadedReceiver.createIntent(paperId, true, bookId, false);
                localBroadcastManager.sendBroadcast(receiverIntent);
            }

            if (downloadHighresAssets) {
                downloadHighResPages( paperId, firstPageId, progressDto, localBroadcastManager, paperIsDownloaded);
            }

            DownloadQueueUtil.currentDownloadComplete(context);
            notifyUserDownloadComplete(paperId);
        } finally {
            CursorUtil.closeQuietly(cursor);
        }
    }

    /**
     * progressMax sums conversion_size: page_highres rows count only when high-resolution assets
     * are requested, every other row only when the paper is not yet downloaded. Example:
     * page_preview 100, asset_preview 50, page_highres 400 gives 550 for a new paper with
     * high-res, 400 for a downloaded paper with high-res, and 150 for a new paper without.
     */
    private ProgressDto getProgress(long paperId, boolean downloadHighresAssets, Cursor cursor, int downloadState) {
        int progressMax = 0;
        int typeIdx = cursor.getColumnIndexOrThrow("conversion_type");
        int conversionSizeIdx = cursor.getColumnIndexOrThrow("conversion_size");

        while (cursor.moveToNext()) {
            if ("page_highres".equals(cursor.getString(typeIdx))) {
                if (downloadHighresAssets) {
                    progressMax += cursor.getInt(conversionSizeIdx);
                }
            } else if (!DownloadState.isDownloaded(downloadState)) {
                progressMax += cursor.getInt(conversionSizeIdx);
            }
        }
        // doDownloadPaper iterates this cursor again afterwards, so the position left at the end
        // of this loop has to be reset here.
        CursorUtil.resetPosition(cursor);
        return new ProgressDto(progressMax, res.get(context, R.string.state_fetching_pages), paperId );
    }

    /**
     * The queue state and status text are set before the transfer so progress shows the current
     * phase. The zip is unpacked into its own folder and deleted only when downloadFile returns
     * true; otherwise it is left in place.
     */
    private void downloadZip(String url, File zip, int downloadState, int downloadingResourceId, ProgressDto progressDto) throws IOException {
        DownloadQueueUtil.setDownloadStateCurrentDownload(downloadState);
        progressDto.setStatus(res.get( context, downloadingResourceId));

        boolean downloadedFile = DownloadUtil.downloadFile(url, zip, progressDto);

        if (downloadedFile) {
            ZipUtil.unzip(zip.getAbsolutePath(), zip.getParent());
            IOUtils.deleteFileQuietly(zip);
        }
    }

    /**
     * High-resolution pages are fetched in the order from getOrderedPages, with a broadcast after
     * each page so it can be shown at once. The stored state reaches DOWNLOADED_FULL only after
     * every page; with a null cursor nothing is downloaded and no state is stored.
     */
    private void downloadHighResPages(long paperId, long pageId, ProgressDto progressDto, LocalBroadcastManager localBroadcastManager, boolean paperWasAlreadyDownloaded) throws IOException {
        //highres pages
        String columns[] = {
                "page_id",
                "page_dmz_id",
                "page_highres_url"
        };
        DownloadQueueUtil.setDownloadStateCurrentDownload(DownloadState.DOWNLOADING_HIGHRES);
        progressDto.setStatus(null);

        Cursor cursor = pageDao.getPages(paperId, columns);

        if (cursor != null) {
            // getOrderedPages closes the cursor itself, which is why the try below has no finally.
            List<PageDto> orderedPages = getOrderedPages(cursor, pageId);

            try {
                for (PageDto dto : orderedPages) {
                    // The file name uses the page's dmz id when it is set and nonzero, otherwise
                    // the page id.
                    File file = pageHighres(paperId, dto.getPageId(), dto.getPageDmzId());
                    DownloadUtil.downloadFile(dto.getHighResUrl(), file, progressDto);
                    Intent intent = DownloadedHighresPageReceiver.createIntent(dto.getPageId(), file.getAbsolutePath());
                    localBroadcastManager.sendBroadcast(intent);
                }

                DownloadQueueUtil.setDownloadStateCurrentDownload(DownloadState.DOWNLOADED_FULL);
                paperDao.updateDownloadState(paperId, DownloadState.DOWNLOADED_FULL);
            } catch (DmzConnectionException e) {
                localBroadcastManager.sendBroadcast(DownloadedHighresPageReceiver.createIntent());
                e.setRemoveAlreadyDownloadedFiles(paperWasAlreadyDownloaded);
                throw e;
            } catch (FileNotFoundException e) {
                localBroadcastManager.sendBroadcast(DownloadedHighresPageReceiver.createIntent());
                throw new DmzConnectionException(paperWasAlreadyDownloaded);
            }
        }
    }

    /**
     * Reads every page row into a list and records the cursor position of the row whose id equals
     * pageId; since every row is added, that position is also its list index. Without a match the
     * index stays 0, and with duplicate ids the last match wins.
     */
    private List<PageDto> getOrderedPages(Cursor cursor, long pageId) {
        List<PageDto> list = new ArrayList<PageDto>();
        int indexToStartFrom = 0;
        try {
            int pageIdIdx = cursor.getColumnIndexOrThrow("page_id");
            int pageDmzIdIdx = cursor.getColumnIndexOrThrow("page_dmz_id");
            int highResUrlIdx = cursor.getColumnIndexOrThrow("page_highres_url");

            while (cursor.moveToNext()) {
                String highResUrl = cursor.getString(highResUrlIdx);
                long rowPageId = cursor.getLong(pageIdIdx);
                long pageDmzId = cursor.getLong(pageDmzIdIdx);
                list.add(new PageDto(rowPageId, pageDmzId, highResUrl));

                if (rowPageId == pageId) {
                    indexToStartFrom = cursor.getPosition();
                }
            }
        } finally {
            CursorUtil.closeQuietly(cursor);
        }
        return reorderList(list, indexToStartFrom);
    }

    /**
     * For an index above 1 the result is: the start page, the page before it, the pages after it,
     * then the pages from the start up to two before it. Example with p0 to p5 and index 3: p3,
     * p2, p4, p5, p0, p1. For index 0 or 1 the given list is returned unchanged, not copied.
     */
    protected static List<PageDto> reorderList(List<PageDto> list, int indexToStartFrom) {
        List<PageDto> resultList = new ArrayList<PageDto>();
        if (indexToStartFrom > 1) {
            resultList.add(list.get(indexToStartFrom));
            resultList.add(list.get(indexToStartFrom - 1));
            resultList.addAll(list.subList(indexToStartFrom + 1, list.size()));
            resultList.addAll(list.subList(0, indexToStartFrom - 1));
        } else {
            resultList = list;
        }
        return resultList;
    }

    /**
     * Reads the name and publication date again and reports completion; when no row is found
     * nothing is reported.
     */
    private void notifyUserDownloadComplete(long paperId) {
        String columns[] = {
                "paper_pub_name",
                "paper_pub_date"
        };

        Cursor cursor = paperDao.getPaper(paperId, columns);
        if (cursor != null) {
            try {
                int pubNameIdx = cursor.getColumnIndexOrThrow("paper_pub_name");
                int pubDateIdx = cursor.getColumnIndexOrThrow("paper_pub_date");
                if (cursor.moveToNext()) {
                    DownloadProgressUtil.downloadComplete(cursor.getString(pubNameIdx), DateUtil.unixDateToDate(cursor.getLong(pubDateIdx)));
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }
        }
    }

    /**
     * These path helpers only pass the fixed download folder to AssetUtil, so every caller
     * resolves files under the same root.
     */
    public File kioskBookThumb(Long paperId, int bookSortNr) {
        return AssetUtil.kioskBookThumb(downloadFolder, paperId, bookSortNr);
    }

    public File kioskBookPreview(Long paperId, int bookSortNr) {
        return AssetUtil.kioskBookPreview(downloadFolder, paperId, bookSortNr);
    }

    public File interstitialMaterial(long materialId) {
        return AssetUtil.interstitialMaterial(downloadFolder, materialId);
    }

    public File pagesPreviewsZip(long paperId) {
        return AssetUtil.pagesPreviewsZip(downloadFolder, paperId );
    }

    public File assetsPreviewsZip(long paperId) {
        return AssetUtil.assetsPreviewsZip(downloadFolder, paperId );
    }

    /**
     * Page and asset files are named by getId, so a file stored under a dmz id is only found again
     * when the same dmz id is passed.
     */
    public File pagePreview(long paperId, long pageId, Long pageDmzId) {
        return AssetUtil.pagePreview(downloadFolder, paperId, getId(pageId, pageDmzId));
    }

    public File pageHighres(long paperId, long pageId, Long pageDmzId) {
        return AssetUtil.pageHighres(downloadFolder, paperId, getId(pageId, pageDmzId));
    }

    public File articleAssetPreview(long paperId, long assetId, Long assetDmzId) {
        return AssetUtil.articleAssetPreview(downloadFolder, paperId, getId(assetId, assetDmzId));
    }

    /**
     * Prefers the dmz id when it is non-null and nonzero. Example: (12, 345) gives 345, while (12,
     * 0) and (12, null) give 12.
     */
    private long getId(long databaseId, Long dmzId) {
        if (dmzId != null && dmzId != 0) {
            return dmzId;
        } else {
            return databaseId;
        }
    }

    /**
     * Private so that instances come only from getInstance; the given context is kept for the life
     * of the instance.
     */
    private AssetStorageService(Context context) {
        this.context = context;
        this.paperDao = PaperDao.getInstance(context);
        this.interstitialDao = InterstitialDao.getInstance(context);
        this.pageDao = PageDao.getInstance(context);
        this.downloadFolder = AssetUtil.getDownloadFolder(context);
        res = RString.getInstance();
    }
}
