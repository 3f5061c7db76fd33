/*
 * Reads and deletes locally stored newspaper issues ("papers", their additions, books and pages)
 * through the DAO singletons, and queues downloads. Read methods turn DAO cursors into DTO lists
 * or arrays and close each cursor when done. Delete paths gather the paper plus its additions into
 * PaperIdWithZone rows and remove their content inside one write transaction. They then choose per
 * row between dropping the kiosk entry and keeping it with download state
 * DOWNLOADED_FIRST_PAGE_OF_BOOKS. Availability checks rely on the shared static state
 * PaperApp.zoneCode and PaperApp.availablePaperDmzIds, where a null availability list counts as
 * "everything available".
 */
package be.pellatix.red.mobile.android.ipaper.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.DeleteType;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadOptionPreference;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.DownloadedPaper;
import be.pellatix.red.mobile.android.ipaper.dto.KioskArchivePaper;
import be.pellatix.red.mobile.android.ipaper.dto.KioskDetailDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.provider.PaperDatabase;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ArticleDao;
import be.pellatix.red.mobile.android.ipaper.provider.dao.InterstitialDao;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PageDao;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PaperDao;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDeletedReceiver;
import be.pellatix.red.mobile.android.ipaper.ui.InAppWebActivity;
import be.pellatix.red.mobile.android.ipaper.util.ArrayUtil;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.DbUtil;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadQueueUtil;
import be.pellatix.red.mobile.android.ipaper.util.FileLog;
import be.pellatix.red.mobile.android.ipaper.util.IOUtils;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;

public class PaperService {

    private final PaperDao paperDao;
    private final InterstitialDao interstitialDao;
    private final PageDao pageDao;
    private final ArticleDao articleDao;
    private final File downloadFolder;
    private final PaperDatabase paperDatabase;
    private final Context context;
    /**
     * Lazily created shared instance, kept for the life of the process; it holds on to the context
     * passed to the first getInstance call.
     */
    private static PaperService instance;
    private static final int SORT_NUMBER_FRONT_PAGE = 0;

    private static final int EMPTY_LIST_SIZE = 0;

    /**
     * Exactly the four columns getPapersIdsWithZone reads, so any cursor passed to it must be
     * queried with this projection.
     */
    private static final String[] ID_AND_ZONE_COLS = {"paper_id", "paper_dmz_id", "paper_parent_id", "paper_zone_code"};

    /**
     * Projection for getPapers; every column listed here is looked up with getColumnIndexOrThrow
     * there.
     */
    private static final String[] PAPER_COLUMNS = {
            "paper_id",
            "paper_pub_date",
            "paper_zone_name",
            "paper_download_state",
    };

    /**
     * One row of a paper or addition as needed by the delete and availability logic; a
     * parentPaperId of 0 marks a top-level paper (see isPaperAvailable).
     */
    private class PaperIdWithZone {
        private final Long paperId;
        private final Long paperDmzId;
        private final Long parentPaperId;
        private final String zoneCode;

        public PaperIdWithZone(Long paperId, Long paperDmzId, Long parentPaperId, String zoneCode) {
            this.paperId = paperId;
            this.paperDmzId = paperDmzId;
            this.parentPaperId = parentPaperId;
            this.zoneCode = zoneCode;
        }
    }

    /**
     * Synchronized so two threads calling it at once still share a single PaperService.
     */
    public static synchronized PaperService getInstance(Context context) {
        if (instance == null) {
            instance = new PaperService(context);
        }
        return instance;
    }

    /**
     * Returns the first page id of the first matching book row, read with
     * CursorUtil.getLongOrUnknown. Throws IllegalArgumentException when the cursor is null or
     * empty; the cursor is closed in both cases.
     */
    public long getFirstPageIdForBook(long bookId) {
        String[] columns = {"book_first_page_id"};
        Cursor book = paperDao.getBook(bookId, columns);
        try {
            if (book == null || !book.moveToNext()) {
                throw new IllegalArgumentException("Could not get book with id " + bookId +
                        " because the provided book has not been found");
            }
            int firstPageIdx = book.getColumnIndexOrThrow("book_first_page_id");
            return CursorUtil.getLongOrUnknown(book, firstPageIdx);
        } finally {
            CursorUtil.closeQuietly(book);
        }
    }

