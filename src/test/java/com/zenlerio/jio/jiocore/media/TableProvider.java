package com.zenlerio.jio.jiocore.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: a provider over an in-memory database, one table per path (a trailing row id
 * selects that row), whose columns (numeric affinity, as the providers' own id, date and type columns)
 * are added as the values, projections and selections name them.
 * Register it with Robolectric.setupContentProvider(TableProvider.class, authority).
 */
public class TableProvider extends ContentProvider {
    private static final Set<String> SQL_WORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "is", "null", "in", "like", "group", "by", "distinct", "asc", "desc", "as"));
    private static final Pattern WORD = Pattern.compile("'[^']*'|\\b([A-Za-z_][A-Za-z0-9_]*)\\b(?!\\s*\\()");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        int n = path.size();
        if (n > 0 && TextUtils.isDigitsOnly(path.get(n - 1))) {
            n--;
        }
        String name = n == 0 ? "root" : TextUtils.join("_", path.subList(0, n));
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + name + "\" (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return name;
    }

    private String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !TextUtils.isDigitsOnly(last)) {
            // wrapped as the system providers do, which MediaStore callers' "x) GROUP BY (y" relies on
            return selection == null ? null : "(" + selection + ")";
        }
        return "_id=" + last + (selection == null ? "" : " AND (" + selection + ")");
    }

    private void addColumns(String table, String... texts) {
        Set<String> have = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        while (c.moveToNext()) {
            have.add(c.getString(1).toLowerCase());
        }
        c.close();
        for (String text : texts) {
            Matcher m = WORD.matcher(text == null ? "" : text);
            while (m.find()) {
                String word = m.group(1);
                if (word != null && !SQL_WORDS.contains(word.toLowerCase()) && have.add(word.toLowerCase())) {
                    db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + word + "\" NUMERIC");
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        addColumns(table, projection == null ? "" : TextUtils.join(",", projection), selection, sortOrder);
        return db.query(table, projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        addColumns(table, TextUtils.join(",", values.keySet()));
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        addColumns(table, TextUtils.join(",", values.keySet()), selection);
        return db.update(table, values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        addColumns(table, selection);
        return db.delete(table, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The rows of the table at the given path, with the columns asked for. */
    public static Cursor rows(android.content.Context context, Uri uri, String... columns) {
        return context.getContentResolver().query(uri, columns, null, null, null);
    }
}
