/*
 * Moves SMS messages between devices. On the sending side it reads the inbox, sent, draft and
 * outbox providers row by row, turns each row into a JSON-backed MessageObject and hands it to the
 * replication client. On the receiving side it writes incoming MessageObjects back into the
 * matching box. countItems should run first so that itemsTotal holds the expected count, which
 * drives progress reports and decides when queued rows are written. Received messages whose
 * address and date already exist are updated in place; new ones are queued per box and inserted in
 * batches on a background thread once the last expected message arrives.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.MessageObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.ui.ReceiverTransferMergeClassesActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageTransfer extends DataManager {

    private final static transient FileLogger logger = FileLogger.getInstance();

    /**
     * Holds a single entry, the same value that getDataType returns and that is passed to the
     * listener callbacks.
     */
    private static final int[] MESSAGE_TYPE_IDS = new int[]{
            8
    };

    /**
     * These four box URIs serve both as the read sources on the sending side and as the query,
     * update and insert targets on the receiving side.
     */
    public static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
    public static final Uri SENT_URI = Uri.parse("content://sms/sent");
    public static final Uri DRAFT_URI = Uri.parse("content://sms/draft");
    public static final Uri OUTBOX_URI = Uri.parse("content://sms/outbox");


    /**
     * Rows waiting to be inserted, one list per box. saveMessage fills them while running under
     * onObjectReceived's lock, and flushPending reads them from its own thread.
     */
    ArrayList<ContentValues> pendingInbox = new ArrayList<>();
    ArrayList<ContentValues> pendingSent = new ArrayList<>();
    ArrayList<ContentValues> pendingDraft = new ArrayList<>();
    ArrayList<ContentValues> pendingOutbox = new ArrayList<>();

    /**
     * Adds the row count of one box to itemsTotal rather than assigning it, so the public
     * countItems must zero itemsTotal before calling this for each box. A null cursor counts as
     * zero rows.
     */
    private void countItems(Uri transferUri) {
        Context context = JioSwitchApplication.getAppContext();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            // Only the count is used, so the projection and sort order make no difference to the
            // result.
            c = contentResolver.query(transferUri, null, null, null, "date DESC");
            int count = 0;
            if (null != c) {
                count = c.getCount();
            }
            itemsTotal += count;
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Reads every row of one box, builds a MessageObject from eleven columns and replicates it.
     * Counters are not reset here, so they keep growing across the four calls made by transfer.
     */
    private void transferMessages(Uri transferUri) {
        logger.info("JioMessageManager", "start: transfer " + transferUri);
        long startTS = System.currentTimeMillis();
        boolean success = false;
        JioReplicationClient jioReplicationClient = JioReplicationClient.getInstance();
        Context context = JioSwitchApplication.getAppContext();
        // Keeps an earlier cancel (3) or error (4) so that a later box does not overwrite it. Any
        // other value is reset to 0 for this pass.
        if (transferStatus != 3 && transferStatus != 4) {
            transferStatus = 0;
        }

        Cursor smsCursor = null;
        try {
            smsCursor = context.getContentResolver().query(transferUri, null, null, null, null);
            if (smsCursor != null && smsCursor.getCount() > 0) {
                // state 3 means the transfer was cancelled
                while (smsCursor.moveToNext() && transferStatus != 3) {
                    // A failure on one row is caught here, so the loop moves on to the next row.
                    // That row still counts as processed but not as transferred.
                    try {
                        String recipient = smsCursor.getString(smsCursor.getColumnIndex("address"));
                        long date = smsCursor.getLong(smsCursor.getColumnIndex("date"));
                        String threadId = smsCursor.getString(smsCursor.getColumnIndex("thread_id"));
                        String person = smsCursor.getString(smsCursor.getColumnIndex("person"));
                        String read = smsCursor.getString(smsCursor.getColumnIndex("read"));
                        String status = smsCursor.getString(smsCursor.getColumnIndex("status"));
                        String type = smsCursor.getString(smsCursor.getColumnIndex("type"));
                        String subject = smsCursor.getString(smsCursor.getColumnIndex("subject"));
                        String body = smsCursor.getString(smsCursor.getColumnIndex("body"));
                        String seen = smsCursor.getString(smsCursor.getColumnIndex("seen"));
                        String protocol = smsCursor.getString(smsCursor.getColumnIndex("protocol"));

                        // These JSON keys are the ones MessageObject is built from, so renaming
                        // one here breaks parsing on the receiving side.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date", date);
                        jsonObject.put("thread_id", threadId);
                        jsonObject.put("receipient", recipient);
                        jsonObject.put("person", person);
                        jsonObject.put("read", read);
                        jsonObject.put("status", status);
                        jsonObject.put("type", type);
                        jsonObject.put("subject", subject);
                        jsonObject.put("bodyText", body);
                        jsonObject.put("seen", seen);
                        jsonObject.put("protocol", protocol);

                        MessageObject jioMessage = new MessageObject(jsonObject);
                        success = jioReplicationClient.replicate(jioMessage);
                    } catch (Exception exception) {
                        success = false;
                        logger.error("JioMessageManager", "transfer: problem transferring message: " + exception.toString());
                    } finally {
                        itemsProcessed++;
                        if (success) {
                            itemsTransferred++;
                        }
                        // Progress is reported after every row, success or failure, using the
                        // running transferred count across all boxes.
                        listener.transferClassItemProgress(8, itemsTransferred);
                    }
                }
            }
        } catch (Exception exception) {
            // Only failures outside the per-row block reach here, such as the query itself
            // throwing. The status is then set to the error value, which transferMessages will not
            // reset on later boxes.
            logger.error("JioMessageManager", "transfer: problem replicating messages: " + exception.toString());
            // error state
            transferStatus = 4;
        } finally {
            if (null != smsCursor) {
                smsCursor.close();
            }
        }
        logger.info("JioMessageManager", "start: DONE mTransferStatus=" + transferStatus + " for " + itemsTotal + " items after " + (System.currentTimeMillis() - startTS) + "mSeconds");
    }

    @Override
    public int[] getDataTypes() {
        return MESSAGE_TYPE_IDS;
    }

    @Override
    public void cancelTransfer() {
        logger.debug("JioMessageManager", "CANCEL TRANSFER");
        // The transfer loop checks this value before each row, so a cancel stops at the next row
        // rather than at once.
        transferStatus = 3;
    }

    @Override
    public void resetTransfer() {
        logger.debug("JioMessageManager", "RESET TRANSFER");
        // itemsTotal is left untouched, so the count from countItems is still valid after a reset.
        itemsTransferred = 0;
        itemsProcessed = 0;
    }

    @Override
    public void transfer() {
        itemsTransferred = 0;
        itemsProcessed = 0;
        transferStatus = 0;
        // Counters are reset once, so they accumulate over the four boxes; a cancel or error in
        // any pass stays in the state reported afterwards.
        transferMessages(INBOX_URI);
        transferMessages(SENT_URI);
        transferMessages(DRAFT_URI);
        transferMessages(OUTBOX_URI);
        // The final status covers all four boxes: 3 if any pass was cancelled, 4 if any pass
        // failed, otherwise 0.
        listener.transferCompleteForDataClass(8, transferStatus);
    }

    @Override
    public String getSummary() {
        // Example: with 120 rows counted and 118 replicated out of 120 read, this yields
        // "[Messages: items processed: 120, items transferred: 118/120]".
        return "[Messages: items processed: " + itemsProcessed + ", items transferred: " + itemsTransferred + "/" + itemsTotal + "]";
    }

    @Override
    public void countItems(ProgressListener progressListener) {
        try {
            // Zeroed here because the private countItems adds to the total. If any query throws,
            // the listener is not notified and countReady keeps its previous value.
            itemsTotal = 0;
            countItems(INBOX_URI);
            countItems(SENT_URI);
            countItems(DRAFT_URI);
            countItems(OUTBOX_URI);
            progressListener.onProgress(8, itemsTotal, 0L);
            countReady = true;
        } catch (Exception exception) {
            logger.error("JioMessageManager", "problem getting messages count " + exception.toString());
        }
    }

    @Override
    public synchronized void onObjectReceived(JioTransferObject transferObject) {
        if (!arePermissionsGranted()) {
            logger.error("JioMessageManager", "Permissions are required");
            return;
        }
        // Messages are written only once the listener is the receiver merge screen. Until then
        // they are parked in pendingObjects for onDefaultMessagingAppSet to replay.
        if (listener != null && listener instanceof ReceiverTransferMergeClassesActivity) {
            boolean success = saveMessage(((MessageObject) transferObject));
            if (success) {
                itemsTransferred++;
            }

            itemsProcessed++;
            // The UI is refreshed for every message except the one that brings itemsTransferred up
            // to itemsTotal. After that message, flushPending calls updateUi once its inserts
            // finish.
            boolean activeTransferInfo = (itemsTransferred != itemsTotal);
            if (activeTransferInfo) {
                updateUi();
            }
        } else {
            if (pendingObjects == null) {
                pendingObjects = new ArrayList<>();
            }
            pendingObjects.add(transferObject);
        }
    }

    /**
     * The messages parked while this app was not yet the default messaging app are replayed
     * through onObjectReceived by setListener.
     */
    @Override
    public void onDefaultMessagingAppSet(TransferCallback callback) {
        // Clearing the listener first means setListener sees the callback as a new assignment.
        listener = null;
        setListener(callback);
    }

    /**
     * Either updates an existing row matched by address and date in the box chosen by the message
     * type, or queues the values for a later batch insert. It triggers the flush when this is the
     * last expected message.
     */
    private boolean saveMessage(MessageObject messageObject) {
        String[] columnNames = new String[]{
                "address",
                "date"
        };
        String threadId = messageObject.getThreadId();
        String recipient = messageObject.getRecipient();
        String person = messageObject.getPerson();
        String read = messageObject.getRead();
        String status = messageObject.getStatus();
        String type = messageObject.getType();
        String subject = messageObject.getSubject();
        String bodyText = messageObject.getBodyText();
        String seen = messageObject.getSeen();
        String protocol = messageObject.getProtocol();
        Long date = messageObject.getDate();
        Long dateSent = messageObject.getDateSent();
        ContentValues values = new ContentValues();
        // Only these six columns are written; thread_id, person, status, subject and protocol are
        // not stored on the receiving side.
        values.put("body", bodyText);
        values.put("address", recipient);
        values.put("date", date);
        values.put("read", read);
        values.put("type", type);
        values.put("seen", seen);
        // A null or non-numeric type throws NumberFormatException here. This happens before the
        // try block, so the exception reaches onObjectReceived and the counters are not updated.
        int boxType = Integer.parseInt(type);
        boolean success = false;

        Uri smsBoxUri = null;
        switch (boxType) {
            case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
                smsBoxUri = INBOX_URI;
                break;
            case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
                smsBoxUri = SENT_URI;
                break;
            case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT:
                smsBoxUri = DRAFT_URI;
                break;
            case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
                smsBoxUri = OUTBOX_URI;
                break;
            // For an unknown type smsBoxUri stays null, so the later block skips both the query
            // and the queueing and nothing is stored.
            default:
                logger.error("JioMessageManager", "saveMessage: unrecognised sms box type " + type);
                break;
        }

        // Only the selection argument uses the empty string; the ContentValues already hold the
        // original recipient, which may be null.
        if (null == recipient) {
            recipient = "";
        }

        Cursor smsCursor = null;
        Context context = JioSwitchApplication.getAppContext();
        ContentResolver contentResolver = context.getContentResolver();
        try {
            if (null != contentResolver && null != smsBoxUri) {
                smsCursor = contentResolver.query(smsBoxUri,
                        columnNames,
                        "address=? AND date=?",
                        new String[]{recipient, String.valueOf(date)}, null);
                // A match on address plus date is treated as the same message, so receiving it
                // again overwrites that row instead of adding a copy.
                if (null != smsCursor && smsCursor.getCount() > 0) {
                    int rc = contentResolver.update(smsBoxUri, values, "address=? AND date=?",
                            new String[]{recipient, String.valueOf(date)});
                    if (rc > 0) {
                        success = true;
                    }
                } else {
                    switch (boxType) {
                        case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
                            if (pendingInbox == null)
                                pendingInbox = new ArrayList<ContentValues>();
                            pendingInbox.add(values);
                            break;
                        case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
                            if (pendingSent == null)
                                pendingSent = new ArrayList<ContentValues>();
                            pendingSent.add(values);
                            break;
                        case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT:
                            if (pendingDraft == null)
                                pendingDraft = new ArrayList<ContentValues>();
                            pendingDraft.add(values);
                            break;
                        case android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
                            if (pendingOutbox == null)
                                pendingOutbox = new ArrayList<ContentValues>();
                            pendingOutbox.add(values);
                            break;
                        default:
                            logger.error("JioMessageManager", "saveMessage: unrecognised sms box type " + type);
                            break;
                    }
                }

                    logger.debug("JioMessageManager", "saveMessage: mClassItemsTotal= " + itemsTotal + ", mClassItemsTransferred= " + itemsTransferred);
                    // the last expected message has arrived: write all pending messages
                    if (itemsTotal - itemsTransferred == 1) {
                        logger.debug("JioMessageManager", "current thread= " + threadId + ", mDataManagerInterface= " + Thread.currentThread().getId());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onActiveChanged(true);
                            }
                        }).start();
                        // The flush receives this resolver and does its inserts on its own thread,
                        // so this call returns before any queued row is written.
                        flushPending(contentResolver);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != smsCursor) {
                smsCursor.close();
            }
        }

        if (!success) {
            logger.debug("JioMessageManager", "saveMessage: failed to save message " + messageObject);
        }

        return true;
    }

    /**
     * Inserts the queued rows box by box, in the order inbox, sent, draft, outbox, on a new
     * thread. It then tells the listener that activity has ended and refreshes the UI.
     */
    void flushPending(final ContentResolver contentResolver) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (pendingInbox.size() != 0) {
                    logger.debug("JioMessageManager", "mInboxArray= " + pendingInbox.toArray(new ContentValues[pendingInbox.size()]).length);
                    insertBatch(INBOX_URI, pendingInbox, contentResolver);
                }

                if (pendingSent.size() != 0) {
                    insertBatch(SENT_URI, pendingSent, contentResolver);
                }
                if (pendingDraft.size() != 0) {
                    insertBatch(DRAFT_URI, pendingDraft, contentResolver);
                }
                if (pendingOutbox.size() != 0) {
                    insertBatch(OUTBOX_URI, pendingOutbox, contentResolver);
                }

                listener.onActiveChanged(false);
                updateUi();

            }
        }).start();


    }

    /**
     * Groups the rows into ContentProviderOperation inserts and applies them to the "sms"
     * authority in groups of ten. Example: 23 rows are applied as 10, 10 and then the remaining 3
     * after the loop.
     */
    void insertBatch(Uri uri, ArrayList<ContentValues> pending, ContentResolver contentResolver) {
        int count = 0;
        ArrayList<ContentValues> batch = new ArrayList<ContentValues>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // inserts are applied in batches of 10
        for (int i = 0; i < pending.size(); i++) {
            count++;
            // a new builder for every row, so that no two operations share one set of values
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
            // batch mirrors operations row for row. It is used only to detect a partial last
            // group, while operations is what gets applied.
            batch.add(pending.get(i));
            ContentValues values = pending.get(i);
            builder.withValues(values);
            builder.withYieldAllowed(false);
            ContentProviderOperation operation = builder.build();
            operations.add(operation);
            if (count == 10) {
                int newMessageId = -1;

                logger.debug("JioMessageManager", "splitIntoBatchAndInsert: batch no.=" + (i + 1) / 10 + "" + "   i= " + (i + 1) + "     newMessageId= " + newMessageId);
                count = 0;
                try {
                    // A failed group is logged and skipped; the loop goes on with the next ten
                    // rows.
                    contentResolver.applyBatch("sms", operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                batch.clear();
                operations.clear();
            }
        }

        // Handles the remainder when the row count is not a multiple of ten. With exactly 20 rows
        // both groups are applied inside the loop and this block is skipped.
        if (!batch.isEmpty()) {
            try {
                contentResolver.applyBatch("sms", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
            batch.clear();
            logger.debug("JioMessageManager", "splitIntoBatchAndInsert: batch no.= last " + ", batch size = " + batch.size() + "");
        }
    }


    @Override
    public void transferUris(ProgressListener progressListener, ArrayList<Uri> filePathZoneResult) {

    }

    @Override
    public String getName2() {
        return "Messages";
    }

    @Override
    public int getDataType() {
        return 8;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String[] getPermissions() {
        // Only read access to SMS is requested here.
        return new String[]{android.Manifest.permission.READ_SMS};
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
