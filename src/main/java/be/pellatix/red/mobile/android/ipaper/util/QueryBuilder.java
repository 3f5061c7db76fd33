package be.pellatix.red.mobile.android.ipaper.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the table and selection of one query, update or delete. Selections added with where are
 * ANDed in the order they are added, and their arguments are bound in that same order.
 */
public class QueryBuilder {

    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();

    /**
     * The table to use. A join clause such as "books LEFT OUTER JOIN papers ON (...)" is allowed
     * for queries; update and delete use only its first table.
     */
    public QueryBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * Adds a selection with its arguments. A null or empty selection adds nothing.
     */
    public QueryBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            Collections.addAll(this.selectionArgs, selectionArgs);
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        return db.query(table, projection, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(getPlainTable(), values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(getPlainTable(), getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    /**
     * The first word of the table string, e.g. "books" for a books join clause.
     */
    private String getPlainTable() {
        return table.trim().split("\\s+")[0];
    }
}