    /**
     * Builds one KioskDetailDto per book of the paper and its additions. Rows whose paper is
     * neither downloaded nor available in the kiosk are dropped, so the result can be shorter than
     * the cursor. A null cursor yields an empty list.
     */
    public List<KioskDetailDto> getKioskDetailDtos(long paperId) {
        String[] columns = {
                "paper_dmz_id",
                "paper_id",
                "paper_pub_date",
                "paper_zone_code",
                "paper_zone_name",
                "paper_parent_id",
                "paper_download_state",
                "paper_update_paper_dmz_id",
                "paper_pub_name",
                "paper_available_in_kiosk",
                "paper_product_id",
                "book_id",
                "book_sort_nr",
                "book_first_page_id",
                "section_id"
        };

        Cursor books = paperDao.getBooksForPaperAndAdditions(paperId, columns);
        if (books != null) {
            try {
                // Capacity is only a hint: skipped rows mean the final size may be smaller.
                List<KioskDetailDto> list = new ArrayList<KioskDetailDto>(books.getCount());

                int dmzPaperIdIdx = books.getColumnIndexOrThrow("paper_dmz_id");
                int paperIdIdx = books.getColumnIndexOrThrow("paper_id");
                int pubDateIdx = books.getColumnIndexOrThrow("paper_pub_date");
                int zoneCodeIdx = books.getColumnIndexOrThrow("paper_zone_code");
                int zoneNameIdx = books.getColumnIndexOrThrow("paper_zone_name");
                int downloadStateIdx = books.getColumnIndexOrThrow("paper_download_state");
                int paperParentIdIdx = books.getColumnIndexOrThrow("paper_parent_id");
                int bookIdIdx = books.getColumnIndexOrThrow("book_id");
                int sortNrIdx = books.getColumnIndexOrThrow("book_sort_nr");
                int sectionIdIdx = books.getColumnIndexOrThrow("section_id");
                int firstPageIdx = books.getColumnIndexOrThrow("book_first_page_id");
                int updatePaperDmzIdIdx = books.getColumnIndexOrThrow("paper_update_paper_dmz_id");
                int paperAvailableIdx = books.getColumnIndexOrThrow("paper_available_in_kiosk");
                int priceCodeIdx = books.getColumnIndexOrThrow("paper_product_id");
                int pubNameIdx = books.getColumnIndexOrThrow("paper_pub_name");

                while (books.moveToNext()) {

                    int downloadState = books.getInt(downloadStateIdx);

                    boolean paperAvailable;
                    // Any positive value in the availability column counts as available; 0 and
                    // negatives do not.
                    if (books.getInt(paperAvailableIdx) > 0) {
                        paperAvailable = true;
                    } else {
                        paperAvailable = false;
                    }

                    // If the paper is not downloaded and not available, we don't show it in the kiosk
                    if (!DownloadState.isDownloaded(downloadState) && !paperAvailable) {
                        continue;
                    }
                    long dmzPaperIdOfBook = books.getLong(dmzPaperIdIdx);
                    long paperIdOfBook = books.getLong(paperIdIdx);
                    String priceCode = books.getString(priceCodeIdx);

                    Long paperParentId = CursorUtil.getLong(books, paperParentIdIdx);
                    String zoneCodeOfBook = books.getString(zoneCodeIdx);
                    String zoneNameOfBook = books.getString(zoneNameIdx);
                    int sectionIdOfBook = books.getInt(sectionIdIdx);
                    // The preview file path is derived from the paper id and the book's sort
                    // number, not from the book id.
                    String previewPath = PaperApp.assetStorageService.kioskBookPreview(paperIdOfBook, books.getInt(sortNrIdx)).getAbsolutePath();
                    long bookId = books.getLong(bookIdIdx);
                    long firstPageId = CursorUtil.getLongOrUnknown(books, firstPageIdx);
                    String pubName = books.getString(pubNameIdx);
                    // Only whether the update id column is NULL matters here; its value is not
                    // kept.
                    boolean updatePaperDmzIdPresent = CursorUtil.getLong(books, updatePaperDmzIdIdx) != null;
                    long pubDateInMs = books.getLong(pubDateIdx);
                    list.add(new KioskDetailDto(paperIdOfBook, paperAvailable, dmzPaperIdOfBook, zoneCodeOfBook, zoneNameOfBook, sectionIdOfBook, paperParentId, bookId, previewPath, downloadState, firstPageId, updatePaperDmzIdPresent, pubName, priceCode, pubDateInMs));
                }
                return list;
            } finally {
                CursorUtil.closeQuietly(books);
            }
        } else {
            return new ArrayList<KioskDetailDto>(EMPTY_LIST_SIZE);
        }
    }

    /**
     * Nothing happens for a paper that isn't hidden. For a hidden one, the ids of papers sharing
     * its publication date and zone are read before it is unhidden. Then those ids are deleted
     * with DELETE_FROM_KIOSK_IF_NOT_AVAILABLE against the app's current zone.
     */
    public void handleDownload(final DownloadedPaper result) {

        if (result.isHidden()) {
            long[] visiblePaperIds = getPaperIds(paperDao.getPaperByPubDate(result.getPubDateInMs(), result.getZoneCode(), new String[]{"paper_id"}));
            paperDao.setHidden(result.getId(), false);
            deletePapers(visiblePaperIds, DeleteType.DELETE_FROM_KIOSK_IF_NOT_AVAILABLE, PaperApp.zoneCode);
        }
    }

