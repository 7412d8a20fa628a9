/*
 * Keeps a local SQLite table of tags and serves it as Team objects or as raw cursors. Each row
 * holds ids, a name plus its lowercased copy, colors and descriptive text. updateTagsData rebuilds
 * the whole table from a server tag list. The single-team lookups close their own cursors, while
 * the cursor methods return open cursors that the caller must close. getTeamFromCursor is the
 * row-to-Team mapping used by the lookups and by TagAdapter, and the lowercased name column backs
 * both the substring filters and the name sort.
 */
package com.pellevik.android.webservice.tags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.model.TagResponse;
import com.pellevik.android.webservice.model.TagsListResponse;
import com.pellevik.android.webservice.teams.Team;

import java.util.List;

public class TagDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "teams.db";
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "tag_tag";
    /**
     * _id is the column name CursorAdapter requires; updateTagsData writes the same id into both
     * _id and tag_id.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TAG_ID = "tag_id";
    private static final String COLUMN_NAME = "name";
    /**
     * The filters compare a lowercased constraint against this lowercased copy of name.
     */
    private static final String COLUMN_NAME_LOWER_CASE = "name_lowercase";
    private static final String COLUMN_PRIMARY_COLOR = "primary_color";

    private static final String COLUMN_SECONDARY_COLOR = "secondary_color";
    private static final String COLUMN_SPORT = "sport";
    private static final String COLUMN_ORGANIZATION = "organization";
    private static final String COLUMN_CHEER = "cheer";
    private static final String COLUMN_IMAGE_URL = "image_url";
    private static final String COLUMN_NICKNAME = "nickname";


    public TagDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugUtil.log("TagDb.onCreate");
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY," +
                COLUMN_TAG_ID + " INTEGER UNIQUE," +
                COLUMN_SECONDARY_COLOR + " INTEGER," +
                COLUMN_PRIMARY_COLOR + " INTEGER," +
                COLUMN_NAME + " TEXT NOT NULL," +
                COLUMN_NAME_LOWER_CASE + " TEXT NOT NULL," +
                COLUMN_SPORT + " TEXT," +
                COLUMN_ORGANIZATION + " TEXT," +
                COLUMN_CHEER + " TEXT," +
                COLUMN_IMAGE_URL + " TEXT," +
                COLUMN_NICKNAME + " TEXT " +
                ")");

        // Index on the lowercased name, the column the filters match against and the id-list
        // queries sort by.
        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_NAME_LOWERCASE ON " + TABLE_NAME + " (" + COLUMN_NAME_LOWER_CASE + ") ");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugUtil.log("TagDb.onUpgrade");
        // Drops rather than migrates, so any version change leaves an empty table until
        // updateTagsData refills it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        onCreate(db);
    }


    /**
     * Looks up by _id with LIMIT 1 and returns null when no row matches; the cursor is closed in
     * finally even if the query or the mapping throws.
     */
    public Team getTeamById(int id) {
        Cursor cursor = null;
        Team team = null;

        try {
            SQLiteDatabase database = getReadableDatabase();
            cursor = database.query(
                    TABLE_NAME, null,
                    COLUMN_ID + " = ?",
                    new String[]{id + ""},
                    null,
                    null,
                    null,
                    "1");
            if (cursor.moveToFirst()) {
                team = getTeamFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return team;
    }


    /**
     * Same as getTeamById but keyed on tag_id, which the schema marks UNIQUE, so at most one row
     * can match.
     */
    public Team getTeamByTagId(int tagId) {
        Cursor cursor = null;
        Team team = null;

        try {
            SQLiteDatabase database = getReadableDatabase();
            cursor = database.query(
                    TABLE_NAME, null,
                    COLUMN_TAG_ID + " = ?",
                    new String[]{tagId + ""},
                    null,
                    null,
                    null,
                    "1");
            if (cursor.moveToFirst()) {
                team = getTeamFromCursor(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return team;
    }


    public Cursor getFilteredTeams(CharSequence constraint) {
        // Wraps the lowercased constraint in % wildcards for a substring match, so "Sox" becomes
        // "%sox%"; the value is bound as an argument, not spliced into the SQL.
        String where = "%" + constraint.toString().toLowerCase() + "%";
        String filterString = COLUMN_NAME_LOWER_CASE + " LIKE ?";
        SQLiteDatabase database = getReadableDatabase();
        return database.query(
                TABLE_NAME, null, filterString,
                new String[]{where},
                null, null, null);
    }


    /**
     * Every row, with no ORDER BY; the returned cursor belongs to the caller.
     */
    public Cursor getCursor() {
        SQLiteDatabase database = getReadableDatabase();

        return database.query(
                TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null);
    }


    public Cursor getCursorWithTeamIds(String[] ids) {
        // An empty array is swapped for the single id "0" so the IN list always has at least one
        // placeholder; the query then matches only a row whose _id is 0.
        if (ids.length == 0) {
            ids = new String[]{"0"};
        }

        SQLiteDatabase database = getReadableDatabase();
        // Ids are bound through the placeholders, so three ids give "_id IN (?,?,?)"; results are
        // sorted by lowercased name.
        return database.query(
                TABLE_NAME,
                null,
                COLUMN_ID + " IN (" + makePlaceholders(ids.length) + ")",
                ids,
                null,
                null,
                COLUMN_NAME_LOWER_CASE);
    }


    public Cursor getCursorWithTagIds(String[] ids) {
        // Same empty-array rule as getCursorWithTeamIds, here matching only a tag_id of 0.
        if (ids.length == 0) {
            ids = new String[]{"0"};
        }

        SQLiteDatabase database = getReadableDatabase();
        return database.query(
                TABLE_NAME,
                null,
                COLUMN_TAG_ID + " IN (" + makePlaceholders(ids.length) + ")",
                ids,
                null,
                null,
                COLUMN_NAME_LOWER_CASE);
    }


    // Returns all tags, with the given tag ids sorted to the top of the list
    public Cursor getCursorWithWeightedTagIds(String[] ids) {
        if (ids.length == 0) {
            ids = new String[]{"0"};
        }

        SQLiteDatabase database = getReadableDatabase();
        // In SQLite the IN test yields 1 for listed tag ids and 0 for the rest, so DESC puts
        // matches first; ids {"5","9"} place tags 5 and 9 before all others. No second sort key is
        // given, so the order within each group is not fixed.
        Cursor cursor = database.rawQuery(
                "SELECT * FROM " + TABLE_NAME +
                " ORDER BY " + COLUMN_TAG_ID + " IN (" + makePlaceholders(ids.length) + ") DESC",
                ids);
        DebugUtil.log("cursor with weighted ids: " + TextUtils.join(",", ids) + " - " + cursor.getCount());
        return cursor;
    }


    // Builds "?,?,..." with one bind placeholder per value
    private static String makePlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        // A comma goes before every placeholder except the first; count 0 would give an empty
        // string, but the callers above never pass 0.
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.toString();
    }


    /**
     * Maps the cursor's current row by column name, so the cursor must already sit on a row and
     * include every column; both query styles here select all columns. Columns that updateTagsData
     * never fills, such as sport or cheer, are stored as NULL.
     */
    public static Team getTeamFromCursor(Cursor cursor) {
        Team team = new Team();

        team.teamId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        team.tagId = cursor.getInt(cursor.getColumnIndex(COLUMN_TAG_ID));
        team.primaryColor = cursor.getInt(cursor.getColumnIndex(COLUMN_PRIMARY_COLOR));
        team.secondaryColor = cursor.getInt(cursor.getColumnIndex(COLUMN_SECONDARY_COLOR));
        team.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        team.nickName = cursor.getString(cursor.getColumnIndex(COLUMN_NICKNAME));
        team.cheer = cursor.getString(cursor.getColumnIndex(COLUMN_CHEER));
        team.sport = cursor.getString(cursor.getColumnIndex(COLUMN_SPORT));
        // The organization column feeds Team.group.
        team.group = cursor.getString(cursor.getColumnIndex(COLUMN_ORGANIZATION));
        team.imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL));

        return team;
    }


    @SuppressWarnings("StringBufferReplaceableByString")
    public String updateTagsData(TagsListResponse response) {
        // Replaces everything: the table is dropped and recreated before any insert, so rows
        // missing from the response do not survive.
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);

        // One ContentValues is reused for every tag and cleared after each insert, so no value
        // carries over to the next tag.
        ContentValues values = new ContentValues();
        List<TagResponse> tags = response.tags();
        // With a null tag list the table is left empty, but the last-modified time is still
        // returned.
        if (tags != null) {
            try {
                // All inserts share one transaction; they are committed only after
                // setTransactionSuccessful, and endTransaction in finally rolls them back if any
                // step throws.
                database.beginTransaction();
                for (TagResponse tag : tags) {
                    // A tag's id goes into both _id and tag_id, so getTeamById and getTeamByTagId
                    // find the same row for it.
                    values.put(COLUMN_ID, tag.id());
                    values.put(COLUMN_TAG_ID, tag.id());
                    values.put(COLUMN_NAME, tag.name());
                    values.put(COLUMN_NAME_LOWER_CASE, tag.name().toLowerCase());
                    values.put(COLUMN_IMAGE_URL, tag.imageUrl());

                    // insert returns -1 instead of throwing on a constraint conflict, so a
                    // repeated id keeps the first row and the rest of the list still goes in.
                    database.insert(TABLE_NAME, null, values);

                    values.clear();
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        return response.lastModifiedTime();
    }


    public FilterQueryProvider getFilterQueryProvider() {
        return new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                String where = "%" + constraint.toString().toLowerCase() + "%";
                String filterString = COLUMN_NAME_LOWER_CASE + " LIKE ?";
                SQLiteDatabase database = getReadableDatabase();
                return database.query(
                        TABLE_NAME, null, filterString,
                        new String[]{where},
                        null, null, null);
            }
        };
    }
}
