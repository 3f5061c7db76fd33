/*
 * Queries and deletes interstitials for one publication, where a position row in the INTERSTITIALS
 * table places an interstitial in a paper and material rows hold its downloadable content. Queries
 * run through the ContentResolver on URIs fixed at construction; deletes run on a SQLiteDatabase.
 * Deleting a paper's interstitials first removes its position rows while collecting the
 * interstitial ids they referenced, then, for each id, removes the materials and their files only
 * when no other position still refers to that id. The same check runs after deletePaperMaterial
 * removes the positions of one interstitial in one paper.
 */
package be.pellatix.red.mobile.android.ipaper.provider.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import be.pellatix.red.mobile.android.ipaper.provider.DB;
import be.pellatix.red.mobile.android.ipaper.provider.PaperDatabase;
import be.pellatix.red.mobile.android.ipaper.provider.contract.InterstitialColumns;
import be.pellatix.red.mobile.android.ipaper.provider.contract.MaterialColumns;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;
import be.pellatix.red.mobile.android.ipaper.util.DbUtil;
import be.pellatix.red.mobile.android.ipaper.util.IOUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class InterstitialDao {

    /**
     * Created once by getInstance; the contexts passed on later calls are ignored.
     */
    private static InterstitialDao instance = null;
    private final ContentResolver contentResolver;
    private final Uri positionUri;
    private final Uri materialUri;

    public static synchronized InterstitialDao getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialDao(context);
        }
        return instance;
    }

    public Cursor getPageInterstitials(long paperId, String[] projection) {
        return getInterstitials(paperId, projection, false);
    }

    public Cursor getSwipeInterstitials(long paperId, String[] projection) {
        return getInterstitials(paperId, projection, true);
    }

    /**
     * The two public variants differ only in the AFTER_SWIPE null test; results are ordered by
     * AFTER_SWIPE, which only separates rows in the swipe case, because page rows all hold null
     * there.
     */
    private Cursor getInterstitials(long paperId, String[] projection, boolean swipeInterstitials) {
        String selection = getInterstitialSelection(swipeInterstitials);
        String paperIdValue = String.valueOf(paperId);
        String[] selectionArgs = {paperIdValue};
        return contentResolver.query(positionUri, projection, selection, selectionArgs, InterstitialColumns.AFTER_SWIPE);
    }

    /**
     * true selects positions that have an AFTER_SWIPE value (swipe interstitials), false selects
     * those without one (page interstitials); the paper id is bound as the single argument.
     */
    private String getInterstitialSelection(boolean articleInterstitials) {
        if (articleInterstitials) {
            return InterstitialColumns.PAPER_ID + "=? AND " + InterstitialColumns.AFTER_SWIPE + " IS NOT NULL";
        }

        return InterstitialColumns.PAPER_ID + "=? AND " + InterstitialColumns.AFTER_SWIPE + " IS NULL";
    }

    /**
     * Matches on the interstitial's DMZ id rather than the position id, and passes no sort order,
     * so row order is not defined here.
     */
    public Cursor getInterstitialMaterials(long interstitialId, String[] projection) {
        String interstitialIdValue = String.valueOf(interstitialId);
        String[] selectionArgs = {interstitialIdValue};
        return contentResolver.query(materialUri, projection, MaterialColumns.INTERSTITIAL_DMZ_ID + "=?", selectionArgs, null);
    }

    public Cursor getPaperMaterials(long paperId, String[] projection) {
        String paperIdStringValue = String.valueOf(paperId);
        String[] selectionArgs = {paperIdStringValue};
        return contentResolver.query(materialUri, projection, InterstitialColumns.PAPER_ID + "=?", selectionArgs, null);
    }

    /**
     * Opens its own database helper instead of taking a db, removes the positions of this
     * interstitial in this paper, then deletes the materials if no other position still uses the
     * interstitial.
     */
    public void deletePaperMaterial(long interstitialId, long paperId, Context context) {
        PaperDatabase helper = new PaperDatabase(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();

            // The arguments follow the order of the selection: the interstitial DMZ id first, then
            // the paper id.
            String[] whereArgs = {interstitialId + "", paperId + ""};
            db.delete(DB.Table.INTERSTITIALS.getName(), InterstitialColumns.DMZ_ID + "=? AND " + InterstitialColumns.PAPER_ID + "=?", whereArgs);

            // Runs after the position delete within the same transaction, so the count in
            // deleteInterstitial no longer sees the rows just removed.
            deleteInterstitial(context, db, interstitialId);

            db.setTransactionSuccessful();
        } finally {
            DbUtil.close(db);
        }

    }

    /**
     * The caller supplies the database and any transaction; positions are removed first, so the
     * reference check that follows only sees positions belonging to other papers.
     */
    public void deleteInterstitials(Context context, SQLiteDatabase db, long paperId) {
        Set<Long> interstitialIdsToDelete = deletePositionsAndReturnInterstitialIds(db, paperId);
        deleteInterstitials(context, db, interstitialIdsToDelete);
    }

    private Set<Long> deletePositionsAndReturnInterstitialIds(SQLiteDatabase db, long paperId) {
        Set<Long> interstitialIdsToDelete;
        String positionIdColumn = InterstitialColumns.ID;
        String interstitialIdColumn = InterstitialColumns.DMZ_ID;
        String tableName = DB.Table.INTERSTITIALS.getName();
        String[] selectFields = {positionIdColumn, interstitialIdColumn};

        String selection = InterstitialColumns.PAPER_ID + "=?";
        String[] args = {paperId + ""};

        Cursor positionsToDelete = db.query(tableName, selectFields, selection, args, null, null, null);
        if (positionsToDelete != null) {
            try {
                // A capacity equal to the row count with load factor 1 holds every id without
                // resizing; duplicates collapse, so positions (1, 100), (2, 100) and (3, 200)
                // yield {100, 200}.
                interstitialIdsToDelete = new HashSet<>(positionsToDelete.getCount(), 1);

                int positionIdIdx = positionsToDelete.getColumnIndexOrThrow(positionIdColumn);
                int interstitialIdIdx = positionsToDelete.getColumnIndexOrThrow(interstitialIdColumn);
                while (positionsToDelete.moveToNext()) {
                    interstitialIdsToDelete.add(positionsToDelete.getLong(interstitialIdIdx));

                    long positionId = positionsToDelete.getLong(positionIdIdx);
                    // Each position row is removed by its own id, so once the loop ends no
                    // position of the paper remains.
                    db.delete(DB.Table.INTERSTITIALS.getName(), InterstitialColumns.ID + "=?", new String[]{positionId + ""});
                }
            } finally {
                CursorUtil.closeQuietly(positionsToDelete);
            }
        } else {
            // A null cursor yields an empty set, so the caller loops over nothing and no materials
            // are touched.
            interstitialIdsToDelete = Collections.emptySet();
        }
        return interstitialIdsToDelete;
    }

    private void deleteInterstitials(Context context, SQLiteDatabase db, Set<Long> interstitialIdsToDelete) {
        // A null set is skipped; each id is checked on its own, so an interstitial still placed in
        // another paper keeps its materials.
        if (interstitialIdsToDelete != null) {
            for (long interstitialId : interstitialIdsToDelete) {
                deleteInterstitial(context, db, interstitialId);
            }
        }
    }

    // Materials are only removed once no position refers to the interstitial anymore
    private void deleteInterstitial(Context context, SQLiteDatabase db, long interstitialId) {
        // Counts the position rows that remain for this DMZ id; for example, if paper 8 still
        // places interstitial 200, the count is 1 and that interstitial's materials stay.
        Cursor positions = db.query(DB.Table.INTERSTITIALS.getName(), new String[]{InterstitialColumns.ID}, InterstitialColumns.DMZ_ID + "=?", new String[]{interstitialId + ""}, null, null, null);
        if (positions != null) {
            try {
                if (positions.getCount() == 0) {
                    deleteMaterials(context, db, interstitialId);
                }

            } finally {
                CursorUtil.closeQuietly(positions);
            }
        }
    }

    /**
     * Removes each material row and then its downloaded file, which is found through the download
     * folder and the material id.
     */
    private void deleteMaterials(Context context, SQLiteDatabase db, long interstitialId) {
        String[] interstitialIdArgs = {interstitialId + ""};

        String tableName = DB.Table.MATERIALS.getName();
        String materialIdColumn = MaterialColumns.ID;
        String[] materialIdProjection = new String[]{materialIdColumn};

        String materialSelection = MaterialColumns.INTERSTITIAL_DMZ_ID + "=?";

        Cursor materialsToDelete = db.query(tableName, materialIdProjection, materialSelection, interstitialIdArgs, null, null, null);
        if (materialsToDelete != null) {
            try {
                int materialIdIdx = materialsToDelete.getColumnIndexOrThrow(materialIdColumn);
                while (materialsToDelete.moveToNext()) {
                    long materialId = materialsToDelete.getLong(materialIdIdx);

                    db.delete(DB.Table.MATERIALS.getName(), MaterialColumns.ID + "=?", new String[]{materialId + ""});
                    // The file is deleted after its row, one material at a time, using a path
                    // built from the context's download folder and the material id.
                    IOUtils.deleteFileQuietly(AssetUtil.interstitialMaterial(AssetUtil.getDownloadFolder(context), materialId));
                }
            } finally {
                CursorUtil.closeQuietly(materialsToDelete);
            }
        }
    }

    /**
     * Both URIs use the same publication part, read once from the context.
     */
    private InterstitialDao(Context context) {
        this.contentResolver = context.getContentResolver();
        String publicationUriPart = DB.getUriForPubCode(context);
        this.positionUri = DB.POSITION.getContentUri(publicationUriPart);
        this.materialUri = DB.MATERIAL.getContentUri(publicationUriPart);
    }

}