    /**
     * Queues the paper with the caller's open and queue-front flags, then records one of three
     * tracking labels.
     */
    public void download(Context context, PaperDto paperDto, String paperUrl, String pubDate, boolean includeHighres, boolean openRequired, boolean addToFrontOfQueue) {

        DownloadQueueUtil.addToDownloadQueue(context, paperDto, includeHighres, paperUrl, pubDate, openRequired, addToFrontOfQueue);

        // Only the tracking label depends on includeHighres and on whether the download state is
        // 20. The queueing call above is the same in every case.
        if (includeHighres) {
            if (paperDto.getDownloadState() != DownloadState.DOWNLOADED_FAST) {
                TrackingUtil.trackDownload("Download krant dadelijke volledig", paperDto.getPubName());
            } else {
                TrackingUtil.trackDownload("Download krant volledig na snel", paperDto.getPubName());
            }
        } else {
            TrackingUtil.trackDownload("Download krant snel", paperDto.getPubName());
        }
    }

    /**
     * Does nothing when paperUrl is null. For a paper already downloaded, dialog 2 is shown with
     * ARG_IS_DOWNLOADED true, but only if context is an Activity. Otherwise the
     * DEFAULT_DOWNLOAD_OPTION preference decides: fast queues without high-res, full queues with
     * high-res. Any other value falls back to dialog 2 with ARG_IS_DOWNLOADED false, again only
     * for an Activity.
     */
    public void handleDownloadValidated(final Context context, String paperUrl, String postPaymentUrl, final PaperDto paperDto, final String pubDate) {
        if (paperUrl != null) {
            // The same bundle is handed to the dialog so it can start the download itself with
            // these values.
            Bundle args = new Bundle();
            args.putString("ARG_PAPER_URL", paperUrl);
            args.putString("ARG_POST_PAYMENT_URL", postPaymentUrl);
            args.putParcelable("ARG_PAPER", paperDto);
            args.putString("ARG_PUB_DATE", pubDate);

            if (DownloadState.isDownloaded(paperDto.getDownloadState())) {
                if (context instanceof Activity) {
                    args.putBoolean("ARG_IS_DOWNLOADED", true);

                    DialogUtil.showDialog((Activity) context, 2, args);
                }
            } else {
                // Is there a default download option set?
                if (Preferences.DEFAULT_DOWNLOAD_OPTION.getValueAsString(context).equals(DownloadOptionPreference.DOWNLOAD_OPTION_FAST)) {
                    addPaperToDownloadQueue(paperDto, false, paperUrl, pubDate, postPaymentUrl, context, "Download krant snel");
                } else if (Preferences.DEFAULT_DOWNLOAD_OPTION.getValueAsString(context).equals(DownloadOptionPreference.DOWNLOAD_OPTION_FULL)) {
                    addPaperToDownloadQueue(paperDto, true, paperUrl, pubDate, postPaymentUrl, context, "Download krant dadelijke volledig");
                }
                else if(context instanceof Activity){
                    args.putBoolean("ARG_IS_DOWNLOADED", false);
                    DialogUtil.showDialog((Activity) context, 2, args);
                }
            }
        }
    }

    /**
     * Same flow as the five-argument overload, except the stored default option is ignored.
     * downloadFullVersion alone picks high-res (true) or not (false), and no choice dialog is
     * shown for papers that are not downloaded.
     */
    public void handleDownloadValidated(final Context context, String paperUrl, String postPaymentUrl, final PaperDto paperDto, final String pubDate, boolean downloadFullVersion) {
        FileLog.appendLog(context, "handleDownloadValidated");
        if (paperUrl != null) {
            FileLog.appendLog(context, "paperUrl ok");

            Bundle args = new Bundle();
            args.putString("ARG_PAPER_URL", paperUrl);
            args.putString("ARG_POST_PAYMENT_URL", postPaymentUrl);
            args.putParcelable("ARG_PAPER", paperDto);
            args.putString("ARG_PUB_DATE", pubDate);

            if (DownloadState.isDownloaded(paperDto.getDownloadState())) {
                FileLog.appendLog(context, "paper already downloaded");
                Log.d("PaperService", "paper already downloaded");
                if (context instanceof Activity) {
                    FileLog.appendLog(context, "context instanceof activity");
                    args.putBoolean("ARG_IS_DOWNLOADED", true);

                    DialogUtil.showDialog((Activity) context, 2, args);
                }
            } else {
                // This branch runs for any context when the paper is not downloaded; the log text
                // does not reflect an instanceof check.
                FileLog.appendLog(context, "context not instanceof activity");
                if (downloadFullVersion) {
                    FileLog.appendLog(context, "download full version");
                    Log.d("PaperService", "download full version");
                    addPaperToDownloadQueue(paperDto, true, paperUrl, pubDate, postPaymentUrl, context, "Download krant dadelijke volledig");
                } else {
                    FileLog.appendLog(context, "download light version");
                    Log.d("PaperService", "download light version");
                    addPaperToDownloadQueue(paperDto, false, paperUrl, pubDate, postPaymentUrl, context, "Download krant snel");
                }
            }
        }
    }

