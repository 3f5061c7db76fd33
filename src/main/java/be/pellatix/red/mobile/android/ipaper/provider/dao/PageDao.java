/*
 * Lists and deletes the pages of a paper: reads go through the ContentResolver on a page URI fixed
 * when the single instance is built, while deletes run on a database that the caller supplies.
 */
package be.pellatix.red.mobile.android.ipaper.provider.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import be.pellatix.red.mobile.android.ipaper.provider.DB;
import be.pellatix.red.mobile.android.ipaper.provider.contract.PageColumns;

public final class PageDao {

	private static PageDao instance = null;
	private final ContentResolver contentResolver;
	private final Uri pageUri;

	public static synchronized PageDao getInstance(Context context) {
		if (instance == null) {
			instance = new PageDao(context);
		}
		return instance;
	}
	
	/**
	 * Removes every page row of the paper in one statement; the caller owns the database and any
	 * transaction around it.
	 */
	public void deletePages(SQLiteDatabase db, long paperId) {
		db.delete(DB.Table.PAGES.getName(), PageColumns.PAPER_ID + "=?", new String[] {paperId +""});
	}
	
	/**
	 * Takes a boxed Long; a null id becomes the argument "null" through String.valueOf rather than
	 * throwing.
	 */
	public Cursor getPages(Long paperId, String[] projection) {
		String paperIdStringValue = String.valueOf(paperId);
		String[] selectionArgs = {paperIdStringValue};
		return contentResolver.query(pageUri, projection, PageColumns.PAPER_ID +"=?", selectionArgs, PageColumns.SORT_NR);
	}
	
	private PageDao(Context context) {
		this.contentResolver = context.getContentResolver();
		String publicationUriPart = DB.getUriForPubCode(context);
		this.pageUri = DB.PAGE.getContentUri(publicationUriPart);
	}
}
