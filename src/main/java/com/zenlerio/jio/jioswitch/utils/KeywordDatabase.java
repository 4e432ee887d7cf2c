package com.zenlerio.jio.jioswitch.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlerio.jio.jiocore.support.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The keywords that the server hands to KeywordSearcher, each with the number of messages found
 * to hold it.
 */
public class KeywordDatabase extends SQLiteOpenHelper {
    private static final FileLogger logger = FileLogger.getInstance();
    private static KeywordDatabase instance;

    private KeywordDatabase(Context context) {
        super(context, "jioswitch.keywords", null, 1);
    }

    public static synchronized KeywordDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new KeywordDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table keyword (keyword text primary key, keywordId text, count integer default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A keyword that is already stored keeps its row and takes the new id and count.
     */
    public void insertKeyword(String keyword, String keywordId, int count) {
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("keywordId", keywordId);
        values.put("count", count);
        getWritableDatabase().insertWithOnConflict("keyword", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteKeyword(String keyword) {
        getWritableDatabase().delete("keyword", "keyword=?", new String[] { keyword });
    }

    /**
     * [{"keywordId":..,"count":..}, ..] for every stored keyword.
     */
    public JSONArray getKeywordCounts() {
        JSONArray counts = new JSONArray();
        Cursor cursor = getReadableDatabase().query("keyword", new String[] { "keyword", "keywordId", "count" }, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("keywordId", cursor.getString(1));
                item.put("count", cursor.getInt(2));
                counts.put(item);
            }
        } catch (JSONException e) {
            logger.error("KeywordDatabase", "getKeywordCounts: " + e.toString());
        } finally {
            cursor.close();
        }
        return counts;
    }

    public Cursor getKeywords() {
        return getReadableDatabase().query("keyword", new String[] { "keyword", "keywordId", "count" }, null, null, null, null, null);
    }
}
