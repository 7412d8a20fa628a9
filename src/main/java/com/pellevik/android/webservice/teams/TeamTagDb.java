package com.pellevik.android.webservice.teams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.model.GroupResponse;
import com.pellevik.android.webservice.model.SportResponse;
import com.pellevik.android.webservice.model.SportsListResponse;
import com.pellevik.android.webservice.model.TeamResponse;

import java.util.List;

/**
 * Local SQLite cache of teams. Each refresh drops and rebuilds the table, so rows never outlive
 * the latest response.
 */
public class TeamTagDb extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "teams.db";
  /**
   * Raising this makes onUpgrade drop the table. Cached teams are then rebuilt from the next
   * response, not migrated.
   */
  private static final int DATABASE_VERSION = 3;
  private static final String TABLE_NAME = "team_tag";

  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_TAG_ID = "tag_id";
  private static final String COLUMN_PRIMARY_COLOR = "primary_color";
  private static final String COLUMN_SECONDARY_COLOR = "secondary_color";
  private static final String COLUMN_NAME = "name";
  private static final String COLUMN_SPORT = "sport";
  private static final String COLUMN_ORGANIZATION = "organization";
  private static final String COLUMN_NAME_LOWER_CASE = "name_lowercase";
  private static final String COLUMN_IMAGE_URL = "image_url";
  private static final String COLUMN_CHEER = "cheer";
  private static final String COLUMN_NICKNAME = "nickname";

  public TeamTagDb(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    DebugUtil.log("TeamTagDb.onCreate");
    // _id holds the API team id, which updateTeamsData sets explicitly. tag_id is UNIQUE, so a
    // second team with the same tag id cannot be inserted.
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

    // The lowercase name backs the name filters and the ordering of the id-list cursors.
    db.execSQL("CREATE INDEX IF NOT EXISTS " + "IDX_NAME_LOWERCASE ON " + TABLE_NAME + " (" +
        COLUMN_NAME_LOWER_CASE + ") ");
  }

  /**
   * Any schema change discards all cached teams. onCreate leaves the table empty until the next
   * updateTeamsData.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    DebugUtil.log("TeamTagDb.onUpgrade");
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(db);
  }

  /**
   * Recreates the table and fills it with the teams of the given response.
   *
   * @return last modified value of the response
   */
  public String updateTeamsData(SportsListResponse sportsListResponse) {
    SQLiteDatabase db = getWritableDatabase();
    // The drop and create run before the null check and outside the transaction. A response with
    // null sports therefore leaves an empty table.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(db);

    // One ContentValues is reused for every row and cleared after each insert, so no column
    // carries over to the next team.
    ContentValues values = new ContentValues();
    List<SportResponse> sports = sportsListResponse.sports();
    if (sports != null) {

      try {
        // All inserts commit together. An exception in the loop skips setTransactionSuccessful,
        // and endTransaction rolls the inserts back, leaving the empty table.
        db.beginTransaction();

        for (SportResponse sport : sports) {
          List<GroupResponse> groups = sport.groups();
          if (groups != null) {
            for (GroupResponse group : groups) {
              // Unlike sports and groups, teams() is iterated without a null check, so each group
              // must supply a list.
              for (TeamResponse team : group.teams()) {
                values.put(COLUMN_ID, team.id());
                values.put(COLUMN_TAG_ID, team.tagId());
                values.put(COLUMN_NAME, team.name());
                // The filters lowercase the constraint the same way, so matching ignores case.
                // name must be non-null: the column is NOT NULL and toLowerCase is called on it.
                values.put(COLUMN_NAME_LOWER_CASE, team.name().toLowerCase());
                values.put(COLUMN_NICKNAME, team.nickName());
                values.put(COLUMN_CHEER, team.cheer());
                values.put(COLUMN_IMAGE_URL, team.imageUrl());
                values.put(COLUMN_SPORT, team.sport());
                values.put(COLUMN_ORGANIZATION, team.organization());
                // 0xFF333333 is opaque dark grey (alpha FF, RGB 33/33/33).
                values.put(COLUMN_PRIMARY_COLOR, Team.colorFromString(team.primaryColor(), 0xFF333333));
                values.put(COLUMN_SECONDARY_COLOR, Team.colorFromString(team.secondaryColor(), Color.WHITE));
                // On a constraint conflict insert returns -1 instead of throwing. That row is
                // skipped while the rest still commit.
                db.insert(TABLE_NAME, null, values);
                values.clear();
              }
            }
          }
        }

        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
    // Returned even when sports is null and nothing was inserted.
    return sportsListResponse.lastModified();
  }

  /**
   * Get team from db by team_id.
   *
   * @param teamId id of the team returned from API
   * @return Team with ID, null if none found
   */
  public Team getTeamById(int teamId) {
    Cursor cursor = null;
    Team team = null;

    try {
      // _id is the primary key, so at most one row matches. The int is passed as a string bind
      // argument.
      cursor = getReadableDatabase()
          .query(TABLE_NAME, null,
              COLUMN_ID + " = ?", new String[] { "" + teamId }, null, null, null, "1");

      if (cursor.moveToFirst()) {
        team = getTeamFromCursor(cursor);
      }
    } finally {
      // The cursor is closed on every path. The returned Team holds values read from the row, not
      // the cursor.
      if (cursor != null) {
        cursor.close();
      }
    }

    return team;
  }

  /**
   * Get team from db by tag_id.
   *
   * @param tagId tag id of the team returned from API
   * @return Team with tag ID, null if none found
   */
  public Team getTeamByTagId(int tagId) {
    Cursor cursor = null;
    Team team = null;

    try {
      // tag_id is UNIQUE, so at most one row matches.
      cursor = getReadableDatabase()
          .query(TABLE_NAME, null,
              COLUMN_TAG_ID + " = ?", new String[] { "" + tagId }, null, null, null, "1");

      if (cursor.moveToFirst()) {
        team = getTeamFromCursor(cursor);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return team;
  }

  /**
   * Filtering of teams by name.
   *
   * @return FilterQueryProvider matching the lower case name
   */
  public FilterQueryProvider getFilterQueryProvider() {
    // The cursors returned by runQuery are not closed here. Whoever receives them must close them.
    return new FilterQueryProvider() {
      @Override public Cursor runQuery(CharSequence constraint) {

        String query = constraint.toString().toLowerCase();
        // Substring match, so "Cub" becomes "%cub%". A % or _ in the constraint acts as a LIKE
        // wildcard.
        query = '%' + query + '%';
        return getReadableDatabase()
            .query(TABLE_NAME, null,
                COLUMN_NAME_LOWER_CASE + " LIKE ?", new String[] { query }, null, null, null);
      }
    };
  }

  /**
   * Method to query teams from db by name filter.
   *
   * @param constraint name to use for filter.
   * @return cursor containing results
   */
  public Cursor getFilteredTeams(CharSequence constraint) {
    // Same matching as getFilterQueryProvider, for callers outside a filter. The caller must close
    // the cursor.
    String query = constraint.toString().toLowerCase();
    query = '%' + query + '%';
    return getReadableDatabase()
        .query(TABLE_NAME, null,
            COLUMN_NAME_LOWER_CASE + " LIKE ?", new String[] { query }, null, null, null);
  }

  public Cursor getCursor() {
    return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
  }

  /**
   * Method to query teams from db using _id.
   *
   * @return cursor containing result
   */
  public Cursor getCursorWithTeamIds(String[] ids) {
    // An empty array becomes IN (0). The ids are joined into the SQL text, so each must be numeric
    // text. Results are sorted by lowercase name.
    if (ids.length == 0) ids = new String[] {"0"};

    Cursor cursor = getReadableDatabase().query(TABLE_NAME, null,
        COLUMN_ID + " IN (" + TextUtils.join(",", ids) + ")",
        null,
        null,
        null,
        COLUMN_NAME_LOWER_CASE
    );

    return cursor;
  }

  /**
   * Method to query teams from db using tag_id.
   *
   * @return cursor containing result
   */
  public Cursor getCursorWithTagIds(String[] ids) {
    // Same rules as getCursorWithTeamIds, applied to tag_id.
    if (ids.length == 0) ids = new String[] {"0"};

    Cursor cursor = getReadableDatabase().query(TABLE_NAME, null,
        COLUMN_TAG_ID + " IN (" + TextUtils.join(",", ids) + ")",
        null,
        null,
        null,
        COLUMN_NAME_LOWER_CASE
    );

    return cursor;
  }

  /**
   * Method to query all teams from db, with the teams whose tag_id is among the passed
   * tag_ids placed first and the rest after.
   *
   * @return cursor containing result
   */
  public Cursor getCursorWithWeightedTagIds(String[] ids) {
    if (ids.length == 0) ids = new String[] {"0"};

    // Returns every team. The ORDER BY expression is 1 for listed tags and 0 otherwise, so with
    // ids {"5","9"} teams tagged 5 or 9 come first. Order within each group is unspecified.
    Cursor cursor = getReadableDatabase().query(TABLE_NAME, null,
        null,
        null,
        null,
        null,
        COLUMN_TAG_ID + " IN (" + TextUtils.join(",", ids) + ")" + " DESC");

    // getCount makes the query run now rather than on first access.
    DebugUtil.log("cursor with weighted ids: "+TextUtils.join(",", ids)+" - " + cursor.getCount());
    return cursor;
  }

  /**
   * Get team object from cursor by position.
   *
   * @param cursor pointing to team row
   * @return Team read from the current row
   */
  public static Team getTeamFromCursor(Cursor cursor) {
    // Columns are looked up by name, so column order in the query does not matter. The
    // organization column fills team.group.
    Team team = new Team();

    team.teamId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
    team.tagId = cursor.getInt(cursor.getColumnIndex(COLUMN_TAG_ID));
    team.primaryColor = cursor.getInt(cursor.getColumnIndex(COLUMN_PRIMARY_COLOR));
    team.secondaryColor = cursor.getInt(cursor.getColumnIndex(COLUMN_SECONDARY_COLOR));
    team.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
    team.nickName = cursor.getString(cursor.getColumnIndex(COLUMN_NICKNAME));
    team.cheer = cursor.getString(cursor.getColumnIndex(COLUMN_CHEER));
    team.sport = cursor.getString(cursor.getColumnIndex(COLUMN_SPORT));
    team.group = cursor.getString(cursor.getColumnIndex(COLUMN_ORGANIZATION));
    team.imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL));

    return team;
  }
}