    /**
     * Always queues with openRequired true and at the back of the queue. The in-app web page for
     * postPaymentUrl opens on PaperApp.activity, not on the given context, and only when that URL
     * is non-empty and an activity is set.
     */
    private void addPaperToDownloadQueue(PaperDto paperDto, boolean includeHighRes, String paperUrl, String pubDate, String postPaymentUrl, Context context, String googleAnalyticsText) {
        FileLog.appendLog(context, "add paper to download queue");
        DownloadQueueUtil.addToDownloadQueue(context, paperDto, includeHighRes, paperUrl, pubDate, true, false);
        TrackingUtil.trackDownload(googleAnalyticsText, paperDto.getPubName());
        if (StringUtils.isNotEmpty(postPaymentUrl) && PaperApp.activity != null) {
            FileLog.appendLog(context, "activity is not null");
            InAppWebActivity.start(PaperApp.activity, postPaymentUrl);
        }
    }

    /**
     * Id of the first row returned for the newest paper in PaperApp.zoneCode, or null when there
     * is none or the cursor is null.
     */
    public Long getNewestPaperId() {
        Cursor newestPaper = getNewestPaper(new String[]{"paper_id"});
        if (newestPaper != null) {
            try {
                if (newestPaper.moveToNext()) {
                    int paperIdx = newestPaper.getColumnIndexOrThrow("paper_id");
                    return newestPaper.getLong(paperIdx);
                }
            } finally {
                CursorUtil.closeQuietly(newestPaper);
            }
        }
        return null;
    }

    /**
     * Returns the paper's dmz id, or null when the paper row is not found.
     */
    public Long getPaperDmzId(long paperId) {
        Cursor paper = paperDao.getPaper(paperId, new String[]{"paper_dmz_id"});
        return getPaperDmzId(paper);
    }

    /**
     * Variant that reads through the given database, used by isPaperAvailable while a write
     * transaction is open on that db.
     */
    public Long getPaperDmzId(long paperId, SQLiteDatabase db) {
        Cursor paper = paperDao.getPaper(paperId, new String[]{"paper_dmz_id"}, db);
        return getPaperDmzId(paper);
    }

    /**
     * Shared by both public overloads; reads only the first row and always closes the cursor.
     */
    private Long getPaperDmzId(Cursor paper) {
        if (paper != null) {
            try {
                if (paper.moveToNext()) {
                    return paper.getLong(paper.getColumnIndexOrThrow("paper_dmz_id"));
                }
            } finally {
                CursorUtil.closeQuietly(paper);
            }
        }
        return null;
    }

    public String getPaperZoneCode(long paperId) {
        Cursor paper = paperDao.getPaper(paperId, new String[]{"paper_zone_code"});
        if (paper != null) {
            try {
                if (paper.moveToNext()) {
                    return paper.getString(paper.getColumnIndexOrThrow("paper_zone_code"));
                }
            } finally {
                CursorUtil.closeQuietly(paper);
            }
        }
        return null;
    }

    /**
     * Returns the newest paper's id only when its download state passes
     * downloadedFirstPageOfBooks; otherwise, or when no row exists, returns null.
     */
    public Long getNewestPaperIdIfDownloadedFirstPageOfBooks() {
        Cursor newestPaper = getNewestPaper(new String[]{"paper_id", "paper_download_state"});
        if (newestPaper != null) {
            try {
                if (newestPaper.moveToNext()) {
                    int downloadStateIdx = newestPaper.getColumnIndexOrThrow("paper_download_state");
                    if (DownloadState.downloadedFirstPageOfBooks(newestPaper.getInt(downloadStateIdx))) {
                        return newestPaper.getLong(newestPaper.getColumnIndexOrThrow("paper_id"));
                    }
                }
            } finally {
                CursorUtil.closeQuietly(newestPaper);
            }
        }
        return null;
    }

    private Cursor getNewestPaper(String[] columns) {
        return paperDao.getNewestPaper(context, PaperApp.zoneCode, columns);
    }

    public void clearIgnoreLargeUpdate(long paperId) {
        paperDao.clearIgnoreLargeUpdate(paperId);
    }

