/*
 * Reads and writes paper, addition, book and conversion-zip rows, mostly through a ContentResolver
 * on URIs bound to the publication code. Additions are paper rows with a non-null paper_parent_id;
 * top-level papers have it null. The selection constants carry these rules, and every method
 * passes its arguments in the order of the placeholders. Methods taking an SQLiteDatabase skip the
 * resolver and work on a handle the caller owns. One instance is kept per process, and its URIs
 * are fixed when it is built.
 */
package be.pellatix.red.mobile.android.ipaper.provider.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.provider.DB;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class PaperDao {

    /**
     * Matches visible additions for one publication date; the single placeholder takes the date as
     * a decimal string.
     */
    public static final String ADDITION_SELECTION = "paper_pub_date=? AND "
            + "paper_hidden == 0 AND paper_parent_id IS NOT NULL";

    /**
     * Has no parent filter, so it matches papers and additions alike; the two placeholders need
     * exactly two state values.
     */
    private static final String PAPER_AND_ADDITION_SELECTION_DOWNLOAD_STATE =
            "paper_download_state=? OR paper_download_state=?";

    public static final String NOT_HIDDEN_PAPERS_AND_ADDITIONS = "paper_hidden == 0";

    public static final String PAPERS_SELECTION = "paper_parent_id IS NULL AND "
            + "paper_hidden == 0";

    private static final String PAPERS_TABLE = DB.Table.PAPERS.getName();

    /**
     * Two placeholders, so DownloadState.DOWNLOADED_STATES or NOT_DOWNLOADED_STATES must supply
     * exactly two values.
     */
    private static final String PAPER_SELECTION_DOWNLOAD_STATE = "paper_parent_id is null AND "
            + "(paper_download_state=? OR paper_download_state=?)";

    /**
     * Appended at the end so the zone code is the third and last argument, after the two state
     * values.
     */
    private static final String PAPER_SELECTION_DOWNLOAD_STATE_WITH_ZONE =
            PAPER_SELECTION_DOWNLOAD_STATE + " AND paper_zone_code=?";

    /**
     * Arguments go in order: publication date, then zone code, as getPaperByPubDateArgs builds
     * them.
     */
    public static final String PAPER_BY_PUB_DATE_SELECTION = "paper_parent_id IS NULL AND "
            + "paper_hidden == 0 AND paper_pub_date=? AND paper_zone_code=?";

    private static PaperDao instance = null;

    /**
     * Later calls get the same instance whatever context they pass, so the URIs stay bound to the
     * publication code read on the first call.
     */
    public static synchronized PaperDao getInstance(final Context context) {
        if (instance == null)
            instance = new PaperDao(context);

        return instance;
    }

    private final ContentResolver contentResolver;
    private final Uri paperUri;
    private final Uri bookUri;
    private final Uri conversionZipUri;

    /**
     * Returns null without querying when no newest date is stored. Unlike
     * PAPER_BY_PUB_DATE_SELECTION, this selection does not exclude hidden papers.
     */
    public Cursor getNewestPaper(final Context context, String zoneCode, final String[] cols) {
        final String newestPubDate = Preferences.NEWEST_HOME_PUB_DATE.getValueAsString(context);
        return !TextUtils.isEmpty(newestPubDate) ? contentResolver.query(paperUri, cols,
                "paper_pub_date=? AND paper_parent_id IS NULL AND paper_zone_code=?",
                new String[] {newestPubDate, zoneCode}, null) : null;
    }

    public Cursor getPaper(final long paperId, final String[] cols) {
        return contentResolver.query(ContentUris.withAppendedId(paperUri, paperId), cols, null,
                null, null);
    }

    /**
     * Queries the table directly on the caller's database instead of through the resolver; the id
     * is bound as a string, e.g. 42 becomes "42".
     */
    public Cursor getPaper(final long paperId, final String[] cols, final SQLiteDatabase db) {
        return db.query(PAPERS_TABLE, cols, "paper_id=?", new String[] {paperId + ""},
                null, null, null);
    }

    /**
     * Returns null when either argument is null, so callers must check for null before reading the
     * cursor.
     */
    public Cursor getPaperByPubDate(final Long pubDateMs, final String zoneCode,
            final String[] columns) {
        Cursor cursor = null;


        if (pubDateMs != null && zoneCode != null) {
            final String[] selectionArgs = getPaperByPubDateArgs(pubDateMs, zoneCode);

            cursor = contentResolver.query(paperUri, columns,
                    PAPER_BY_PUB_DATE_SELECTION, selectionArgs, null);
        }

        return cursor;

    }

    private String[] getPaperByPubDateArgs(Long pubDateMs, String zoneCode) {
        return new String[] {pubDateMs + "", zoneCode};
    }

    public Cursor getAdditionsForPubDate(final Long pubDateMs, final String[] columns) {
        final String[] selectionArgs = {pubDateMs + ""};

        return contentResolver.query(paperUri, columns, ADDITION_SELECTION, selectionArgs, null);
    }

    /**
     * For id 7 this matches paper 7 itself plus every row whose paper_parent_id is 7.
     */
    public Cursor getPaperWithAdditions(final long paperId, final String[] cols) {
        final String paperIdStr = paperId + "";

        return contentResolver.query(paperUri, cols,
                "paper_id=? OR paper_parent_id=?", new String[] {paperIdStr, paperIdStr}, null);
    }

    public Cursor getAllDownloadedPapers(final String[] cols) {
        return contentResolver.query(paperUri, cols, PAPER_SELECTION_DOWNLOAD_STATE,
                DownloadState.DOWNLOADED_STATES, null);
    }

    /**
     * The list keeps the placeholder order: the two not-downloaded states first, then the zone
     * code.
     */
    public Cursor getAllNotDownloadedPapersForZone(final String zoneCode, final String[] cols) {
        final List<String> selectionArgs = new ArrayList<String>();
        Collections.addAll(selectionArgs, DownloadState.NOT_DOWNLOADED_STATES);
        selectionArgs.add(zoneCode);

        return contentResolver.query(paperUri, cols, PAPER_SELECTION_DOWNLOAD_STATE_WITH_ZONE,
                selectionArgs.toArray(new String[selectionArgs.size()]), null);
    }

    public Cursor getAllNotDownloadedPapersAndAdditions(final String[] cols) {
        return contentResolver.query(paperUri, cols, PAPER_AND_ADDITION_SELECTION_DOWNLOAD_STATE,
                DownloadState.NOT_DOWNLOADED_STATES, null);
    }

    public void delete(final long paperId) {
        contentResolver.delete(ContentUris.withAppendedId(paperUri, paperId), null, null);
    }

    public void delete(final SQLiteDatabase db, long paperId) {
        db.delete(PAPERS_TABLE, "paper_id=?", new String[] {paperId + ""});
    }

    public Cursor getPapers(final String[] cols) {
        return getPapers(cols, PAPERS_SELECTION);
    }

    /**
     * Has no parent filter, so visible additions are included alongside top-level papers.
     */
    public Cursor getPapersAndAdditionsAvailableInKiosk(final String[] cols) {
        return getPapers(cols, NOT_HIDDEN_PAPERS_AND_ADDITIONS + " AND "
                + "paper_available_in_kiosk == 1");
    }

    /**
     * The selection embeds the date as a literal, so no selection arguments are passed. It has no
     * parent filter, so additions qualify too.
     */
    public Cursor getPapersOlderThan(final String[] cols, final long oldestDateToKeep,
            final boolean onlyHiddenPapers) {
        final String selection = getPapersOlderThanSelection(oldestDateToKeep, onlyHiddenPapers);

        return contentResolver.query(paperUri, cols, selection, null, null);
    }

    /**
     * For oldestDateToKeep 1000 and onlyHiddenPapers true this yields "paper_pub_date < 1000 AND
     * paper_hidden = 1"; with false it stops after the date test.
     */
    private String getPapersOlderThanSelection(final long oldestDateToKeep,
            final boolean onlyHiddenPapers) {
        final StringBuilder selection = new StringBuilder();

        selection.append("paper_pub_date").append(" < ").append(oldestDateToKeep);

        if (onlyHiddenPapers) {
            selection.append(" AND ").append("paper_hidden").append(" = 1");
        }

        return selection.toString();
    }

    /**
     * Passes no selection arguments, so the selection must hold no placeholders; rows come newest
     * publication date first.
     */
    private Cursor getPapers(final String[] cols, final String selection) {
        return contentResolver.query(paperUri, cols, selection, null, "paper_pub_date DESC");
    }

    public Cursor getBook(final long bookId, final String[] cols) {
        return contentResolver
                .query(ContentUris.withAppendedId(bookUri, bookId), cols, null, null, null);
    }

    /**
     * The selection mixes a book column with a paper column, matching books of the paper and of
     * its additions, ordered by book_sort_nr.
     */
    public Cursor getBooksForPaperAndAdditions(final Long paperId, final String[] cols) {
        final String paperIdStr = String.valueOf(paperId);
        final String[] selectionArgs = {paperIdStr, paperIdStr};

        return contentResolver.query(bookUri, cols, "book_paper_id=? OR paper_parent_id=?",
                selectionArgs, "book_sort_nr");
    }

    /**
     * Matches only books whose paper_download_state is 0, grouped by paper and then ordered within
     * each paper.
     */
    public Cursor getAllNotDownloadedBooks(final String[] cols) {
        final String[] selectionArgs = {"0"};

        return contentResolver.query(bookUri, cols, "paper_download_state=?",
                selectionArgs, "book_paper_id,book_sort_nr");
    }

    /**
     * Reads the first row's state. The finally block closes the cursor even on the early return. A
     * null cursor or an empty result falls through to the exception, so an unknown id never yields
     * a default state.
     */
    public int getDownloadState(final long paperId) {
        final String[] cols = {"paper_download_state"};
        final Cursor cursor = contentResolver.query(getPaperUri(paperId), cols, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }
        }

        throw new IllegalArgumentException("No paper found with id " + paperId);
    }

    public Cursor getConversionZips(final Long paperId, final String[] columns) {
        final String[] selectionArgs = {String.valueOf(paperId)};
        return contentResolver.query(conversionZipUri, columns,
                "conversion_paper_id=?", selectionArgs,
                "conversion_sort_nr");
    }

    public void deleteConversionZips(final SQLiteDatabase db, final long paperId) {
        db.delete(DB.Table.CONVERSIONZIPS.getName(), "conversion_paper_id=?",
                new String[] {paperId + ""});
    }

    /**
     * Only DOWNLOADED_FAST also stamps paper_download_date with the current time in milliseconds;
     * other states leave the stored date as it is.
     */
    public void updateDownloadState(final long paperId, final int downloadState) {
        final ContentValues cv = new ContentValues();

        cv.put("paper_download_state", downloadState);

        if (downloadState == DownloadState.DOWNLOADED_FAST) {
            cv.put("paper_download_date", new Date().getTime());
        }

        contentResolver.update(getPaperUri(paperId), cv, null, null);
    }

    /**
     * Setting a parent makes the row an addition under this class's selections, so it drops out of
     * PAPERS_SELECTION.
     */
    public void updateAdditionParentIdAndAvailability(final long additionId, final long parentId,
            final boolean availableInKiosk) {
        final ContentValues cv = new ContentValues();

        cv.put("paper_parent_id", parentId);
        cv.put("paper_available_in_kiosk", availableInKiosk);

        contentResolver.update(getPaperUri(additionId), cv, null, null);
    }

    /**
     * The selections here test paper_hidden against 0 and 1, so the boolean must be stored in that
     * form.
     */
    public void setHidden(final long paperId, final boolean hidden) {
        final ContentValues cv = new ContentValues();

        cv.put("paper_hidden", hidden);

        contentResolver.update(getPaperUri(paperId), cv, null, null);
    }

    public void clearIgnoreLargeUpdate(final long paperId) {
        final ContentValues cv = new ContentValues();

        // The cast selects the Integer overload of put, since a bare null would be ambiguous; the
        // column is written as SQL NULL.
        cv.put("paper_update_paper_dmz_id", (Integer) null);

        contentResolver.update(getPaperUri(paperId), cv, null, null);
    }

    /**
     * Unlike the resolver version, this one never stamps paper_download_date, even for
     * DOWNLOADED_FAST.
     */
    public void updateDownloadState(final SQLiteDatabase db, final long paperId,
            final int downloadState) {
        final ContentValues cv = new ContentValues();

        cv.put("paper_download_state", downloadState);

        db.update(PAPERS_TABLE, cv, "paper_id=?", new String[] {paperId + ""});
    }

    public void updateAvailability(final SQLiteDatabase db, final long paperId,
            final boolean availability) {
        final ContentValues cv = new ContentValues();

        cv.put("paper_available_in_kiosk", availability);

        db.update(PAPERS_TABLE, cv, "paper_id=?", new String[] {paperId + ""});
    }

    public void updateDmzPaperUpdateInfo(final long paperId, final long updatePaperDmzId) {
        final ContentValues cv = new ContentValues();

        cv.put("paper_update_paper_dmz_id", updatePaperDmzId);

        contentResolver.update(getPaperUri(paperId), cv, null, null);
    }

    private Uri getPaperUri(final long paperId) {
        return ContentUris.withAppendedId(paperUri, paperId);
    }

    /**
     * Private, so instances come only from getInstance; all three URIs share the publication
     * segment from DB.getUriForPubCode.
     */
    private PaperDao(final Context context) {
        contentResolver = context.getContentResolver();

        final String publicationUriPart = DB.getUriForPubCode(context);
        paperUri = DB.PAPER.getContentUri(publicationUriPart);
        bookUri = DB.BOOK.getContentUri(publicationUriPart);

        conversionZipUri = DB.CONVERSIONZIP.getContentUri(publicationUriPart);
    }

}
