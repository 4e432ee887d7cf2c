package com.zenlerio.jio.jioswitch.utils;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.Telephony;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jiocore.support.FileLogger;

/**
 * Runs while the app is idle (JioSwitchApplication.markAppIdle): fetches the keyword list through
 * KeywordSearcher, counts the received messages that hold each keyword and keeps the counts in
 * KeywordDatabase for the next post. Stopped when a transfer starts.
 */
public class KeywordSearchService extends Service {
    private static final FileLogger logger = FileLogger.getInstance();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        logger.info("KeywordSearchService", "onStartCommand");
        new KeywordSearcher(this).fetchKeywords(new SearchCallback() {
            @Override
            public void onSuccess() {
                countKeywords();
                stopSelf(startId);
            }

            @Override
            public void onFailure() {
                stopSelf(startId);
            }
        }, true);
        return START_NOT_STICKY;
    }

    private void countKeywords() {
        KeywordDatabase store = KeywordDatabase.getInstance(this);
        Cursor keywords = store.getKeywords();
        try {
            while (keywords.moveToNext()) {
                String keyword = keywords.getString(0);
                Cursor messages = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { "_id" },
                        "body LIKE ?", new String[] { "%" + keyword + "%" }, null);
                int count = messages == null ? 0 : messages.getCount();
                if (messages != null) {
                    messages.close();
                }
                store.insertKeyword(keyword, keywords.getString(1), count);
            }
            JioSwitchApplication.recordBooleanPreference(MessageSyncKeys.searchCompletedKey, true);
            JioSwitchApplication.recordBooleanPreference(MessageSyncKeys.dbUpdatedKey, true);
        } catch (RuntimeException e) {
            logger.error("KeywordSearchService", "countKeywords: " + e.toString());
        } finally {
            keywords.close();
        }
    }
}
