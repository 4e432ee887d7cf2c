/*
 * Stores the app's cards and the transfers behind them in a SQLite database. The `card` table is
 * the parent row; `info_card` and `transfer_card` hold per-type details keyed by `card_id`. Each
 * transfer owns its `peer`, `transfer_counts`, `transfer_media` and `transfer_comment` rows
 * through `transfer_id`. A transfer begins with `startTransfer`, is filled in by the `log*`
 * methods, and ends with `endTransfer`. `endTransfer` either builds a new transfer card or
 * rewrites the existing one from the `transfer_template` row, then links the transfer to that
 * card. `CardCursor` turns `card` rows back into `InfoCard` or `TransferCard` objects, and
 * `transferType`, set by `startTransfer`, is the one piece of state shared between calls.
 */
package com.zenlerio.jio.jioswitch.card;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class CardDatabaseHelper extends SQLiteOpenHelper
{
    private static final FileLogger log = FileLogger.getInstance();
    /**
     * Starts at -1 and is overwritten by each `startTransfer`. `shouldInsertOrUpdateRow` compares
     * it with 0 when a file is logged without a card id, so its value depends on which transfer
     * started last.
     */
    private int transferType;
    
    CardDatabaseHelper(Context paramContext)
    {
        // Opens `jioswitch.cards` at schema version 2. A fresh install runs `onCreate`, and a
        // version-1 database runs `onUpgrade`.
        super(paramContext, "jioswitch.cards", null, 2);
        this.transferType = -1;
        new AtomicBoolean(false);
    }
    
    private String transferCommentTableSql()
    {
        // Builds the comment table: text up to 200 characters, a timestamp and the owning
        // transfer. It has no declared key, so rows are told apart only by SQLite's implicit
        // rowid.
        return String.format(Locale.ENGLISH, "create table %s (%s varchar(%d), %s integer, %s integer references %s(%s))", new Object[] { "transfer_comment", "text", Integer.valueOf(200), "timestamp", "transfer_id", "transfer", "_id" });
    }
    
    private String transferMediaTableSql()
    {
        // Builds the media table with one row per logged file: data class, path, size, checksum,
        // created/modified millis, a status string of up to 11 characters, and the owning
        // transfer. The log methods always write the same fixed string into `chksum`.
        return String.format(Locale.ENGLISH, "create table %s (%s integer, %s varchar(%d), %s integer, %s varchar(%d), %s integer, %s integer, %s varchar(%d), %s integer references %s(%s))", new Object[] { "transfer_media", "class", "path", Integer.valueOf(1024), "size", "chksum", Integer.valueOf(256), "created", "modified", "status", Integer.valueOf(11), "transfer_id", "transfer", "_id" });
    }
    
    private String transferCountsTableSql()
    {
        // Builds the counts table. Each (transfer, class) pair is meant to have one row holding
        // the expected and actual item counts. The autoincrement `_id` records insertion order,
        // which the "_id asc" and "_id desc" queries rely on.
        return String.format(Locale.ENGLISH, "create table %s (%s integer primary key autoincrement, %s integer, %s integer, %s integer, %s integer references %s(%s))", new Object[] { "transfer_counts", "_id", "class", "expected", "actual", "transfer_id", "transfer", "_id" });
    }
    
    private String peerTableSql()
    {
        // Builds the peer table, which describes the remote device of a transfer. `addPeerName`
        // reads only the first row per transfer.
        return String.format(Locale.ENGLISH, "create table %s (%s varchar(%d), %s varchar(%d), %s varchar(%d), %s varchar(%d), %s varchar(%d), %s integer references %s(%s))", new Object[] { "peer", "name", Integer.valueOf(256), "ip", Integer.valueOf(15), "wifi_direct_name", Integer.valueOf(256), "wifi_direct_id", Integer.valueOf(17), "public_key", Integer.valueOf(1024), "transfer_id", "transfer", "_id" });
    }
    
    private String transferTableSql()
    {
        // Builds the transfer table: type, start and end epoch millis, a status word, and
        // `card_id`. `card_id` is null until `startTransfer` gets a positive card id or
        // `endTransfer` writes one.
        return String.format(Locale.ENGLISH, "create table %s (%s integer primary key autoincrement, %s integer, %s integer, %s integer, %s varchar(%d), %s integer references %s(%s))", new Object[] { "transfer", "_id", "type", "start", "end", "status", Integer.valueOf(11), "card_id", "card", "_id" });
    }
    
    private String transferCardTableSql()
    {
        // Builds the transfer-card table. `key` holds the card name, and the two text columns hold
        // the rendered summary and peer lines. `sending` defaults to 0, `last_dataclass` holds the
        // class shown, and `icon_reference` holds a media path or stays null.
        return String.format(Locale.ENGLISH, "create table %s (%s varchar(%d), %s varchar(%d), %s varchar(%d), %s integer default 0, %s integer, %s varchar(%d), %s integer references %s(%s))", new Object[] { "transfer_card", "key", Integer.valueOf(64), "summary_text", Integer.valueOf(256), "peer_text", Integer.valueOf(128), "sending", "last_dataclass", "icon_reference", Integer.valueOf(256), "card_id", "card", "_id" });
    }
    
    private String infoCardTableSql()
    {
        // Builds the info-card table: a name key, up to 512 characters of text, and the parent
        // card.
        return String.format(Locale.ENGLISH, "create table %s (%s varchar(%d), %s varchar(%d), %s integer references %s(%s))", new Object[] { "info_card", "key", Integer.valueOf(64), "text", Integer.valueOf(512), "card_id", "card", "_id" });
    }
    
    private Card checkForExistingCard(Card paramCard)
    {
        // The card supplies its own detail table, WHERE clause and arguments, so the match uses
        // whatever key columns the subclass chooses. The query pulls back the whole detail row so
        // its stored text can be compared.
        String str1 = paramCard.getTableName();
        String str2 = paramCard.getWhereClause();
        String[] arrayOfString = paramCard.getKeys();
        Cursor localCursor = null;
        try
        {
            localCursor = getReadableDatabase().query(str1, null, str2, arrayOfString, null, null, null);
            if (localCursor.moveToFirst())
            {
                // The detail row points to its parent card. A value of 0 or less counts as no
                // match, leaving the card's id untouched so `insertCard` treats the card as new.
                long l = localCursor.getLong(localCursor.getColumnIndex("card_id"));
                log.debug("CardDatabaseHelper", "checkForExistingCard cardId = " + l);
                if (l > 0L)
                {
                    paramCard.setId(l);
                    // The dismissed flag is taken from the stored `card` row, not from the
                    // incoming object.
                    paramCard.setDismissed(getDismissed(paramCard) == 1);
                    if (paramCard instanceof InfoCard)
                    {
                        InfoCard localInfoCard = (InfoCard)paramCard;
                        String str3 = localCursor.getString(localCursor.getColumnIndex("text"));
                        String str4 = paramCard.getText();
                        // A null incoming text marks the card hidden and dismissed. Text that
                        // differs from the stored copy marks it hidden but not dismissed. Equal
                        // text leaves both flags as they were. `insertCard` rewrites any card
                        // flagged hidden.
                        if (str4 == null)
                        {
                            localInfoCard.setHidden(true);
                            localInfoCard.setDismissed(true);
                        }
                        else if (!str4.equals(str3))
                        {
                            localInfoCard.setHidden(true);
                            localInfoCard.setDismissed(false);
                        }
                    }
                    else if (paramCard instanceof TransferCard)
                    {
                        TransferCard localTransferCard = (TransferCard)paramCard;
                        String str5 = localCursor.getString(localCursor.getColumnIndex("summary_text"));
                        String str6 = localTransferCard.getSummaryText();
                        // A changed summary is checked first. Only when the summary is null or
                        // unchanged is the peer text compared, and either difference marks the
                        // card hidden so `insertCard` updates it.
                        if ((str6 != null) && (!str6.equals(str5)))
                        {
                            localTransferCard.setHidden(true);
                        }
                        else
                        {
                            String str7 = localCursor.getString(localCursor.getColumnIndex("peer_text"));
                            String str8 = localTransferCard.getPeerText();
                            if ((str8 != null) && (!str8.equals(str7))) {
                                localTransferCard.setHidden(true);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception localException)
        {
            log.error("CardDatabaseHelper", "checkForExistingCard: " + localException.toString());
        }
        finally
        {
            if (localCursor != null) {
                localCursor.close();
            }
        }
        return paramCard;
    }
    
    private long createTransferCard(long paramLong)
    {
        // Returns the new card id, or -1 when there is no template row or the transfer has not
        // reached cancelled, completed or interrupted. The template's two columns carry the
        // placeholders that the fill methods replace.
        log.info("CardDatabaseHelper", "createTransferCard: transferId=" + paramLong);
        long l1 = -1L;
        Cursor localCursor1 = getReadableDatabase().query("transfer_card", new String[] { "summary_text", "peer_text" }, "key=?", new String[] { "transfer_template" }, null, null, null);
        if (localCursor1.moveToFirst())
        {
            String str1 = localCursor1.getString(localCursor1.getColumnIndex("summary_text"));
            String str2 = localCursor1.getString(localCursor1.getColumnIndex("peer_text"));
            // The `_id` filter matches at most one row, so the sort order has no effect here. The
            // status filter is what stops a still-running transfer from producing a card.
            Cursor localCursor2 = getReadableDatabase().query("transfer", new String[] { "type", "start", "end", "status" }, "_id=? AND (status=? OR status=? OR status=?)", new String[] { String.valueOf(paramLong), "cancelled", "completed", "interrupted" }, null, null, "end desc");
            if (localCursor2.moveToFirst())
            {
                String str3 = localCursor2.getString(localCursor2.getColumnIndex("status"));
                log.info("CardDatabaseHelper", "createTransferCard: this transfer was " + str3);
                int i = localCursor2.getInt(localCursor2.getColumnIndex("type"));
                // Resolves the type alternatives before filling counts. For example, template
                // "[#TYPE:Sent|Received] #WHAT" with type 1 becomes "Received #WHAT".
                String str4 = getTypeTemplateText(str1, i);
                LinkedHashMap<String, Integer> localLinkedHashMap = new LinkedHashMap<>();
                // A `LinkedHashMap` keeps classes in the order their count rows were inserted,
                // which sets the word order of the summary.
                addTransferredCounts(paramLong, localLinkedHashMap);
                String str5 = fillWhatPlaceholder(str4, localLinkedHashMap);
                ArrayList<String> localArrayList = new ArrayList<>();
                addPeerName(paramLong, localArrayList);
                String str6 = fillWhoPlaceholder(str2, localArrayList);
                TransferCard localTransferCard = new TransferCard();
                // The name is the current time in milliseconds as a string, so every card built
                // here gets its own key value.
                localTransferCard.setName(String.valueOf(System.currentTimeMillis()));
                localTransferCard.setSummaryText(str5);
                localTransferCard.setPeerText(str6);
                boolean bool = false;
                // Type 0 is recorded as sending, and any other type as not sending.
                if (i == 0) {
                    bool = true;
                }
                localTransferCard.setSending(bool);
                localTransferCard.setStatus(str3);
                // The class and icon come from the last class of this transfer that actually moved
                // items. The icon is null for classes without a media lookup.
                int j = getTransferClass(paramLong);
                localTransferCard.setDataClass(j);
                String str7 = getIconReference(j, paramLong);
                log.debug("CardDatabaseHelper", " createTransferCard icon Reference  = " + str7);
                localTransferCard.setIcon(str7);
                // `insertCard` first runs `checkForExistingCard`, so a matching detail row updates
                // that card instead of creating a second one.
                l1 = insertCard(localTransferCard);
                localCursor2.close();
            }
        }
        localCursor1.close();
        return l1;
    }
    
    // Data class of the most recently counted item of a transfer that actually moved something.
    private int getTransferClass(long paramLong)
    {
        Cursor localCursor = getReadableDatabase().query("transfer_counts", new String[] { "class" }, "transfer_id=? AND actual>?", new String[] { String.valueOf(paramLong), String.valueOf(0) }, null, null, "_id desc");
        int i = 0;
        if (localCursor.moveToFirst()) {
            i = localCursor.getInt(localCursor.getColumnIndex("class"));
        }
        localCursor.close();
        return i;
    }
    
    /**
     * Rebuilds an existing card from every finished transfer linked to it, oldest end time first.
     * Counts merge across transfers, and peer names pile up without repeats. Because each pass
     * overwrites class, icon and status, the card ends up showing the latest-ended transfer.
     */
    private void updateTransferCard(long paramLong)
    {
        log.info("CardDatabaseHelper", "updateTransferCard: existingCardId=" + paramLong);
        Cursor localCursor1 = getReadableDatabase().query("transfer_card", new String[] { "summary_text", "peer_text" }, "key=?", new String[] { "transfer_template" }, null, null, null);
        if (localCursor1.moveToFirst())
        {
            String str = localCursor1.getString(localCursor1.getColumnIndex("summary_text"));
            String str2 = localCursor1.getString(localCursor1.getColumnIndex("peer_text"));
            TransferCard localTransferCard = new TransferCard();
            localTransferCard.setId(paramLong);
            // Only cancelled, completed and interrupted transfers take part. A transfer still
            // running under this card adds nothing.
            Cursor localCursor2 = getReadableDatabase().query("transfer", new String[] { "_id", "type", "start", "end", "status" }, "card_id=? AND (status=? OR status=? OR status=?)", new String[] { String.valueOf(paramLong), "cancelled", "completed", "interrupted" }, null, null, "end asc");
            int i = localCursor2.getCount();
            log.debug("CardDatabaseHelper", "updateTransferCard: count=" + i);
            LinkedHashMap<String, Integer> localLinkedHashMap = new LinkedHashMap<>();
            ArrayList<String> localArrayList = new ArrayList<>();
            int j = 0;
            while (localCursor2.moveToNext())
            {
                String str5 = localCursor2.getString(localCursor2.getColumnIndex("status"));
                log.info("CardDatabaseHelper", "updateTransferCard: this transfer was " + str5);
                long l = localCursor2.getLong(localCursor2.getColumnIndex("_id"));
                // `j` keeps the type of the last row visited and stays 0 when the card has no
                // finished transfers, which selects the first type alternative below.
                j = localCursor2.getInt(localCursor2.getColumnIndex("type"));
                addTransferredCounts(l, localLinkedHashMap);
                log.info("CardDatabaseHelper", "updateTransferCard: transfer " + l + " transferred " + localLinkedHashMap);
                addPeerName(l, localArrayList);
                log.info("CardDatabaseHelper", "updateTransferCard: transfer " + l + " to " + localArrayList);
                int m = getTransferClass(l);
                localTransferCard.setDataClass(m);
                String str6 = getIconReference(m, l);
                log.debug("CardDatabaseHelper", " updateTransferCard icon Reference  = " + str6);
                localTransferCard.setIcon(str6);
                localTransferCard.setStatus(str5);
            }
            String str3 = fillWhoPlaceholder(str2, localArrayList);
            // Here `#WHAT` is filled before the type block is resolved, the reverse of
            // `createTransferCard`. Both orders give the same text unless a class name contains
            // "[#TYPE:".
            String str4 = getTypeTemplateText(fillWhatPlaceholder(str, localLinkedHashMap), j);
            localTransferCard.setSummaryText(str4);
            localTransferCard.setPeerText(str3);
            localCursor2.close();
            // `updateCard` writes the `card` row first and the `transfer_card` row only when that
            // succeeds, so the card id set above must already exist.
            updateCard(localTransferCard);
        }
        localCursor1.close();
    }
    
    private int getDismissed(Card paramCard)
    {
        // Returns the stored 0/1 flag, or 0 when no `card` row has that id.
        String str = String.valueOf(paramCard.getId());
        Cursor localCursor = getReadableDatabase().query("card", new String[] { "dismissed" }, "_id=?", new String[] { str }, null, null, null);
        int i = 0;
        if (localCursor.moveToFirst()) {
            i = localCursor.getInt(localCursor.getColumnIndex("dismissed"));
        }
        localCursor.close();
        return i;
    }
    
    private String cardTableSql()
    {
        return String.format(Locale.ENGLISH, "create table %s (%s integer primary key autoincrement, %s integer, %s integer default 0, %s integer, %s integer)", new Object[] { "card", "_id", "type", "dismissed", "created", "modified" });
    }
    
    /**
     * Inserts the parent row and returns its new id, or -1 on failure. `modified` starts at 0, so
     * "MAX(modified,created)" sorts a never-updated card by its creation time.
     */
    private long insertCardRow(Card paramCard)
    {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("type", paramCard.getType());
        int i;
        if (paramCard.isDismissed()) {
            i = 1;
        } else {
            i = 0;
        }
        localContentValues.put("dismissed", Integer.valueOf(i));
        localContentValues.put("created", Long.valueOf(System.currentTimeMillis()));
        localContentValues.put("modified", Long.valueOf(0L));
        return getWritableDatabase().insert("card", null, localContentValues);
    }
    
    /**
     * Sets `modified` to now, which moves the card up in both cursor queries. Returns the number
     * of rows changed, 0 when the id is unknown.
     */
    private int updateCardRow(Card paramCard)
    {
        int i = paramCard.isDismissed() ? 1 : 0;
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("dismissed", Integer.valueOf(i));
        localContentValues.put("modified", Long.valueOf(System.currentTimeMillis()));
        return getWritableDatabase().update("card", localContentValues, "_id=?", new String[] { String.valueOf(paramCard.getId()) });
    }
    
    // paramInt 0 opens a transaction, 1 commits and closes it, 3 does both around this single insert.
    private long insertWithTransaction(String paramString, ContentValues paramContentValues, int paramInt)
    {
        // Modes 0 and 3 open a transaction. Modes 1 and 3 mark it successful and close it. Any
        // other mode, such as 2, just inserts inside a transaction a caller already opened. A
        // batch of three files would use modes 0, 2, 1. Because `SQLiteDatabase` transactions
        // belong to the calling thread, every call in a batch must come from the same thread.
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        if ((paramInt == 0) || (paramInt == 3)) {
            localSQLiteDatabase.beginTransaction();
        }
        long l = -1L;
        // A null table or empty values skip the insert and return -1. The commit for modes 1 and 3
        // still runs.
        if ((localSQLiteDatabase != null) && (paramString != null) && (paramContentValues.size() > 0)) {
            l = localSQLiteDatabase.insert(paramString, null, paramContentValues);
        }
        if ((paramInt == 1) || (paramInt == 3)) {
            try
            {
                localSQLiteDatabase.setTransactionSuccessful();
                return l;
            }
            finally
            {
                // `endTransaction` runs in `finally`, so the transaction is closed even if
                // `setTransactionSuccessful` throws.
                localSQLiteDatabase.endTransaction();
            }
        }
        return l;
    }
    
    /**
     * Returns the new row id, or -1 when nothing was inserted. `SQLiteDatabase.insert` itself
     * returns -1 on an error instead of throwing.
     */
    private long insertRow(String paramString, ContentValues paramContentValues)
    {
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        long l = -1L;
        if ((localSQLiteDatabase != null) && (paramString != null) && (paramContentValues.size() > 0)) {
            l = localSQLiteDatabase.insert(paramString, null, paramContentValues);
        }
        return l;
    }
    
    private String getTransferMediaPath(int paramInt, long paramLong)
    {
        // Collects completed files of one class for one transfer. There is no ORDER BY, so
        // `moveToLast` takes the last row in whatever order SQLite returns. The result is null
        // when none completed.
        Cursor localCursor = getReadableDatabase().query("transfer_media", new String[] { "path" }, "class=? AND transfer_id=? AND status=?", new String[] { String.valueOf(paramInt), String.valueOf(paramLong), "completed" }, null, null, null);
        String str = null;
        if (localCursor.moveToLast()) {
            str = localCursor.getString(localCursor.getColumnIndex("path"));
        }
        localCursor.close();
        return str;
    }
    
    private int getExpectedCount(long paramLong, int paramInt)
    {
        // Id -1 returns 0 without a query. A transfer with no count row for the class returns -1.
        // `logTransferItemExpected` inserts for both results because it tests for values of 0 or
        // less.
        if (paramLong == -1L) {
            return 0;
        }
        Cursor localCursor = getReadableDatabase().query("transfer_counts", new String[] { "expected" }, "transfer_id=? AND class=? ", new String[] { String.valueOf(paramLong), String.valueOf(paramInt) }, null, null, null);
        int i = -1;
        if (localCursor.moveToFirst()) {
            i = localCursor.getInt(localCursor.getColumnIndex("expected"));
        }
        localCursor.close();
        return i;
    }
    
    private boolean updateMediaTransferTable(long paramLong, int paramInt, String paramString1, long paramLong2, String paramString2, ArrayList<Integer> paramArrayList)
    {
        // An empty id list is replaced by the transfer's own id, cast to int. Every row for this
        // path and class under any listed transfer is rewritten, and `transfer_id` is set to
        // `paramLong`, so the matched rows move to the current transfer.
        int i = -1;
        if (paramArrayList.size() == 0) {
            paramArrayList.add(Integer.valueOf((int)paramLong));
        }
        Iterator<Integer> localIterator = paramArrayList.iterator();
        while (localIterator.hasNext())
        {
            long l = localIterator.next().intValue();
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("transfer_id", Long.valueOf(paramLong));
            localContentValues.put("class", Integer.valueOf(paramInt));
            localContentValues.put("path", paramString1);
            localContentValues.put("size", Long.valueOf(paramLong2));
            localContentValues.put("chksum", "0000000");
            localContentValues.put("modified", Long.valueOf(System.currentTimeMillis()));
            localContentValues.put("status", paramString2);
            // `String.valueOf` on a null path produces the text "null", so such a call matches
            // rows whose path literally reads "null".
            i = updateRow("transfer_media", localContentValues, "transfer_id=? AND path=? AND class=?", new String[] { String.valueOf(l), String.valueOf(paramString1), String.valueOf(paramInt) });
            log.debug("CardDatabaseHelper", "updateMediaTransferTable: rowAffected= " + i);
        }
        boolean bool = false;
        // `i` starts at -1, and `updateRow` returns a count of 0 or more. The list always has at
        // least one id by now, so this is true whenever the loop runs, even if no row matched.
        if (i > -1) {
            bool = true;
        }
        return bool;
    }
    
    private int updateRow(String paramString1, ContentValues paramContentValues, String paramString2, String[] paramArrayOfString)
    {
        SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
        int i = 0;
        // An empty value set returns 0 without touching the database. Otherwise it returns the
        // number of rows `update` changed.
        if ((localSQLiteDatabase != null) && (paramString1 != null) && (paramContentValues.size() > 0)) {
            i = localSQLiteDatabase.update(paramString1, paramContentValues, paramString2, paramArrayOfString);
        }
        return i;
    }
    
    private boolean shouldInsertOrUpdateRow(long paramLong1, String paramString, ArrayList<Integer> paramArrayList, long paramLong2)
    {
        // With no card (-1), an update is chosen only when the last started transfer had type 0.
        // With a card, the method returns true as soon as any of the card's transfers already
        // holds a media row with this exact path, regardless of class.
        if (paramLong2 == -1L) {
            return this.transferType == 0;
        }
        log.debug("CardDatabaseHelper", "shouldInsertOrUpdateRow: iDs= " + paramArrayList.size());
        Iterator<Integer> localIterator = paramArrayList.iterator();
        while (localIterator.hasNext())
        {
            int j = localIterator.next().intValue();
            // Runs one query per transfer id and closes each cursor before deciding, so an early
            // return leaves nothing open.
            Cursor localCursor = getReadableDatabase().query("transfer_media", new String[] { "path" }, "transfer_id=? AND path=?", new String[] { String.valueOf(j), paramString }, null, null, null);
            int k = localCursor.getCount();
            localCursor.close();
            log.debug("CardDatabaseHelper", "shouldInsertOrUpdateRow: rowCount= " + k);
            if (k > 0) {
                return true;
            }
        }
        return false;
    }
    
    private String getIconReference(int paramInt, long paramLong)
    {
        String str = null;
        // Classes 3, 5 and 20 explicitly have no icon. Classes 7, 11, 12, 13 and 14 use the path
        // of their last completed media row for this transfer. Every other class also returns
        // null.
        switch (paramInt)
        {
        default: 
            switch (paramInt)
            {
            default: 
                break;
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 7: 
                str = getTransferMediaPath(paramInt, paramLong);
                break;
            }
            break;
        case 3: 
        case 5: 
        case 20: 
            str = null;
            break;
        }
        return str;
    }
    
    private String peerAddWifiDirectNameSql()
    {
        // Used only by `onUpgrade` to add the Wi-Fi Direct name column to a version-1 peer table.
        return String.format(Locale.ENGLISH, "alter table %s add column %s varchar(%d)", new Object[] { "peer", "wifi_direct_name", Integer.valueOf(256) });
    }
    
    private String peerAddWifiDirectIdSql()
    {
        // Adds the Wi-Fi Direct id column with a 50-character limit. Fresh databases get the width
        // set in `peerTableSql` instead.
        return String.format(Locale.ENGLISH, "alter table %s add column %s varchar(%d)", new Object[] { "peer", "wifi_direct_id", Integer.valueOf(50) });
    }
    
    private String getDataClassName(int paramInt)
    {
        // Maps a class number to the noun used in summaries. All unlisted numbers, including 5 and
        // 20, collapse into the single key "unknown", so their counts merge in
        // `addTransferredCounts`.
        String resString;
        switch (paramInt)
        {
            default: 
                resString = "unknown";
                return resString;
            case 3:
                resString = "Contact";
                return resString;
            case 6:
                resString = "Calendar event";
                return resString;
            case 7: 
                resString = "File";
                return resString;
            case 8:
                resString = "Message";
                return resString;
            case 9:
                resString = "Call log";
                return resString;
            case 11: 
                resString = "App";
                return resString;
            case 12: 
                resString = "Audio";
                return resString;
            case 13: 
                resString = "Photo";
                return resString;
        case 14: 
            resString = "Video";
            return resString;
        }
    }
    
    // Replaces each "[#TYPE:a|b|...]" block with the alternative selected by the transfer type.
    private String getTypeTemplateText(String paramString, int paramInt)
    {
        // Each pass cuts from the first "[#TYPE:" to the first "]" in the whole string. It skips
        // the 7 characters of "[#TYPE:" plus the closing bracket, splits on "|", and replaces
        // every copy of that block. `paramInt` must index an existing alternative or the lookup
        // throws. No "]" may come before the block.
        while (paramString.contains("[#TYPE:"))
        {
            String str1 = paramString.substring(paramString.indexOf("[#TYPE:"), 1 + paramString.indexOf("]"));
            String str2 = str1.substring(7, -1 + str1.length());
            String[] arrayOfString = str2.split("\\|");
            paramString = paramString.replace(str1, arrayOfString[paramInt]);
        }
        return paramString;
    }
    
    private void addTransferredCounts(long paramLong, HashMap<String, Integer> paramHashMap)
    {
        // Only rows with `actual > 0` are merged, oldest first, so classes that moved nothing
        // never reach the summary.
        Cursor localCursor = getReadableDatabase().query("transfer_counts", new String[] { "class", "actual" }, "transfer_id=? AND actual>?", new String[] { String.valueOf(paramLong), String.valueOf(0) }, null, null, "_id asc");
        int i = getCardId(paramLong);
        // If the second most recent transfer on the owning card was cancelled, counts for the same
        // class name are added together. Otherwise the larger count wins. For example, with
        // Photo=3 stored and a new Photo=5 row, the result is 5, or 8 after a cancelled transfer.
        boolean bool = isCancelledCard(i);
        while (localCursor.moveToNext())
        {
            int j = localCursor.getInt(localCursor.getColumnIndex("class"));
            int i2 = localCursor.getInt(localCursor.getColumnIndex("actual"));
            String str = getDataClassName(j);
            if (paramHashMap.containsKey(str))
            {
                int i3 = paramHashMap.get(str).intValue();
                if (bool) {
                    i2 += i3;
                } else if (i3 > i2) {
                    i2 = i3;
                }
            }
            log.debug("CardDatabaseHelper", "addWhatTransferred =" + i2);
            paramHashMap.put(str, Integer.valueOf(i2));
        }
        localCursor.close();
    }
    
    private void addPeerName(long paramLong, ArrayList<String> paramArrayList)
    {
        // Only the first peer row of the transfer is read. A name already in the list is skipped,
        // so the list holds distinct names in the order first seen.
        Cursor localCursor = getReadableDatabase().query("peer", new String[] { "name" }, "transfer_id=?", new String[] { String.valueOf(paramLong) }, null, null, null);
        if (localCursor.moveToFirst())
        {
            String str = localCursor.getString(localCursor.getColumnIndex("name"));
            if (!paramArrayList.contains(str)) {
                paramArrayList.add(str);
            }
        }
        localCursor.close();
    }
    
    private String fillWhatPlaceholder(String paramString, HashMap<String, Integer> paramHashMap)
    {
        StringBuilder localStringBuilder = new StringBuilder();
        // An empty map makes the summary read "nothing" instead of an empty gap.
        if (paramHashMap.isEmpty()) {
            return paramString.replace("#WHAT", "nothing");
        }
        Object[] arrayOfObject = paramHashMap.keySet().toArray();
        // Items are joined with ", ", and the last one also gets "and ". {Photo=3, Contact=2,
        // Video=1} becomes "3 Photos, Contacts, and 1 Video". Two items give "3 Photos, and
        // Contacts".
        for (int i = 0; i < arrayOfObject.length; i++)
        {
            if (i > 0)
            {
                localStringBuilder.append(", ");
                if (i == -1 + arrayOfObject.length) {
                    localStringBuilder.append("and ");
                }
            }
            String str1 = (String)arrayOfObject[i];
            int j = ((Integer)paramHashMap.get(str1)).intValue();
            String str2;
            // Media classes show their count and take an "s" unless the count is 1. Other classes
            // show only the plural noun, so "Contact"=2 becomes "Contacts".
            if (isMediaCategory(str1)) {
                str2 = j + " " + str1 + (j == 1 ? "" : "s");
            } else {
                str2 = str1 + "s";
            }
            localStringBuilder.append(str2);
        }
        return paramString.replace("#WHAT", localStringBuilder.toString());
    }
    
    // Puts the two latest peer names in place of "#WHO" and resolves the "[#OTHERS_COUNT:none|one|many]" block.
    private String fillWhoPlaceholder(String paramString, ArrayList<String> paramArrayList)
    {
        StringBuilder localStringBuilder = new StringBuilder();
        int i = paramArrayList.size();
        int j = 0;
        // The loop walks from the end of the list and stops after two names. For [A, B, C, D] it
        // writes "D, C".
        for (int k = i - 1; (k >= 0) && (j != 2); k--)
        {
            if (j == 1) {
                localStringBuilder.append(", ");
            }
            localStringBuilder.append((String)paramArrayList.get(k));
            j++;
        }
        String str1 = paramString.replace("#WHO", localStringBuilder.toString());
        // `m` counts the names left out. With four names, `m` is 2, so the third alternative is
        // used with its "#OTHERS_COUNT" replaced by 2. `m` of 0 picks the first alternative and 1
        // picks the second.
        int m = i - j;
        // The template must contain "[#OTHERS_COUNT:" with three "|"-separated alternatives, and
        // no "]" may appear before that block. The 15 skipped characters are the block's opening
        // marker.
        String str2 = str1.substring(str1.indexOf("[#OTHERS_COUNT:"), 1 + str1.indexOf("]"));
        String[] arrayOfString = str2.substring(15, -1 + str2.length()).split("\\|");
        String str3 = arrayOfString[0];
        if (m == 1) {
            str3 = arrayOfString[1];
        } else if (m > 1) {
            str3 = arrayOfString[2].replace("#OTHERS_COUNT", String.valueOf(m));
        }
        return str1.replace(str2, str3);
    }
    
    private boolean isMediaCategory(String paramString)
    {
        // These five nouns are the ones `fillWhatPlaceholder` prefixes with a number. Each matches
        // a name from `getDataClassName` exactly.
        switch (paramString)
        {
        case "App": 
        case "File": 
        case "Audio": 
        case "Photo": 
        case "Video": 
            return true;
        default: 
            return false;
        }
    }
    
    /**
     * Wraps the card queries from `getLatestCard` and `getUndismissedCards`. The caller moves the
     * cursor and calls `getCard` for each row, and must close the wrapper itself.
     */
    public class CardCursor
            extends CursorWrapper
    {
        public CardCursor(Cursor paramCursor) {
            super(paramCursor);
        }
        
        public Card getCard()
        {
            // Returns null when the cursor is not on a row, so calling `getCard` before
            // `moveToNext` or past the end is harmless.
            if ((isBeforeFirst()) || (isAfterLast())) {
                return null;
            }
            int i = getInt(getColumnIndex("_id"));
            // The stored type is compared with "info" and "transfer". Any other value makes
            // `getCard` return null.
            String str1 = getString(getColumnIndex("type"));
            boolean bool;
            if (getInt(getColumnIndex("dismissed")) == 1) {
                bool = true;
            } else {
                bool = false;
            }
            long l1 = getLong(getColumnIndex("created"));
            long l2 = getLong(getColumnIndex("modified"));
            String[] arrayOfString = { String.valueOf(i) };
            Cursor localCursor;
            Cursor localCursor2;
            if (str1.equals("info"))
            {
                InfoCard localInfoCard = new InfoCard();
                localInfoCard.setId(i);
                localInfoCard.setDismissed(bool);
                localInfoCard.setCreated(l1);
                localInfoCard.setModified(l2);
                // Reads the info detail row by card id. If it is missing, the card keeps no name
                // and no text.
                localCursor2 = CardDatabaseHelper.this.getReadableDatabase().query("info_card", new String[] { "key", "text" }, "card_id=?", arrayOfString, null, null, null);
                if (localCursor2.moveToFirst())
                {
                    localInfoCard.setName(localCursor2.getString(localCursor2.getColumnIndex("key")));
                    localInfoCard.setText(localCursor2.getString(localCursor2.getColumnIndex("text")));
                }
                localCursor2.close();
                return localInfoCard;
            }
            if (str1.equals("transfer"))
            {
                TransferCard localTransferCard = new TransferCard();
                localTransferCard.setId(i);
                localTransferCard.setDismissed(bool);
                localTransferCard.setCreated(l1);
                localTransferCard.setModified(l2);
                localCursor = CardDatabaseHelper.this.getReadableDatabase().query("transfer_card", new String[] { "key", "summary_text", "peer_text", "sending", "last_dataclass", "icon_reference" }, "card_id=?", arrayOfString, null, null, null);
                String str2 = "status";
                String str3 = "card_id=?" + " AND " + str2 + " !=?";
                // The status comes from the latest-ended transfer of the card whose status is not
                // "unknown". With no such transfer, the status is left unset.
                Cursor localCursor3 = CardDatabaseHelper.this.getReadableDatabase().query("transfer", new String[] { "status", "end" }, str3, new String[] { String.valueOf(i), "unknown" }, null, null, "end desc");
                if (localCursor.moveToFirst())
                {
                    localTransferCard.setName(localCursor.getString(localCursor.getColumnIndex("key")));
                    localTransferCard.setSummaryText(localCursor.getString(localCursor.getColumnIndex("summary_text")));
                    localTransferCard.setPeerText(localCursor.getString(localCursor.getColumnIndex("peer_text")));
                    boolean bool2 = false;
                    // `sending` is stored as 1 or 0, and only 1 reads as true.
                    if (localCursor.getInt(localCursor.getColumnIndex("sending")) == 1) {
                        bool2 = true;
                    }
                    localTransferCard.setSending(bool2);
                    localTransferCard.setDataClass(localCursor.getInt(localCursor.getColumnIndex("last_dataclass")));
                    CardDatabaseHelper.log.debug("CardDatabaseHelper", " getCard() icon Reference  = " + localCursor.getString(localCursor.getColumnIndex("icon_reference")));
                    localTransferCard.setIcon(localCursor.getString(localCursor.getColumnIndex("icon_reference")));
                }
                localCursor.close();
                if (localCursor3.moveToFirst()) {
                    localTransferCard.setStatus(localCursor3.getString(localCursor3.getColumnIndex(str2)));
                }
                localCursor3.close();
                return localTransferCard;
            }
            return null;
        }
    }
    
    boolean deleteCard(Card paramCard)
    {
        log.debug("CardDatabaseHelper", "deleteCard: card " + paramCard.toJson());
        String str1 = String.valueOf(paramCard.getId());
        // The parent row goes first. Detail and transfer rows are removed only when it existed and
        // the card is a `TransferCard`. For other card types only the `card` row is deleted.
        int i = getReadableDatabase().delete("card", "_id=?", new String[] { str1 });
        if ((i > 0) && ((paramCard instanceof TransferCard)))
        {
            int j = i + getReadableDatabase().delete("transfer_card", "card_id=?", new String[] { str1 });
            log.debug("CardDatabaseHelper", "deleteCard: deleted from \"transfer_card\" total rows so far " + j);
            // Each transfer linked to the card is removed together with its peer, count, media and
            // comment rows. `j` carries a running total of rows deleted, used only for logging and
            // the final result.
            Cursor localCursor = getReadableDatabase().query("transfer", new String[] { "_id" }, "card_id=?", new String[] { str1 }, null, null, null);
            while (localCursor.moveToNext())
            {
                long l = localCursor.getLong(localCursor.getColumnIndex("_id"));
                int k = j + getReadableDatabase().delete("transfer", "_id=?", new String[] { String.valueOf(l) });
                log.debug("CardDatabaseHelper", "deleteCard: deleted from \"transfer\" total rows so far " + k);
                int m = k + getReadableDatabase().delete("peer", "transfer_id=?", new String[] { String.valueOf(l) });
                log.debug("CardDatabaseHelper", "deleteCard: deleted from \"peer\"");
                int n = m + getReadableDatabase().delete("transfer_counts", "transfer_id=?", new String[] { String.valueOf(l) });
                log.debug("CardDatabaseHelper", "deleteCard: deleted from \"transfer_counts\" total rows so far " + n);
                int i1 = n + getReadableDatabase().delete("transfer_media", "transfer_id=?", new String[] { String.valueOf(l) });
                log.debug("CardDatabaseHelper", "deleteCard: deleted from \"transfer_media\" total rows so far " + i1);
                j = i1 + getReadableDatabase().delete("transfer_comment", "transfer_id=?", new String[] { String.valueOf(l) });
                log.debug("CardDatabaseHelper", "deleteCard: deleted from \"transfer_comment\" total rows so far " + j);
            }
            localCursor.close();
            i = j;
        }
        // True whenever at least one row in any table was deleted.
        if (i > 0) {
            return true;
        }
        return false;
    }
    
    long endTransfer(long paramLong1, long paramLong2, String paramString)
    {
        log.info("CardDatabaseHelper", "endTransfer: transferId=" + paramLong1 + ", cardId=" + paramLong2 + ", status=" + paramString);
        // Id -1 means the transfer was never started, so nothing is written and -1 is returned.
        if (paramLong1 == -1L) {
            return -1L;
        }
        // The card's latest-started transfer status is read before this transfer's row is updated.
        // Once updated, this transfer can become that latest row and would hide the earlier state.
        boolean bool = isCardCompleted(paramLong2);
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("end", Long.valueOf(System.currentTimeMillis()));
        localContentValues.put("status", paramString);
        updateRow("transfer", localContentValues, "_id=?", new String[] { String.valueOf(paramLong1) });
        log.debug("CardDatabaseHelper", "endTransfer Previous status = " + bool + " | Current status = " + paramString);
        // If no card exists yet, one is created. If the card's last transfer was completed or
        // unknown, a cancelled transfer starts a new card, a completed one updates the current
        // card, and an interrupted one changes nothing. In every other case the card is rebuilt
        // from its transfers.
        if (canEndTransfer(paramLong1, paramString))
        {
            if (paramLong2 == -1L)
            {
                paramLong2 = createTransferCard(paramLong1);
            }
            else
            {
                log.debug("CardDatabaseHelper", "card ID is not -1");
                if (bool)
                {
                    if (paramString.equalsIgnoreCase("cancelled"))
                    {
                        paramLong2 = createTransferCard(paramLong1);
                    }
                    else if (paramString.equalsIgnoreCase("completed"))
                    {
                        updateTransferCard(paramLong2);
                    }
                    else
                    {
                        log.debug("CardDatabaseHelper", "NA");
                    }
                }
                else
                {
                    updateTransferCard(paramLong2);
                }
            }
        }
        else
        {
            log.error("CardDatabaseHelper", "endTransfer: card was not created. Transfer ended with status \"" + paramString + "\"");
        }
        // Reuses the values already holding `end` and `status` and adds `card_id`. `card_id` can
        // be -1 when creation failed or `canEndTransfer` said no, and the transfer is still linked
        // to that id.
        localContentValues.put("card_id", Long.valueOf(paramLong2));
        localContentValues.put("status", paramString);
        updateRow("transfer", localContentValues, "_id=?", new String[] { String.valueOf(paramLong1) });
        return paramLong2;
    }
    
    HashMap<Integer, Integer> getCardFailedData(long paramLong)
    {
        // Transfers are visited in query order. For each class, a shortfall (expected minus
        // actual) overwrites the earlier entry, and an exact match removes it. An over-delivery
        // leaves it alone. For example, Photo 10/6 gives 4, and a later Photo 4/4 removes Photo.
        ArrayList<Integer> localArrayList = getTransferIds(paramLong);
        HashMap<Integer, Integer> localHashMap = new LinkedHashMap<>();
        log.debug("CardDatabaseHelper", "transferIdList= " + localArrayList.size());
        Iterator<Integer> localIterator1 = localArrayList.iterator();
        while (localIterator1.hasNext())
        {
            int i = localIterator1.next().intValue();
            Cursor localCursor = getReadableDatabase().query("transfer_counts", new String[] { "class", "actual", "expected" }, "transfer_id=? ", new String[] { String.valueOf(i) }, null, null, "_id asc");
            log.debug("CardDatabaseHelper", "getCardFailedData transferCountsCursor.getCount = " + localCursor.getCount());
            while (localCursor.moveToNext())
            {
                int j = localCursor.getInt(localCursor.getColumnIndex("class"));
                int k = localCursor.getInt(localCursor.getColumnIndex("actual"));
                int m = localCursor.getInt(localCursor.getColumnIndex("expected"));
                log.debug("CardDatabaseHelper", " dataClass= " + j + " maxCount = " + k + " expectedCount = " + m);
                int n = m - k;
                if (n > 0) {
                    localHashMap.put(Integer.valueOf(j), Integer.valueOf(n));
                } else if ((n == 0) && (localHashMap.containsKey(Integer.valueOf(j)))) {
                    localHashMap.remove(Integer.valueOf(j));
                }
            }
            localCursor.close();
        }
        return localHashMap;
    }
    
    HashMap<Integer, Integer> getCardTransferredData(long paramLong)
    {
        // Keys are class numbers. For a class already seen, the flag decides whether counts are
        // added or the larger is kept. The flag is refreshed only after each row is merged, so
        // every row uses the cancelled status of the transfer of the row before it, and the first
        // row uses false.
        ArrayList<Integer> localArrayList = getTransferIds(paramLong);
        HashMap<Integer, Integer> localHashMap = new LinkedHashMap<>();
        log.debug("CardDatabaseHelper", "getCardTransferredData: transferIdList= " + localArrayList);
        boolean bool = false;
        Iterator<Integer> localIterator1 = localArrayList.iterator();
        while (localIterator1.hasNext())
        {
            int i = localIterator1.next().intValue();
            Cursor localCursor = getReadableDatabase().query("transfer_counts", new String[] { "class", "actual" }, "transfer_id=? AND actual>?", new String[] { String.valueOf(i), String.valueOf(0) }, null, null, "_id asc");
            while (localCursor.moveToNext())
            {
                int j = localCursor.getInt(localCursor.getColumnIndex("class"));
                int i1 = localCursor.getInt(localCursor.getColumnIndex("actual"));
                log.debug("CardDatabaseHelper", "isInterruptedTransfer= " + bool);
                if (localHashMap.containsKey(Integer.valueOf(j)))
                {
                    int i2 = localHashMap.get(Integer.valueOf(j)).intValue();
                    if (bool) {
                        i1 += i2;
                    } else if (i2 > i1) {
                        i1 = i2;
                    }
                    log.debug("CardDatabaseHelper", "getCardTransferredData:: insideIF : maxCount= " + i1);
                }
                // `isInterruptedTransfer` returns true only for a transfer whose status is
                // "cancelled".
                bool = isInterruptedTransfer(i);
                log.debug("CardDatabaseHelper", "getCardTransferredData: maxCount= " + i1 + ",isInterruptedTransfer= " + bool + ", transferredData = " + localHashMap);
                localHashMap.put(Integer.valueOf(j), Integer.valueOf(i1));
            }
            localCursor.close();
        }
        return localHashMap;
    }
    
    boolean updateCard(Card paramCard)
    {
        log.debug("CardDatabaseHelper", "updateCard: card " + paramCard.toJson());
        // The detail row is written only if the parent `card` row was found. Success is reported
        // only when the detail table also changed at least one row.
        int i = updateCardRow(paramCard);
        int j = 0;
        if (i > 0)
        {
            String str = paramCard.getTableName();
            ContentValues localContentValues = paramCard.toContentValues();
            String[] arrayOfString = new String[1];
            arrayOfString[0] = String.valueOf(paramCard.getId());
            // The subclass provides both the table and the column values, and rows are matched by
            // parent card id.
            j = updateRow(str, localContentValues, "card_id=?", arrayOfString);
        }
        else
        {
            log.error("CardDatabaseHelper", "updateCard: could not update basic card .. " + paramCard.toJson());
        }
        if (j > 0) {
            return true;
        }
        return false;
    }
    
    ArrayList<String> getTransferredPaths(long paramLong, int paramInt, String paramString)
    {
        // Gathers media paths of one class and status across all of the card's transfers. Each
        // path appears once, in first-seen order.
        ArrayList<Integer> localArrayList1 = getTransferIds(paramLong);
        ArrayList<String> localArrayList2 = new ArrayList<>();
        Iterator<Integer> localIterator = localArrayList1.iterator();
        while (localIterator.hasNext())
        {
            int i = localIterator.next().intValue();
            Cursor localCursor = getReadableDatabase().query("transfer_media", new String[] { "path", "class" }, "class=? AND transfer_id=? AND status=?", new String[] { String.valueOf(paramInt), String.valueOf(i), paramString }, null, null, null);
            while (localCursor.moveToNext())
            {
                int j = localCursor.getInt(localCursor.getColumnIndex("class"));
                String str2 = localCursor.getString(localCursor.getColumnIndex("path"));
                if (!localArrayList2.contains(str2)) {
                    localArrayList2.add(str2);
                }
                log.debug("CardDatabaseHelper", "dataClassName path=" + str2);
                log.debug("CardDatabaseHelper", "dataClassName =" + j);
            }
            localCursor.close();
        }
        return localArrayList2;
    }
    
    private ArrayList<Integer> getTransferIds(long paramLong)
    {
        ArrayList<Integer> localArrayList = new ArrayList<>();
        // Id -1 returns an empty list without a query. Transfer ids are read as int.
        if (paramLong == -1L) {
            return localArrayList;
        }
        log.debug("CardDatabaseHelper", "getTransferID: cardID==" + paramLong);
        Cursor localCursor = getReadableDatabase().query("transfer", new String[] { "_id" }, "card_id=?", new String[] { String.valueOf(paramLong) }, null, null, null);
        while (localCursor.moveToNext())
        {
            int i = localCursor.getInt(localCursor.getColumnIndex("_id"));
            log.debug("CardDatabaseHelper", "getTransferID: DataType==" + i);
            localArrayList.add(Integer.valueOf(i));
        }
        localCursor.close();
        return localArrayList;
    }
    
    CardCursor getLatestCard()
    {
        // Fetches every card, newest activity first. SQLite's two-argument MAX picks the later of
        // `modified` and `created`. Cursor position and closing are left to the caller.
        String[] arrayOfString = new String[5];
        arrayOfString[0] = "_id";
        arrayOfString[1] = "type";
        arrayOfString[2] = "dismissed";
        arrayOfString[3] = "created";
        arrayOfString[4] = "modified";
        return new CardCursor(getReadableDatabase().query("card", arrayOfString, null, null, null, null, "MAX(modified,created) desc"));
    }
    
    CardCursor getUndismissedCards()
    {
        String[] arrayOfString = { "_id", "type", "dismissed", "created", "modified" };
        // Same ordering as `getLatestCard`, limited to cards whose dismissed flag is 0.
        return new CardCursor(getReadableDatabase().query("card", arrayOfString, "dismissed=?", new String[] { String.valueOf(0) }, null, null, "MAX(modified,created) desc"));
    }
    
    long startTransfer(int paramInt, long paramLong, String paramString)
    {
        // Records the type for `shouldInsertOrUpdateRow`. It stays set until the next
        // `startTransfer`, even after this transfer ends.
        this.transferType = paramInt;
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("type", Integer.valueOf(paramInt));
        localContentValues.put("start", Long.valueOf(System.currentTimeMillis()));
        localContentValues.put("status", paramString);
        // A card id of 0 or less leaves `card_id` null, so the transfer belongs to no card until
        // `endTransfer` links one. The return value is the new transfer id, or -1 when the insert
        // fails.
        if (paramLong > 0L) {
            localContentValues.put("card_id", Long.valueOf(paramLong));
        }
        long l1 = insertRow("transfer", localContentValues);
        log.info("CardDatabaseHelper", "startTransfer: transferType=" + paramInt + ", cardId=" + paramLong + ", rowId=" + l1);
        return l1;
    }
    
    public boolean logPeerDevice(long paramLong, PeerDevice paramPeerDevice)
    {
        boolean bool = false;
        log.debug("CardDatabaseHelper", "logPeerDevice: transferId=" + paramLong + ", device=" + paramPeerDevice.toJsonObject());
        // Id -1 means no transfer to attach to, so nothing is stored. The IP column is not written
        // here.
        if (paramLong == -1L) {
            return false;
        }
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("transfer_id", Long.valueOf(paramLong));
        localContentValues.put("name", paramPeerDevice.getProfileName());
        localContentValues.put("wifi_direct_id", paramPeerDevice.getDeviceAddress());
        localContentValues.put("wifi_direct_name", paramPeerDevice.getWifiDirectNameValue());
        if (insertRow("peer", localContentValues) != -1L) {
            bool = true;
        }
        return bool;
    }
    
    // Looks at the status of the second most recent transfer of the card.
    boolean isCancelledCard(long paramLong)
    {
        // Sorted by end time, newest first. SQLite puts null end times last when sorting
        // descending, so a card with fewer than two ended transfers can still have a running one
        // at position 1. Fewer than two transfers returns false.
        Cursor localCursor = getReadableDatabase().query("transfer", new String[] { "status", "_id", "card_id" }, "card_id=? ", new String[] { String.valueOf(paramLong) }, null, null, "end desc");
        log.debug("CardDatabaseHelper", "isCancelledCard: " + localCursor.getCount());
        if (localCursor.moveToPosition(1))
        {
            String str1 = localCursor.getString(localCursor.getColumnIndex("status"));
            localCursor.close();
            log.debug("CardDatabaseHelper", "isCancelledCard: status= " + str1);
            if (str1.equalsIgnoreCase("cancelled")) {
                return true;
            }
        }
        else
        {
            localCursor.close();
        }
        return false;
    }
    
    boolean isInterruptedTransfer(long paramLong)
    {
        // Looks up one transfer by id and returns true only when its status equals "cancelled",
        // ignoring case. A missing transfer returns false.
        Cursor localCursor = getReadableDatabase().query("transfer", new String[] { "status", "_id", "card_id" }, "_id=? ", new String[] { String.valueOf(paramLong) }, null, null, "end desc");
        log.debug("CardDatabaseHelper", "isInterruptedTransfer: " + localCursor.getCount());
        if (localCursor.moveToNext())
        {
            String str = localCursor.getString(localCursor.getColumnIndex("status"));
            localCursor.close();
            log.debug("CardDatabaseHelper", "isInterruptedTransfer: status= " + str);
            if (str.equalsIgnoreCase("cancelled")) {
                return true;
            }
        }
        else
        {
            localCursor.close();
        }
        return false;
    }
    
    public boolean isPeerRecordedForCard(String paramString, long paramLong)
    {
        // Checks the card's transfers in query order for a peer row with this Wi-Fi Direct id that
        // has a name or a Wi-Fi Direct name. `finally` closes each cursor, including on
        // `continue`. The loop breaks at the first hit.
        ArrayList<Integer> localArrayList = getTransferIds(paramLong);
        String str1 = null;
        String str2 = null;
        String[] arrayOfString = new String[2];
        arrayOfString[0] = "name";
        arrayOfString[1] = "wifi_direct_name";
        SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
        Iterator<Integer> localIterator = localArrayList.iterator();
        while (localIterator.hasNext())
        {
            int i = localIterator.next().intValue();
            Cursor localCursor1 = localSQLiteDatabase.query("peer", arrayOfString, "transfer_id=? AND wifi_direct_id=?", new String[] { String.valueOf(i), paramString }, null, null, null);
            try
            {
                if (!localCursor1.moveToFirst()) {
                    continue;
                }
                str1 = localCursor1.getString(localCursor1.getColumnIndex("name"));
                str2 = localCursor1.getString(localCursor1.getColumnIndex("wifi_direct_name"));
                if ((str1 == null) && (str2 == null)) {
                    continue;
                }
                log.debug("CardDatabaseHelper", "isPeerRecordedForCard: we had a transfer for " + str1 + "/" + str2 + "(" + paramString + ") on card " + paramLong);
            }
            finally
            {
                if (localCursor1 != null) {
                    localCursor1.close();
                }
            }
            break;
        }
        // Either name being set counts as a match. When nothing matched, both stay null and the
        // result is false.
        boolean bool = false;
        if ((str2 != null) || (str1 != null)) {
            bool = true;
        }
        return bool;
    }
    
    @Override
    public void onCreate(SQLiteDatabase paramSQLiteDatabase)
    {
        // Creates the parent `card` table first and `transfer` before the tables that reference
        // it. The column lists match what the read and write methods use.
        paramSQLiteDatabase.execSQL(cardTableSql());
        paramSQLiteDatabase.execSQL(infoCardTableSql());
        paramSQLiteDatabase.execSQL(transferCardTableSql());
        paramSQLiteDatabase.execSQL(transferTableSql());
        paramSQLiteDatabase.execSQL(peerTableSql());
        paramSQLiteDatabase.execSQL(transferCountsTableSql());
        paramSQLiteDatabase.execSQL(transferMediaTableSql());
        paramSQLiteDatabase.execSQL(transferCommentTableSql());
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
    {
        log.info("CardDatabaseHelper", "onUpgrade: need migrate data for " + paramSQLiteDatabase + " from " + paramInt1 + " to " + paramInt2);
        // Only a move from version 1 to 2 is migrated. It adds the two Wi-Fi Direct columns to
        // `peer` and keeps existing rows.
        if ((paramInt1 == 1) && (paramInt2 == 2))
        {
            paramSQLiteDatabase.execSQL(peerAddWifiDirectNameSql());
            paramSQLiteDatabase.execSQL(peerAddWifiDirectIdSql());
        }
        log.info("CardDatabaseHelper", "onUpgrade: done");
    }
    
    long insertCard(Card paramCard)
    {
        // May set the card's id, hidden and dismissed flags from a matching stored row, which
        // decides whether an insert happens at all.
        checkForExistingCard(paramCard);
        long l1 = paramCard.getId();
        // With id -1, nothing matched, so the parent and detail rows are inserted. The parent's id
        // is returned, or -1 if either insert failed. The parent row is not removed when the
        // detail insert fails.
        if (l1 == -1L)
        {
            log.debug("CardDatabaseHelper", "insertCard: new card data " + paramCard.toJson());
            l1 = insertCardRow(paramCard);
            if (l1 != -1L)
            {
                ContentValues localContentValues = new ContentValues();
                localContentValues.put("card_id", Long.valueOf(l1));
                long l2;
                if (paramCard instanceof InfoCard)
                {
                    InfoCard localInfoCard = (InfoCard)paramCard;
                    localContentValues.put("key", localInfoCard.getName());
                    localContentValues.put("text", localInfoCard.getText());
                    l2 = getWritableDatabase().insert("info_card", null, localContentValues);
                }
                else if (paramCard instanceof TransferCard)
                {
                    TransferCard localTransferCard = (TransferCard)paramCard;
                    localContentValues.put("key", localTransferCard.getName());
                    localContentValues.put("summary_text", localTransferCard.getSummaryText());
                    localContentValues.put("peer_text", localTransferCard.getPeerText());
                    // ContentValues stores the Boolean as 1 or 0, which getCard compares with 1.
                    localContentValues.put("sending", Boolean.valueOf(localTransferCard.isSending()));
                    localContentValues.put("last_dataclass", Integer.valueOf(localTransferCard.getDataClass()));
                    // A null icon is simply left out, so the column stays null.
                    if (localTransferCard.getIcon() != null) {
                        localContentValues.put("icon_reference", localTransferCard.getIcon());
                    }
                    l2 = insertRow("transfer_card", localContentValues);
                }
                else
                {
                    // A card that is neither an `InfoCard` nor a `TransferCard` gets no detail row
                    // and is reported as failed.
                    l2 = -1L;
                }
                if (l2 == -1L) {
                    l1 = -1L;
                }
            }
            else
            {
                log.error("CardDatabaseHelper", "insertCard: could not create basic card " + paramCard.toJson());
            }
        }
        else
        {
            log.debug("CardDatabaseHelper", "insertCard: existing card \"" + paramCard.getName() + "\" " + (paramCard.isHidden() ? "should be updated" : "is up-to-date"));
            // A matched card is rewritten only when `checkForExistingCard` flagged changed text.
            // Either way its existing id is returned.
            if (paramCard.isHidden()) {
                updateCard(paramCard);
            }
        }
        return l1;
    }
    
    int getCardId(long paramLong)
    {
        int i = -1;
        log.debug("CardDatabaseHelper", "getCardId: transferId==" + paramLong);
        // `_id` matches at most one transfer, so the loop leaves that transfer's `card_id`, or -1
        // when the transfer does not exist.
        Cursor localCursor = getReadableDatabase().query("transfer", new String[] { "card_id", "end" }, "_id=?", new String[] { String.valueOf(paramLong) }, null, null, "end asc");
        while (localCursor.moveToNext())
        {
            i = localCursor.getInt(localCursor.getColumnIndex("card_id"));
            log.debug("CardDatabaseHelper", "getCardId: DataType==" + i);
        }
        localCursor.close();
        return i;
    }
    
    private boolean isCardCompleted(long paramLong)
    {
        log.debug("CardDatabaseHelper", "checkCardStatus: cardID= " + paramLong);
        // Looks only at the card's most recently started transfer. "completed" and "unknown" count
        // as completed. Cancelled, interrupted, any other status, or no transfers at all count as
        // not completed.
        Cursor localCursor = getReadableDatabase().query("transfer", new String[] { "status", "end" }, "card_id=? ", new String[] { String.valueOf(paramLong) }, null, null, "start desc");
        if (localCursor.moveToFirst())
        {
            String str = localCursor.getString(localCursor.getColumnIndex("status"));
            log.debug("CardDatabaseHelper", "checkCardStatus = " + str);
            localCursor.close();
            if (str.equalsIgnoreCase("completed")) {
                return true;
            }
            if (str.equalsIgnoreCase("cancelled")) {
                return false;
            }
            if (str.equalsIgnoreCase("interrupted")) {
                return false;
            }
            if (str.equalsIgnoreCase("unknown")) {
                return true;
            }
        }
        return false;
    }
    
    private boolean canEndTransfer(long paramLong, String paramString)
    {
        // `checkForLightData` is passed this transfer's id. It returns true when the transfer
        // counted nothing or counted a media class.
        boolean bool3 = checkForLightData(paramLong);
        switch (paramString)
        {
        case "completed": 
        {
            // A completed transfer earns a card only if at least one class actually moved items.
            Cursor localCursor1 = getReadableDatabase().query("transfer_counts", new String[] { "actual" }, "transfer_id=? AND actual>?", new String[] { String.valueOf(paramLong), String.valueOf(0) }, null, null, null);
            int j = localCursor1.getCount();
            localCursor1.close();
            return j > 0;
        }
        case "cancelled": 
        case "interrupted": 
        {
            // A cancelled or interrupted transfer earns a card only if something was expected and
            // the light-data check passes. Any other status never produces a card.
            Cursor localCursor2 = getReadableDatabase().query("transfer_counts", new String[] { "actual", "expected" }, "transfer_id=? AND expected>?", new String[] { String.valueOf(paramLong), String.valueOf(0) }, null, null, null);
            int k = localCursor2.getCount();
            localCursor2.close();
            return (k > 0) && (bool3);
        }
        default: 
            return false;
        }
    }
    
    boolean checkForLightData(long paramLong)
    {
        // The id also goes to `getTransferIds`, whose result is used only for logging. The count
        // query filters `transfer_id` by the same value.
        ArrayList<Integer> localArrayList = getTransferIds(paramLong);
        log.debug("CardDatabaseHelper", "checkForLightData: cardID = " + paramLong + ", size of transferList= " + localArrayList.size());
        HashMap<Integer, Integer> localHashMap = new HashMap<>();
        Cursor localCursor = getReadableDatabase().query("transfer_counts", new String[] { "actual", "class" }, "transfer_id=? AND actual>?", new String[] { String.valueOf(paramLong), String.valueOf(0) }, null, null, null);
        localCursor.getCount();
        while (localCursor.moveToNext())
        {
            int j = localCursor.getInt(localCursor.getColumnIndex("class"));
            int k = localCursor.getInt(localCursor.getColumnIndex("actual"));
            localHashMap.put(Integer.valueOf(j), Integer.valueOf(k));
        }
        localCursor.close();
        log.debug("CardDatabaseHelper", "dataClassList: " + localHashMap);
        // No moved items counts as true. Otherwise it returns true when any moved class is 7, 11,
        // 12, 13 or 14, which `getDataClassName` names File, App, Audio, Photo and Video.
        if (localHashMap.size() == 0) {
            return true;
        }
        return (localHashMap.containsKey(Integer.valueOf(12))) || (localHashMap.containsKey(Integer.valueOf(14))) || (localHashMap.containsKey(Integer.valueOf(11))) || (localHashMap.containsKey(Integer.valueOf(7))) || (localHashMap.containsKey(Integer.valueOf(13)));
    }
    
    boolean logTransferAllFiles(long paramLong1, int paramInt1, String paramString1, long paramLong2, String paramString2, int paramInt2, long paramLong3)
    {
        log.debug("CardDatabaseHelper", "logTransferAllFiles: transferId=" + paramLong1 + ", dataClass=" + paramInt1 + ", path=" + paramString1 + ", size=" + paramLong2 + ", status= " + paramString2);
        boolean bool = false;
        // Always inserts a new media row, with no duplicate check. `paramInt2` is the transaction
        // mode passed to `insertWithTransaction`, so a batch must begin with 0 and end with 1.
        if (paramLong1 == -1L) {
            return false;
        }
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("transfer_id", Long.valueOf(paramLong1));
        localContentValues.put("class", Integer.valueOf(paramInt1));
        localContentValues.put("path", paramString1);
        localContentValues.put("size", Long.valueOf(paramLong2));
        localContentValues.put("chksum", "0000000");
        localContentValues.put("created", Long.valueOf(System.currentTimeMillis()));
        localContentValues.put("modified", Long.valueOf(System.currentTimeMillis()));
        localContentValues.put("status", paramString2);
        if (insertWithTransaction("transfer_media", localContentValues, paramInt2) != -1L) {
            bool = true;
        }
        return bool;
    }
    
    boolean logTransferFile(long paramLong1, int paramInt, String paramString1, long paramLong2, String paramString2, long paramLong3)
    {
        log.debug("CardDatabaseHelper", "logTransferFile: transferId=" + paramLong1 + " , cardID = " + paramLong3 + ", dataClass=" + paramInt + ", path=" + paramString1 + ", status=" + paramString2);
        boolean bool = false;
        if (paramLong1 == -1L) {
            return false;
        }
        // The card's transfer ids let an earlier transfer's row for the same path be taken over
        // instead of duplicated.
        ArrayList<Integer> localArrayList = getTransferIds(paramLong3);
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("transfer_id", Long.valueOf(paramLong1));
        localContentValues.put("class", Integer.valueOf(paramInt));
        localContentValues.put("path", paramString1);
        localContentValues.put("size", Long.valueOf(paramLong2));
        localContentValues.put("chksum", "0000000");
        localContentValues.put("created", Long.valueOf(System.currentTimeMillis()));
        localContentValues.put("modified", Long.valueOf(System.currentTimeMillis()));
        localContentValues.put("status", paramString2);
        // A new row is inserted when no match is found. Otherwise every matching row is rewritten
        // and moved to this transfer, and `created` is not touched on update.
        if (!shouldInsertOrUpdateRow(paramLong1, paramString1, localArrayList, paramLong3))
        {
            log.debug("CardDatabaseHelper", "logTransferFile: insert CASE");
            if (insertRow("transfer_media", localContentValues) != -1L) {
                bool = true;
            }
        }
        else
        {
            log.debug("CardDatabaseHelper", "logTransferFile: update CASE transferIDs= " + localArrayList.size());
            bool = updateMediaTransferTable(paramLong1, paramInt, paramString1, paramLong2, paramString2, localArrayList);
        }
        return bool;
    }
    
    boolean logTransferItemExpected(long paramLong, int paramInt1, int paramInt2)
    {
        log.debug("CardDatabaseHelper", "logTransferItemExpected: transferId=" + paramLong + ", dataClass=" + paramInt1 + ", expectedCount=" + paramInt2);
        if (paramLong == -1L) {
            return false;
        }
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("transfer_id", Long.valueOf(paramLong));
        localContentValues.put("expected", Integer.valueOf(paramInt2));
        localContentValues.put("class", Integer.valueOf(paramInt1));
        // A count of 0 or less, meaning no row, a stored expected count of 0, or id -1, inserts a
        // new row. A positive count updates the existing row. An update that matches nothing
        // returns false.
        int i = getExpectedCount(paramLong, paramInt1);
        log.debug("CardDatabaseHelper", "logTransferItemExpected: transferId=" + paramLong + ", dataClass=" + paramInt1 + ", expected count=" + paramInt2 + ", current count=" + i);
        boolean bool = false;
        if (i <= 0)
        {
            if (insertRow("transfer_counts", localContentValues) != -1L) {
                bool = true;
            }
        }
        else if (updateRow("transfer_counts", localContentValues, "transfer_id=? AND class=? ", new String[] { String.valueOf(paramLong), String.valueOf(paramInt1) }) > 0) {
            bool = true;
        }
        return bool;
    }
    
    boolean logTransferItemActual(long paramLong1, int paramInt, int paramInt2, long paramLong2)
    {
        // Only updates an existing count row, so `logTransferItemExpected` must run first for the
        // same transfer and class, or this returns false. `paramLong2` is not read.
        if (paramLong1 == -1L) {
            return false;
        }
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("actual", Integer.valueOf(paramInt2));
        String str = "transfer_id=? AND class=? ";
        String[] arrayOfString = new String[2];
        arrayOfString[0] = String.valueOf(paramLong1);
        arrayOfString[1] = String.valueOf(paramInt);
        if (updateRow("transfer_counts", localContentValues, str, arrayOfString) > 0) {
            return true;
        }
        return false;
    }
}
