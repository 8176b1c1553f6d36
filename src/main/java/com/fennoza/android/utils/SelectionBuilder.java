package com.fennoza.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the table, the WHERE clause and its arguments of a query, update or delete step by step.
 * Each where() clause is ANDed with the ones before it; map() and mapToTable() rewrite the
 * projection's columns when querying.
 */
public class SelectionBuilder {

    private String mTable = null;
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = Lists.newArrayList();
    private String mOrderBy = null;
    private boolean mDistinct = false;

    /**
     * Appends a clause, ANDed with the previous ones. An empty clause adds nothing; a null args
     * array adds no arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Qualifies the column with its table, for columns that several joined tables hold.
     */
    public SelectionBuilder mapToTable(String column, String table) {
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    /**
     * Reads the column from the given SQL expression.
     */
    public SelectionBuilder map(String fromColumn, String toClause) {
        mProjectionMap.put(fromColumn, toClause + " AS " + fromColumn);
        return this;
    }

    /**
     * The order used by query() when its caller gives none.
     */
    public SelectionBuilder orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public SelectionBuilder setDistinct(boolean distinct) {
        mDistinct = distinct;
        return this;
    }

    public String getSelection() {
        return mSelection.toString();
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    private void mapColumns(String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            final String target = mProjectionMap.get(columns[i]);
            if (target != null) {
                columns[i] = target;
            }
        }
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        assertTable();
        if (columns != null) {
            columns = columns.clone();
            mapColumns(columns);
        }
        return db.query(mDistinct, mTable, columns, getSelection(), getSelectionArgs(), null, null,
                orderBy != null ? orderBy : mOrderBy, null);
    }

    public int updateWithOnConflict(SQLiteDatabase db, ContentValues values, int conflictAlgorithm) {
        assertTable();
        return db.updateWithOnConflict(mTable, values, getSelection(), getSelectionArgs(), conflictAlgorithm);
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
