/*
 * Copies SMS messages between devices. On the sending side it counts, then reads, the inbox, sent,
 * draft and outbox folders of the system SMS provider. Each row becomes a JSON-backed message
 * object that is handed to replicate. On the receiving side each incoming message is written back
 * into the folder chosen by its type. The count fills the inherited item total, which the
 * receiving side uses to decide when the class is complete. Progress and completion go through
 * mDataManagerInterface, and a shared status set by cancel() or error() stops the folder walk.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.objects.JioMessageObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import org.json.JSONObject;

public class JioMessageManager extends JioDataManager {
    /**
     * Type code passed with every progress and completion callback and to initialiseClassCount, so
     * listeners tell message events apart by it.
     */
    private static final int CLASS_TYPE = 8;
    private static final int CLASS_VERSION = 1;
    private static final String CLASS_LABEL = "Messages";
    private static final Logging LOG = Logging.getInstance();
    /**
     * Holds one entry equal to CLASS_TYPE and is returned directly by getSupportedDataTypes, so
     * callers get this same array.
     */
    private static final int[] SUPPORTED_DATA_TYPES = {8};
    public static final String TAG = "JioMessageManager";


    /**
     * Values of the provider's type column; saveMessage parses the incoming type string and maps
     * these four values to the four folder URIs.
     */
    public static final int INBOX = 1;
    public static final int SENT = 2;
    public static final int DRAFT = 3;
    public static final int OUTBOX = 4;

    public static final String SMS_TABLE_COLUMN_NAME_PROTOCOL = "protocol";
    public static final String SMS_TABLE_COLUMN_NAME_ADDRESS = "address";
    public static final String SMS_TABLE_COLUMN_NAME_DATE = "date";
    public static final String SMS_TABLE_COLUMN_NAME_THREAD_ID = "thread_id";
    public static final String SMS_TABLE_COLUMN_NAME_PERSON = "person";
    public static final String SMS_TABLE_COLUMN_NAME_READ = "read";
    public static final String SMS_TABLE_COLUMN_NAME_STATUS = "status";
    public static final String SMS_TABLE_COLUMN_NAME_TYPE = "type";
    public static final String SMS_TABLE_COLUMN_NAME_SEEN = "seen";
    public static final String SMS_TABLE_COLUMN_NAME_SUBJECT = "subject";
    public static final String SMS_TABLE_COLUMN_NAME_BODY = "body";
    public static final String SMS_TABLE_COLUMN_NAME_DATE_SENT = "date_sent";


    public static final Uri URI_SMS_FOLDER_INBOX =
            Uri.parse("content://sms/inbox");

    public static final Uri URI_SMS_FOLDER_SENT =
            Uri.parse("content://sms/sent");

    public static final Uri URI_SMS_FOLDER_DRAFT =
            Uri.parse("content://sms/draft");

    public static final Uri URI_SMS_FOLDER_OUTBOX =
            Uri.parse("content://sms/outbox");

    /**
     * Counts received messages handled, whether saved or not; it is compared with mClassItemsTotal
     * to fire completion.
     */
    private int mClassItemsProcessed = 0;
    /**
     * Counts messages replicated or saved successfully; it is shared by the send and receive paths
     * and zeroed by start() and reset().
     */
    private int mClassItemsTransferred = 0;

    @Override
    public int[] getSupportedDataTypes() {
        return SUPPORTED_DATA_TYPES;
    }

    @Override
    public int classType() {
        return CLASS_TYPE;
    }

    @Override
    public int classVersion() {
        return CLASS_VERSION;
    }

    @Override
    public String classLabel() {
        return CLASS_LABEL;
    }

    @Override
    public void initItemCountAsync(DataManagerListener listener) {
        try {
            // Zeroed first because readItemCount only adds to the total; without it a second call
            // would double the count.
            mClassItemsTotal = 0;
            readItemCount(URI_SMS_FOLDER_INBOX);
            readItemCount(URI_SMS_FOLDER_SENT);
            readItemCount(URI_SMS_FOLDER_DRAFT);
            readItemCount(URI_SMS_FOLDER_OUTBOX);
            // Reached only if all four queries succeed; on an exception this method just logs and
            // the listener gets no count.
            listener.initialiseClassCount(CLASS_TYPE, mClassItemsTotal);
        } catch (Exception e) {
            LOG.e(TAG, "problem getting messages count " + e.toString());
        }
    }

    /**
     * Adds the row count of one folder to mClassItemsTotal, with a null cursor adding zero. For
     * example, inbox 120, sent 40, draft 0 and outbox 0 give a total of 160. The sort order does
     * not change the count, and the column names are only logged.
     */
    private void readItemCount(Uri contentUri) {
        Context context = JioSwitchApplication.getAppContext();

        Cursor mCursor = context.getContentResolver().query(contentUri, null, null, null,
                SMS_TABLE_COLUMN_NAME_DATE + " DESC");

        LOG.d(TAG, "uri: " + contentUri + ": " + ((mCursor == null) ? "-" : mCursor.getCount()));
        mClassItemsTotal += (mCursor == null) ? 0 : mCursor.getCount();

        if (mCursor != null) {
            LOG.d(TAG, "contentUri: " + contentUri);
            for (int i = 0; i < mCursor.getColumnCount(); i++) {
                LOG.d(TAG, "Column[" + i + "] = " + mCursor.getColumnName(i).toString());
            }
            // Closed here because the cursor is read only for its count and column names.
            mCursor.close();
        }
    }

    @Override
    public void start() {
        // Both are reset per run so a cancel or error from an earlier run does not stop this one.
        mClassItemsTransferred = 0;
        mTransferStatus = 0;
        transfer(URI_SMS_FOLDER_INBOX);
        transfer(URI_SMS_FOLDER_SENT);
        transfer(URI_SMS_FOLDER_DRAFT);
        transfer(URI_SMS_FOLDER_OUTBOX);
        // Sent once after all four folders, carrying whichever status ended the run, so a cancel
        // or error reaches the interface.
        mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
    }

    private void transfer(Uri contentUri) {

        JioReplicationClient repClient = JioReplicationClient.getInstance();

        Context context = JioSwitchApplication.getAppContext();

        // Status is reset once in start(); after a cancel or error the remaining folders are
        // skipped and that status is passed on.
        if (mTransferStatus == 3 || mTransferStatus == 4) {
            return;
        }

        Cursor mCursor = null;

        try {
            // Queried with every column and no sort order, so rows go out in the provider's
            // default order.
            mCursor =
                    context.getContentResolver().query(contentUri, null, null, null, null);

            // A null or empty cursor leaves this folder without any progress calls.
            if (mCursor != null && mCursor.getCount() > 0) {
                // status 3 means the transfer was cancelled
                while (mCursor.moveToNext() &&
                        mTransferStatus != 3) {

                    // Stays false if any read, JSON put or replicate call throws, so the row still
                    // gets a progress call but the counter does not move.
                    boolean success = false;
                    try {

                        String address = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_ADDRESS));

                        Long date = mCursor.
                                getLong(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_DATE));

                        String threadId = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_THREAD_ID));

                        String person = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_PERSON));

                        String read = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_READ));

                        String status = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_STATUS));

                        String type = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_TYPE));

                        String subject = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_SUBJECT));

                        String bodyText = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_BODY));

                        String seen = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_SEEN));

                        String protocol = mCursor.
                                getString(mCursor.getColumnIndex(SMS_TABLE_COLUMN_NAME_PROTOCOL));

                        // The address is stored under the key receipient, and no date_sent value
                        // is added to the JSON here.
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("date", date);
                        jsonObject.put("thread_id", threadId);
                        jsonObject.put("receipient", address);
                        jsonObject.put("person", person);
                        jsonObject.put("read", read);
                        jsonObject.put("status", status);
                        jsonObject.put("type", type);
                        jsonObject.put("subject", subject);
                        jsonObject.put("bodyText", bodyText);
                        jsonObject.put("seen", seen);
                        jsonObject.put("protocol", protocol);

                        JioMessageObject jioMessage = new JioMessageObject(jsonObject);

                        success = replicate(jioMessage);
                    } catch (Exception e) {
                        LOG.
                                e(TAG, "problem transferring message: " + e.toString());
                    }
                    // Called for every row, successful or not; the pre-increment makes the
                    // reported value include this message, so after three successes and one
                    // failure the fourth call reports 3.
                    mDataManagerInterface.transferClassProgress(CLASS_TYPE,
                            success ? ++mClassItemsTransferred : mClassItemsTransferred);

                }
            }
        } catch (Exception e) {
            LOG.e(TAG, "problem replicating messages: " + e.toString());
            // Set when the query or cursor walk itself throws; later folders then return at the
            // status check and start() reports this status.
            mTransferStatus = 4;
        } finally {
            // The finally block closes the cursor whether the loop ends normally, by cancel, or by
            // an exception.
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    @Override
    public void cancel() {
        LOG.d(TAG, "CANCEL TRANSFER");
        // Checked only before each row and at the start of each folder, so a row already in
        // progress still finishes.
        mTransferStatus = 3;
    }

    @Override
    public void error() {
        LOG.d(TAG, "ERROR IN TRANSFER");
        mTransferStatus = 4;
    }

    @Override
    public void reset() {
        LOG.d(TAG, "RESET TRANSFER");

        // The transfer status is left alone here; start() resets it.
        mClassItemsTransferred = 0;
        mClassItemsProcessed = 0;
    }

    @Override
    public void handleObjectReceived(JioTransferObject transferObject) {

        // Handles one message per call; completion depends on mClassItemsTotal already holding the
        // expected number of messages.
        JioMessageObject jioMessage = new JioMessageObject(transferObject.getJson());

        LOG.d(TAG, "received jioMessage: " + jioMessage.getJsonString());
        boolean success =  saveMessage(jioMessage);
        mDataManagerInterface.transferClassProgress(CLASS_TYPE,
                success ? ++mClassItemsTransferred : mClassItemsTransferred);
        LOG.i(TAG,
                "handleObjectReceived message saved? " + success + ", mClassItemsTransferred="
                        + mClassItemsTransferred + ", mDataManagerInterface=" + mDataManagerInterface);
        // Equality fires the completion call once, when the processed count reaches the total;
        // failed saves count too, so a bad message does not hold back completion.
        if(++mClassItemsProcessed == mClassItemsTotal){
            mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
        }
        LOG.i(TAG,
                "handleObjectReceived() processed " + mClassItemsProcessed + " of " + mClassItemsTotal);
    }

    /**
     * Inserts or updates one message in the folder chosen by its type, treating a row with the
     * same address and date as the same message. It returns true whenever it finishes without
     * throwing, including when the type matches no folder and nothing is written.
     */
    private boolean saveMessage(JioMessageObject jioMessage) {
        boolean success = false;

        String threadId = jioMessage.getThreadId();

        String address = jioMessage.getRecipient();

        String person = jioMessage.getPerson();

        String read = jioMessage.getRead();

        String status = jioMessage.getStatus();

        String type = jioMessage.getType();

        String subject = jioMessage.getSubject();

        String bodyText = jioMessage.getBody();

        String seen = jioMessage.getSeen();

        String protocol = jioMessage.getProtocol();

        Long date = jioMessage.getDate();

        Long dateSent = jioMessage.getDateSent();

        LOG.d(TAG, "saveMessage() thread id: " + threadId +
                ", address: " + address + ", type: " + type);

        LOG.
                d(TAG, "saveMessage() messageProtocol: " + protocol + ", messagePerson: " + person +
                ", messageStatus: " + status + ", messageSubject: " + subject +
                ", messageSentDate: " + dateSent);

        // Prepare the values to be inserted
        ContentValues values = new ContentValues();
        // Only body, address, date, read, type and seen are written; thread, person, status,
        // subject, protocol and date sent are only logged.
        values.put(SMS_TABLE_COLUMN_NAME_BODY, bodyText);
        values.put(SMS_TABLE_COLUMN_NAME_ADDRESS, address);
        values.put(SMS_TABLE_COLUMN_NAME_DATE, date);
        values.put(SMS_TABLE_COLUMN_NAME_READ, read);
        values.put(SMS_TABLE_COLUMN_NAME_TYPE, type);
        values.put(SMS_TABLE_COLUMN_NAME_SEEN, seen);
        LOG.d(TAG, "saveMessage() Inserting/Updating message " + values);

        Uri newRow = null;
        Uri smsUri = null;
        String[] projection = {SMS_TABLE_COLUMN_NAME_ADDRESS, SMS_TABLE_COLUMN_NAME_DATE};
        // The type string is parsed as an integer: "2" selects the sent folder, while "5" falls to
        // default and leaves smsUri null, so the write below is skipped.
        switch (Integer.parseInt(type)) {
            case INBOX:
                smsUri = URI_SMS_FOLDER_INBOX;
                break;
            case SENT:
                smsUri = URI_SMS_FOLDER_SENT;
                break;
            case DRAFT:
                smsUri = URI_SMS_FOLDER_DRAFT;
                break;
            case OUTBOX:
                smsUri = URI_SMS_FOLDER_OUTBOX;
                break;
            default:
                LOG.
                        e(TAG, "saveMessage() unrecognised sms box type " + type);
                break;
        }

        // Replaced only for the selection argument below; the values were filled before this
        // point.
        if (address == null) {
            LOG.i(TAG, "saveMessage() messageAddress=" + address);
            address = "";
        }

        ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();

        if (resolver != null && smsUri != null) {

            String selection =
                    SMS_TABLE_COLUMN_NAME_ADDRESS + "=? AND " + SMS_TABLE_COLUMN_NAME_DATE + "=?";

            // The date is turned into its decimal string so it can match the provider's date
            // column as a selection argument.
            String[] selectionArgs = {address, String.valueOf(date)};

            Cursor queryCursor =
                    resolver.query(smsUri, projection, selection, selectionArgs, null);

            // No matching row means a new message; a match means the same message arrived again,
            // and it is updated instead of duplicated.
            if (queryCursor == null || queryCursor.getCount() <= 0) {

                newRow = resolver.insert(smsUri, values);
                LOG.d(TAG, "saveMessage() new row uri " + newRow);

            } else {
                // Uses the same selection as the lookup, so every row with that address and date
                // receives the new values.
                int count = resolver.update(smsUri, values, selection, selectionArgs);
                LOG.d(TAG, "saveMessage() updated " + count + " rows");
            }

            if (queryCursor != null) {
                queryCursor.close();
            }
        }

        success = true;
        return success;
    }

}