    // Removes kiosk papers that are no longer available and disables the assets of downloaded ones
    public void handleUnavailablePapers(long[] availablePaperDmzIds) {
        // A null list leaves everything untouched. Unavailable kiosk entries are deleted first,
        // then downloaded papers missing from the list are marked unavailable.
        if (availablePaperDmzIds != null) {
            deleteUnavailableKioskPapers(availablePaperDmzIds);
            disablePaperAssetsFromUnavailablePapers(availablePaperDmzIds);
        }
    }

    /**
     * Each downloaded paper whose dmz id is absent from the list has itself and its additions
     * marked unavailable, in one transaction per paper.
     */
    private void disablePaperAssetsFromUnavailablePapers(long[] availablePaperDmzIds) {

        for (PaperIdWithZone downloadedPaperDmzIdWithZone : getDownloadedPaperDmzIds()) {
            if (!ArrayUtil.contains(availablePaperDmzIds, downloadedPaperDmzIdWithZone.paperDmzId)) {
                disablePaperAssetAvailability(downloadedPaperDmzIdWithZone.paperId);
            }
        }
    }

    // Undownloaded papers or additions that are no longer on the kiosk screen need to be deleted
    // This function also deletes additions, even though they might be available
    private void deleteUnavailableKioskPapers(long[] availablePaperDmzIds) {
        // These rows include additions, so an addition is deleted whenever its own dmz id is
        // absent from the list.
        PaperIdWithZone[] notDownloadedPaperDmzIds = getNotDownloadedPaperDmzIdsAndAdditions();
        for (PaperIdWithZone notDownloadedPaperId : notDownloadedPaperDmzIds) {
            if (!ArrayUtil.contains(availablePaperDmzIds, notDownloadedPaperId.paperDmzId)) {
                // Passes deleteFromKiosk and deleteFiles as true, though deletePaper still keeps
                // the kiosk entry for rows that pass its own availability test.
                deletePaper(true, true, getPaperWithAdditionCursor(notDownloadedPaperId.paperId));
            }
        }

        // Sent even when no paper was deleted in the loop above.
        Intent broadcast = PaperDeletedReceiver.createIntent();
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * Keeps one day more than the days_to_keep resource: a value of 7 gives 8 days to
     * getOldestPubDateToKeep. The AUTOMATIC_DELETE preference is passed inverted to the DAO query.
     * A non-numeric resource makes parseLong throw NumberFormatException.
     */
    public void deleteOldPapers(Context context) {
        Long daysToKeep = Long.parseLong(RString.getInstance().get(context, R.string.days_to_keep)) + 1;
        boolean automaticDelete = Preferences.AUTOMATIC_DELETE.getValueAsBoolean(context);
        long[] oldPaperIdsToDelete = getPaperIds(paperDao.getPapersOlderThan(new String[]{"paper_id"}, DateUtil.getOldestPubDateToKeep(daysToKeep), !automaticDelete));
        deletePapers(oldPaperIdsToDelete, DeleteType.DELETE_FROM_KIOSK_IF_NOT_AVAILABLE, PaperApp.zoneCode);
    }

    /**
     * Every not-downloaded paper of the zone is removed from the kiosk, with its files.
     */
    public void deleteAllNotDownloadPapers(String zoneCode) {
        deletePapers(getNotDownloadedPaperIdsForZone(zoneCode), DeleteType.DELETE_FROM_KIOSK, zoneCode);
    }

    // deleteType = 0: every paper is also removed from the kiosk
    // deleteType = 1: a paper is only removed from the kiosk when the kiosk no longer contains it
    public void deletePapers(long[] paperIds, int deleteType, String zoneCode) {
        // Null or empty input does nothing, and no broadcast is sent; otherwise one broadcast
        // follows the whole batch.
        if (paperIds != null && paperIds.length > 0) {
            for (long paperId : paperIds) {
                // Evaluates as DELETE_FROM_KIOSK or (DELETE_FROM_KIOSK_IF_NOT_AVAILABLE and not in
                // kiosk); any other type passes false, so only content is removed unless
                // deletePaper overrides it.
                deletePaper(deleteType == DeleteType.DELETE_FROM_KIOSK || deleteType == DeleteType.DELETE_FROM_KIOSK_IF_NOT_AVAILABLE && !kioskContainsPaper(paperId, zoneCode), true, getPaperWithAdditionCursor(paperId));
            }
            Intent broadcast = PaperDeletedReceiver.createIntent();
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }

    /**
     * True when no availability list is loaded yet. Otherwise the paper must belong to zoneCode
     * and its dmz id must be in the list. zoneCode must not be null, and each call costs two paper
     * lookups.
     */
    private boolean kioskContainsPaper(long paperId, String zoneCode) {
        return PaperApp.availablePaperDmzIds == null || (zoneCode.equals(getPaperZoneCode(paperId)) && ArrayUtil.contains(ArrayUtil.toLongArray(PaperApp.availablePaperDmzIds), getPaperDmzId(paperId)));
    }

    /**
     * Acts on the paper row alone; its additions are left as they are.
     */
    public void deletePaperWithoutAddition(long paperId, boolean deleteFromKiosk, boolean deleteFiles) {
        deletePaper(deleteFromKiosk, deleteFiles, getPaperWithoutAdditionCursor(paperId));
    }

    /**
     * Removes the content of each row in the cursor inside one write transaction. A top-level row
     * keeps the caller's deleteFromKiosk only when it belongs to PaperApp.zoneCode and is
     * available; otherwise its kiosk entry is always deleted. Additions (nonzero parent) always
     * keep the caller's choice.
     */
    private void deletePaper(boolean deleteFromKiosk, boolean deleteFiles, Cursor paper) {
        if (paper != null) {
            // Reads all rows up front so the cursor is no longer needed while the transaction
            // runs.
            PaperIdWithZone[] paperIdsWithZone = getPapersIdsWithZone(paper);
            SQLiteDatabase db = paperDatabase.getWritableDatabase();
            try {
                db.beginTransaction();

                for (PaperIdWithZone paperIdWithZone : paperIdsWithZone) {
                    // && binds tighter than ||, so a nonzero parent id alone is enough to take the
                    // first branch.
                    if (PaperApp.zoneCode.equals(paperIdWithZone.zoneCode) && isPaperAvailable(db, paperIdWithZone) || paperIdWithZone.parentPaperId != 0) {
                        deletePaperOrAddition(db, paperIdWithZone.paperId, deleteFromKiosk, deleteFiles);
                    } else {
                        deletePaperOrAddition(db, paperIdWithZone.paperId, true, deleteFiles);
                    }
                }
                // Reached only when every delete succeeded; an exception skips it, so the
                // transaction is not marked successful.
                db.setTransactionSuccessful();
            } finally {
                DbUtil.close(db);
                CursorUtil.closeQuietly(paper);
            }
        }
    }

    /**
     * True whenever no availability list is loaded. A top-level paper (parent 0) needs its own dmz
     * id in the list. An addition needs both its own dmz id and its parent's, the latter read
     * through db so it sees the open transaction.
     */
    private boolean isPaperAvailable(SQLiteDatabase db, PaperIdWithZone paperIdWithZone) {

        boolean available = true;

        if (PaperApp.availablePaperDmzIds != null) {
            Long noParentFound = 0L;
            boolean isPaperAvailable = PaperApp.availablePaperDmzIds.contains(paperIdWithZone.paperDmzId);
            if (paperIdWithZone.parentPaperId.equals(noParentFound)) {
                available = isPaperAvailable;
            } else {
                available = isPaperAvailable && PaperApp.availablePaperDmzIds.contains(getPaperDmzId(paperIdWithZone.parentPaperId, db));
            }
        }
        return available;
    }

    /**
     * The paper's row plus its additions, with the ID_AND_ZONE_COLS projection deletePaper needs.
     */
    private Cursor getPaperWithAdditionCursor(long paperId) {
        return paperDao.getPaperWithAdditions(paperId, ID_AND_ZONE_COLS);
    }

    private Cursor getPaperWithoutAdditionCursor(long paperId) {
        return paperDao.getPaper(paperId, ID_AND_ZONE_COLS);
    }

    /**
     * Marks the paper and all its additions unavailable in a single transaction; the ids are read
     * before the write database is opened.
     */
    private void disablePaperAssetAvailability(long paperId) {
        Cursor paperWithAdditions = paperDao.getPaperWithAdditions(paperId, new String[]{"paper_id"});
        long[] paperIds = getPaperIds(paperWithAdditions);

        if (paperWithAdditions != null) {
            SQLiteDatabase db = paperDatabase.getWritableDatabase();
            try {
                db.beginTransaction();
                for (long paperOrAdditionId : paperIds) {
                    paperDao.updateAvailability(db, paperOrAdditionId, false);
                }
                db.setTransactionSuccessful();
            } finally {
                DbUtil.close(db);
                CursorUtil.closeQuietly(paperWithAdditions);
            }
        }
    }

    /**
     * Interstitials, pages, articles and conversion zips are always removed. With deleteFromKiosk
     * the paper row goes too, and with deleteFiles also its kiosk folder. Without it the row stays
     * and its state is reset to DOWNLOADED_FIRST_PAGE_OF_BOOKS. The paper folder is removed
     * whenever deleteFiles is set, in either case.
     */
    private void deletePaperOrAddition(SQLiteDatabase db, long paperId, boolean deleteFromKiosk, boolean deleteFiles) {
        interstitialDao.deleteInterstitials(context, db, paperId);
        pageDao.deletePages(db, paperId);
        articleDao.deleteArticles(db, paperId);
        paperDao.deleteConversionZips(db, paperId);
        if (deleteFromKiosk) {
            paperDao.delete(db, paperId);
            if (deleteFiles) {
                // Kiosk folder removal only makes sense together with the row removal, so it sits
                // inside this branch.
                IOUtils.deleteDirQuietly(AssetUtil.kioskFolder(downloadFolder, paperId));
            }
        } else {
            // We set the paper to state undownloaded
            paperDao.updateDownloadState(db, paperId, DownloadState.DOWNLOADED_FIRST_PAGE_OF_BOOKS);
        }

        if (deleteFiles) {
            IOUtils.deleteDirQuietly(AssetUtil.paperFolder(downloadFolder, paperId));
        }
    }

    private PaperIdWithZone[] getDownloadedPaperDmzIds() {
        return getPapersIdsWithZone(paperDao.getAllDownloadedPapers(ID_AND_ZONE_COLS));
    }

    private long[] getNotDownloadedPaperIdsForZone(String zoneCode) {
        return getPaperIds(paperDao.getAllNotDownloadedPapersForZone(zoneCode, new String[]{"paper_id"}));
    }

    private PaperIdWithZone[] getNotDownloadedPaperDmzIdsAndAdditions() {
        return getPapersIdsWithZone(paperDao.getAllNotDownloadedPapersAndAdditions(ID_AND_ZONE_COLS));
    }

    /**
     * Collects the paper_id column into an array sized by getCount and closes the cursor; a null
     * cursor gives an empty array.
     */
    private long[] getPaperIds(Cursor papers) {
        if (papers != null) {
            try {
                long[] paperIds = new long[papers.getCount()];
                int paperIdIdx = papers.getColumnIndexOrThrow("paper_id");

                while (papers.moveToNext()) {
                    // moveToNext walks positions 0 to count-1, so the position doubles as the
                    // array index and every slot is filled.
                    paperIds[papers.getPosition()] = papers.getLong(paperIdIdx);
                }
                return paperIds;
            } finally {
                CursorUtil.closeQuietly(papers);
            }
        } else {
            return new long[0];
        }
    }

    /**
     * Same pattern as getPaperIds, but keeps id, dmz id, parent id and zone code per row; the
     * cursor must carry the ID_AND_ZONE_COLS columns.
     */
    private PaperIdWithZone[] getPapersIdsWithZone(Cursor papers) {
        if (papers != null) {
            try {

                PaperIdWithZone[] paperIdsWithZone = new PaperIdWithZone[papers.getCount()];

                int paperIdIdx = papers.getColumnIndexOrThrow("paper_id");
                int paperDmzIdIdx = papers.getColumnIndexOrThrow("paper_dmz_id");
                int parentPaperIdx = papers.getColumnIndexOrThrow("paper_parent_id");
                int zoneCodeIdx = papers.getColumnIndexOrThrow("paper_zone_code");

                while (papers.moveToNext()) {
                    long paperId = papers.getLong(paperIdIdx);
                    long paperDmzId = papers.getLong(paperDmzIdIdx);
                    long parentPaperId = papers.getLong(parentPaperIdx);
                    String zoneCode = papers.getString(zoneCodeIdx);

                    paperIdsWithZone[papers.getPosition()] = new PaperIdWithZone(paperId, paperDmzId, parentPaperId, zoneCode);
                }
                return paperIdsWithZone;
            } finally {
                CursorUtil.closeQuietly(papers);
            }
        } else {
            return new PaperIdWithZone[0];
        }
    }

    /**
     * Archive list of all papers from paperDao.getPapers; a null cursor gives an empty list.
     */
    public List<KioskArchivePaper> getPapers() {
        Cursor kioskPapers = paperDao.getPapers(PAPER_COLUMNS);
        if (kioskPapers != null) {
            try {
                List<KioskArchivePaper> list = new ArrayList<KioskArchivePaper>(kioskPapers.getCount());

                int paperIdIdx = kioskPapers.getColumnIndexOrThrow("paper_id");
                int pubDateIdx = kioskPapers.getColumnIndexOrThrow("paper_pub_date");
                int zoneNameIdx = kioskPapers.getColumnIndexOrThrow("paper_zone_name");
                int downloadedIdx = kioskPapers.getColumnIndexOrThrow("paper_download_state");

                while (kioskPapers.moveToNext()) {
                    Long paperId = kioskPapers.getLong(paperIdIdx);
                    Long pubDate = kioskPapers.getLong(pubDateIdx);
                    String zoneName = kioskPapers.getString(zoneNameIdx);
                    int downloadState = kioskPapers.getInt(downloadedIdx);
                    // Thumbnail of the front book (sort number 0), resolved under the download
                    // folder.
                    String thumbPath = AssetUtil.kioskBookThumb(downloadFolder, paperId, SORT_NUMBER_FRONT_PAGE).getAbsolutePath();
                    // The stored publication time is formatted with the pattern "E dd/MM/yyyy"
                    // before reaching the DTO.
                    list.add(new KioskArchivePaper(paperId, DateUtil.unixDateToDate(pubDate, "E dd/MM/yyyy"), downloadState, thumbPath, zoneName));
                }
                return list;
            } finally {
                CursorUtil.closeQuietly(kioskPapers);
            }
        } else {
            return new ArrayList<KioskArchivePaper>(EMPTY_LIST_SIZE);
        }
    }

    /**
     * The cursor is handed to the PaperDto constructor; this method does not close it.
     */
    public PaperDto getPaperDto(long paperId, long firstPageId) {
        Cursor paperCursor = paperDao.getPaper(paperId, PaperDto.PAPER_DTO_COLUMNS);
        return new PaperDto(paperCursor, firstPageId);
    }

    /**
     * One PageDto per page row in cursor order, with preview and high-res paths from
     * assetStorageService. sizeChanged marks a page whose size differs from the page before it.
     */
    public PageDto[] getPages(long paperId, boolean paperAvailable) {

        String[] columns = {
                "page_id",
                "page_dmz_id",
                "page_nr",
                "page_original_height",
                "page_original_width",
                "page_section",
                "page_sort_nr",
        };

        Cursor paperPages = pageDao.getPages(paperId, columns);
        if (paperPages != null) {
            PageDto[] dtos = new PageDto[paperPages.getCount()];
            try {
                int pageIdIdx = paperPages.getColumnIndexOrThrow("page_id");
                int pageDmzIdIdx = paperPages.getColumnIndexOrThrow("page_dmz_id");
                int pageNrIdx = paperPages.getColumnIndexOrThrow("page_nr");
                int originalPageHeightIdx = paperPages.getColumnIndexOrThrow("page_original_height");
                int originalPageWidthIdx = paperPages.getColumnIndexOrThrow("page_original_width");
                int pageSectionIdx = paperPages.getColumnIndexOrThrow("page_section");
                int sortNrIdx = paperPages.getColumnIndexOrThrow("page_sort_nr");

                Float previousHeight = null;
                Float previousWidth = null;

                while (paperPages.moveToNext()) {
                    long pageId = paperPages.getLong(pageIdIdx);
                    Long pageDmzId = paperPages.getLong(pageDmzIdIdx);
                    int pageNr = paperPages.getInt(pageNrIdx);
                    // Stored as integers and widened to float for the DTO and the size comparison.
                    float originalPageHeight = paperPages.getInt(originalPageHeightIdx);
                    float originalPageWidth = paperPages.getInt(originalPageWidthIdx);
                    String pageSection = paperPages.getString(pageSectionIdx);
                    int sortNr = paperPages.getInt(sortNrIdx);

                    String previewUrl = PaperApp.assetStorageService.pagePreview(paperId, pageId, pageDmzId).getAbsolutePath();
                    String highResUrl = PaperApp.assetStorageService.pageHighres(paperId, pageId, pageDmzId).getAbsolutePath();

                    // Always false for the first page. For example, sizes 1000x700, 1000x700,
                    // 1200x700 give false, false, true.
                    boolean sizeChanged = previousHeight != null && previousWidth != null && (originalPageHeight != previousHeight || originalPageWidth != previousWidth);

                    previousHeight = originalPageHeight;
                    previousWidth = originalPageWidth;

                    dtos[paperPages.getPosition()] = new PageDto(pageId, pageDmzId, paperId, paperAvailable, pageNr, previewUrl, highResUrl, originalPageHeight, originalPageWidth, pageSection, sizeChanged, sortNr);
                }
            } finally {
                CursorUtil.closeQuietly(paperPages);
            }
            // Returned after the cursor is closed; all slots are filled because positions run 0 to
            // count-1.
            return dtos;
        } else {
            return new PageDto[0];
        }
    }

    /**
     * The DAOs are shared singletons, but each PaperService builds its own PaperDatabase, which
     * every write transaction here opens.
     */
    public PaperService(Context context) {
        paperDao = PaperDao.getInstance(context);
        interstitialDao = InterstitialDao.getInstance(context);
        pageDao = PageDao.getInstance(context);
        articleDao = ArticleDao.getInstance(context);
        downloadFolder = AssetUtil.getDownloadFolder(context);
        paperDatabase = new PaperDatabase(context);
        this.context = context;
    }
}
