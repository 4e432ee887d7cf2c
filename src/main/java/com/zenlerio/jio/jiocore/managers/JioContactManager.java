package com.zenlerio.jio.jiocore.managers;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Base64;

import com.zenlerio.jio.jiocore.JioDataClassConstants;
import com.zenlerio.jio.jiocore.objects.JioContactGroupObject;
import com.zenlerio.jio.jiocore.objects.JioContactObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioContactManager extends JioDataManager {

	private static final String TAG = "JioContactManager";
	private static final Logging LOG = Logging.getInstance();

	private static final int CLASS_TYPE     = 3;
	private static final int CLASS_VERSION  = 1;
	private static final String CLASS_LABEL = "Contacts";

	/**
	 * 3 is the contact object type and 2 the contact group type, as dispatched in
	 * handleObjectReceived.
	 */
	private static final int[] SUPPORTED_DATA_TYPES = {3, 2};

	private static final String DEFAULT_PACKAGE = "com.yomagic.switchnwalk";
	private static final String DEFAULT_ACCOUNT_NAME = "Phone";
	private static final String DEFAULT_ACCOUNT_TYPE = "LOCAL";
	private static final String KEY_DEFAULT_ACCOUNT_NAME = "com.yomagic.switchnwalk.default_account_name";
	private static final String KEY_DEFAULT_ACCOUNT_TYPE = "com.yomagic.switchnwalk.default_account_type";

	private static final String TYPE_NOT_SUPPLIED = "type.not.supplied";

	/**
	 * Maps a sender's group id to the local group row id. saveGroup fills it and
	 * getGroupMembershipValues reads it. Nothing in this class clears it, not even reset().
	 */
	private HashMap<String, String> mGroupIdMapping = new HashMap<String, String>();
	private int mClassItemsProcessed   = 0;
	private int mClassItemsTransferred = 0;
	private long mBytesTransferred     = 0;

	private String mSystemId;
	private String mAccountName;
	private String mAccountType;

	public JioContactManager() {
		super();
		setDefaultAccount();
	}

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
    public void initItemCountAsync(DataManagerListener dataManagerListener) {
    	// Counts raw contacts not marked deleted. This is the same DELETED = 0 filter
    	// startContactsTransfer uses, so the total and the sent rows describe the same set.
    	String[] projection = new String[]{BaseColumns._ID, ContactsContract.RawContacts.CONTACT_ID};
    	String selection    = ContactsContract.RawContacts.DELETED + " = ?";
    	String[] selectionArgs = new String[] { "0" };

    	LOG.i(TAG, "initItemCountAsync("+dataManagerListener+")");
    	readItemsTotal(CLASS_TYPE, 
    			new Uri[] { ContactsContract.RawContacts.CONTENT_URI }, 
    			new String[][] { projection }, 
    			new String[]   { selection }, 
    			new String[][] { selectionArgs }, 
    			dataManagerListener);
    }
    
    @Override
	public void start() {
		// Groups are sent before contacts. That way the receiving side has already mapped each
		// sender group id to a local one by the time contacts carrying group memberships are
		// saved.
		startContactGroupsTransfer();
		startContactsTransfer();
	}
    
	/**
	 * Sends each contact group that has at least one member. A group that fails is logged and
	 * skipped. A failure of the query itself sets status 4. No progress or completion is reported
	 * to mDataManagerInterface from here.
	 */
	public void startContactGroupsTransfer() {
		LOG.d(TAG, "startContactGroupsTransfer()");
		int groupItemsTransferred = 0;
		int groupClassItemsTotal  = 0;
		Cursor c = null;
		mTransferStatus = 0;

		String[] columns = new String[] { 
				ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE,
				ContactsContract.Groups.ACCOUNT_NAME,
				ContactsContract.Groups.ACCOUNT_TYPE,
				ContactsContract.Groups.SOURCE_ID,
				ContactsContract.Groups.GROUP_VISIBLE,
				ContactsContract.Groups.NOTES,
				ContactsContract.Groups.SYSTEM_ID,
				ContactsContract.Groups.SUMMARY_COUNT
		};
		// SUMMARY_COUNT is only available on CONTENT_SUMMARY_URI; with this filter, groups with no
		// members are never sent.
		String where = ContactsContract.Groups.SUMMARY_COUNT + " > 0";

		try {
			c = sContext.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, columns, where, null, null);
			if (c != null) {
				groupClassItemsTotal = c.getCount();
				if (groupClassItemsTotal > 0) {
					// stop early if the transfer has been cancelled
					while (c.moveToNext() && mTransferStatus != 3) {
						boolean success = false;
						try {
							// pull out the data fields from the database cursor
							// create a JioContactGroupObject from these fields
							// add it to the replication client and have it transmitted to the remote device
							String _id               = c.getString(c.getColumnIndex(ContactsContract.Groups._ID));
							String title             = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));
							String account_name      = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
							String account_type      = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
							String source_id         = c.getString(c.getColumnIndex(ContactsContract.Groups.SOURCE_ID));
							String group_visible     = c.getString(c.getColumnIndex(ContactsContract.Groups.GROUP_VISIBLE));
							String notes             = c.getString(c.getColumnIndex(ContactsContract.Groups.NOTES));
							String system_id         = c.getString(c.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
							JSONObject groupObj = new JSONObject();
							groupObj.put("group.id",           _id);
							groupObj.put("group.title",        title);
							groupObj.put("group.account.name", account_name);
							groupObj.put("group.account.type", account_type);
							groupObj.put("group.sourceid",     source_id);
							groupObj.put("group.visible",      group_visible);
							groupObj.put("group.notes",        notes);
							groupObj.put("group.systemid",     system_id);
							JioContactGroupObject jioContactGroup = new JioContactGroupObject(groupObj);
							// Only a true result from replicate counts the group as sent.
							success = sRepClient.replicate(jioContactGroup);
							LOG.d(TAG, "startContactGroupsTransfer() done? "+success);
						}
						catch (Exception f) {
							LOG.e(TAG, "problem transferring contact group: "+f.toString());
						}
						if (success) {
							groupItemsTransferred++;
						}
					}
				}
			}
		} catch(Exception e) {
			LOG.e(TAG, "problem replicating contact groups: "+e.toString());
			e.printStackTrace();
			mTransferStatus = 4;
		}
		finally {
			if (c != null) c.close();
		}
		LOG.d(TAG, "manager: startContactGroupsTransfer() "+groupItemsTransferred+" contact groups transferred out of "+groupClassItemsTotal);
	}

	/**
	 * Sends one JioContactObject per raw contact not marked deleted. Its name, data rows and photo
	 * are gathered with one query per data kind. Progress is reported after every row, failed or
	 * not. Completion is always signalled in finally with the current status, for example 3 after
	 * cancel() or 4 after a query failure.
	 */
	@SuppressLint("InlinedApi")
	public void startContactsTransfer() {
		LOG.d(TAG, "manager: startContactsTransfer()");
		long startNS = System.nanoTime();

		Cursor c = null;
		ArrayList<String> projection_array = new ArrayList<String>(15);
		projection_array.add(BaseColumns._ID);
		projection_array.add(ContactsContract.RawContacts.CONTACT_ID);
		projection_array.add(ContactsContract.RawContacts.ACCOUNT_NAME);
		projection_array.add(ContactsContract.RawContacts.ACCOUNT_TYPE);
		projection_array.add(ContactsContract.RawContacts.SOURCE_ID);
		projection_array.add(ContactsContract.RawContacts.SYNC1);
		projection_array.add(ContactsContract.RawContacts.SYNC2);
		projection_array.add(ContactsContract.RawContacts.SYNC3);
		projection_array.add(ContactsContract.RawContacts.SYNC4);
		projection_array.add(ContactsContract.RawContacts.STARRED);
		projection_array.add(ContactsContract.RawContacts.CUSTOM_RINGTONE);
		projection_array.add(ContactsContract.RawContacts.TIMES_CONTACTED);
		projection_array.add(ContactsContract.RawContacts.LAST_TIME_CONTACTED);
		projection_array.add(ContactsContract.RawContacts.SEND_TO_VOICEMAIL);
		// RAW_CONTACT_IS_USER_PROFILE exists only from API 14 on. The read below is guarded by the
		// same check, so it never asks for a column left out of the projection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			projection_array.add(ContactsContract.RawContacts.RAW_CONTACT_IS_USER_PROFILE);
		}
		String[] projection = new String[projection_array.size()];
		projection = projection_array.toArray(projection);

		String selection    = ContactsContract.RawContacts.DELETED + " = ?";
		String[] selectionArgs = new String[] { "0" };

		mTransferStatus = 0;

		try {
			c = sContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
			if (c != null && c.getCount() > 0) {
				mClassItemsTransferred = 0;
				while (c.moveToNext()) {

					// Checked before each row, so a cancel takes effect after the contact that is
					// in progress.
					if (mTransferStatus == 3) {
						LOG.i(TAG, "CANCELLED");
						break;
					}
					
					boolean success = false;

					try {
						String id                 = getString(c, BaseColumns._ID);
						String contact_id         = getString(c, ContactsContract.RawContacts.CONTACT_ID);
						String account_name       = getString(c, ContactsContract.RawContacts.ACCOUNT_NAME);
						String account_type       = getString(c, ContactsContract.RawContacts.ACCOUNT_TYPE);
						String source_id          = getString(c, ContactsContract.RawContacts.SOURCE_ID);
						// The version sent is always "1"; it is not read from the provider.
						String version            = "1";
						String is_user_profile    = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							is_user_profile       = getString(c, ContactsContract.RawContacts.RAW_CONTACT_IS_USER_PROFILE);
						}
						String sync1 = getString(c, ContactsContract.RawContacts.SYNC1);
						String sync2 = getString(c, ContactsContract.RawContacts.SYNC2);
						String sync3 = getString(c, ContactsContract.RawContacts.SYNC3);
						String sync4 = getString(c, ContactsContract.RawContacts.SYNC4);

						LOG.i(TAG, "startContactsTransfer() sync1: " + sync1 + ", sync2: " + sync2 + ", sync3: " + sync3 + ", sync4: " + sync4);

						// the sender's identity
						String user_id = contact_id;
						// Falls back to the raw contact id when the row has no aggregate contact
						// id, so the identity put into sync3 is never built from null.
						if (user_id == null) { // integer
							user_id = id;
						}

						// The sync3 value sent to the receiver is rebuilt as DEFAULT_PACKAGE, this
						// device's UID and user_id, joined with dots. It is lower-cased with
						// Locale.US, so the text does not depend on the device language. The
						// receiver matches on it in getExistingRawContactId, so sending the same
						// contact again from the same device updates the earlier copy. For user_id
						// 42 the value ends in ".42".
						sync3 = DEFAULT_PACKAGE+"."+(JioSwitchApplication.getDeviceUid())+"."+user_id;
						sync3 = sync3.toLowerCase(Locale.US);

						LOG.i(TAG, "startContactsTransfer() rawContactId: "+id+", contactId: "+contact_id+", accountName: "+account_name+", accountType: "+account_type+", sourceId: "+source_id+ ", isProfile? "+is_user_profile+ ", version: "+version+ ", sync3: "+sync3);

						String favourite        = getString(c, ContactsContract.RawContacts.STARRED);
						String ringtone_uri     = getString(c, ContactsContract.RawContacts.CUSTOM_RINGTONE);
						String times_contacted  = getString(c, ContactsContract.RawContacts.TIMES_CONTACTED);
						String last_contacted   = getString(c, ContactsContract.RawContacts.LAST_TIME_CONTACTED);
						String send_to_voicemail= getString(c, ContactsContract.RawContacts.SEND_TO_VOICEMAIL);

						// fields from ContactsContract.CommonDataKinds.StructuredName
						String first_name        = null;
						String last_name         = null;
						String display_name      = null;
						String middle_name       = null;
						String phonetic_last_name= null;
						String phonetic_first_name=null;
						String phonetic_middle_name=null;
						String prefix            = null;
						String suffix            = null;

						String structuredNameWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] structuredNameWhereParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact_id};
						String[] structuredNameProjection  = new String[] {ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
								ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
	                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
	                            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
	                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
	                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
	                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
	                            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
	                            ContactsContract.CommonDataKinds.StructuredName.SUFFIX};
						// Only the first name row is read. When a contact has several, ordering by
						// given name decides which one is used.
						String structuredNameSortOrder = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
						final Cursor nameCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								structuredNameProjection,
								structuredNameWhere,
								structuredNameWhereParams,
								structuredNameSortOrder);
						if (nameCur != null) {
							if (nameCur.moveToFirst()) {
								display_name		  = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
								first_name            = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
	                            last_name             = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
	                            middle_name           = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
	                            phonetic_last_name    = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
	                            phonetic_first_name   = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
	                            phonetic_middle_name  = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
	                            prefix                = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.PREFIX);
	                            suffix                = getString(nameCur, ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
							}
							nameCur.close();
						}

						LOG.i(TAG, "startContactsTransfer() displayName: "+display_name+", sync3: "+sync3);

						JSONArray nickname_array = new JSONArray();
						String nicknameWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] nicknameWhereParams = new String[] { ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, contact_id};
						String[] nicknameProjection = new String[] {ContactsContract.CommonDataKinds.Nickname.TYPE,
								ContactsContract.CommonDataKinds.Nickname.LABEL,
	                            ContactsContract.CommonDataKinds.Nickname.NAME};
						String nicknameSortOrder = null;
						final Cursor nicknameCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								nicknameProjection,
								nicknameWhere,
								nicknameWhereParams,
								nicknameSortOrder);
						if (nicknameCur != null) {
							while (nicknameCur.moveToNext()) {
								int type            = getInt(nicknameCur, ContactsContract.CommonDataKinds.Nickname.TYPE);
	                            String label       = getString(nicknameCur, ContactsContract.CommonDataKinds.Nickname.LABEL);
	                            // Types from 1 up take their label from the table; type 0 keeps
	                            // the user's own label. The same pattern applies to events,
	                            // relations and websites below.
	                            if (type >= 1 && type <= JioDataClassConstants.NICKNAME_TYPE_LABELS.length) {
	                            	label = JioDataClassConstants.NICKNAME_TYPE_LABELS[type];
	                            }
	                            String name         = getString(nicknameCur, ContactsContract.CommonDataKinds.Nickname.NAME);
	                            JSONObject nickname = new JSONObject();
	                            nickname.put("type",  type);
	                            nickname.put("label", label);
	                            nickname.put("value", name);
	                            nickname_array.put(nickname);
							}
							nicknameCur.close();
						}

						JSONArray phone_array = null;
						// Phone.CONTENT_URI already returns only phone rows, so no MIMETYPE test
						// is needed. The same holds for the email and postal queries below.
						String phoneWhere = ContactsContract.Data.CONTACT_ID + "=?";
						String[] phoneWhereParams = new String[] { contact_id};
						String[] phoneProjection = new String[] {ContactsContract.CommonDataKinds.Phone.LABEL,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
	                            ContactsContract.CommonDataKinds.Phone.TYPE};
						String phoneSortOrder = null;
						final Cursor phoneCur = sContext.getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								phoneProjection,
								phoneWhere,
								phoneWhereParams, 
								phoneSortOrder);
						phone_array = new JSONArray();
						if (phoneCur != null) {
							while (phoneCur.moveToNext()) {
								String customLabel  = getString(phoneCur, ContactsContract.CommonDataKinds.Phone.LABEL); // user-defined phone label
	                            String number_value = getString(phoneCur, ContactsContract.CommonDataKinds.Phone.NUMBER); // phone number
	                            int number_type     = getInt(   phoneCur, ContactsContract.CommonDataKinds.Phone.TYPE); // phone type
	                            // getTypeLabel gives the system text for a standard type and the
	                            // user's label for a custom one, so the receiver always gets
	                            // readable text.
	                            String number_label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(sContext.getResources(), number_type, customLabel);
	                            JSONObject phoneObj   = new JSONObject();
	                            phoneObj.put("type", +number_type);
	                            phoneObj.put("label", number_label);
	                            phoneObj.put("value", number_value);
	                            phone_array.put(phoneObj);
							}
							phoneCur.close();
						}

						JSONArray email_array = null;
						String emailWhere = ContactsContract.Data.CONTACT_ID + "=?";
						String[] emailWhereParams = new String[] { contact_id};
						String[] emailProjection = new String[] {ContactsContract.CommonDataKinds.Email.LABEL,
							ContactsContract.CommonDataKinds.Email.DATA,
							ContactsContract.CommonDataKinds.Email.TYPE};
						String emailSortOrder = null;
						final Cursor emailCur = sContext.getContentResolver().query(
								ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								emailProjection,
								emailWhere,
								emailWhereParams, 
								emailSortOrder);
						email_array = new JSONArray();
						if (emailCur != null) {
							while (emailCur.moveToNext()) {
								String customLabel  = getString(emailCur, ContactsContract.CommonDataKinds.Email.LABEL); // user-defined email label
                        		String email_value  = getString(emailCur, ContactsContract.CommonDataKinds.Email.DATA); // email address
                        		int email_type      = getInt(   emailCur, ContactsContract.CommonDataKinds.Email.TYPE); // email type
                        		String email_label  = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(sContext.getResources(), email_type, customLabel);
                        		JSONObject emailObj   = new JSONObject();
                        		emailObj.put("type",  email_type);
                        		emailObj.put("label", email_label);
                        		emailObj.put("value", email_value);
                        		email_array.put(emailObj);
							}
							emailCur.close();
						}

						JSONArray address_array = null;
						String addressWhere = ContactsContract.Data.CONTACT_ID + "=?";
						String[] addressWhereParams = new String[] { contact_id};
						String[] structuredAddressProjection  = new String[] {ContactsContract.CommonDataKinds.StructuredPostal.STREET,
								ContactsContract.CommonDataKinds.StructuredPostal.CITY,
								ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
	                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
	                            ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
	                            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
								ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
								ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
	                            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
	                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
						String addressSortOrder = null;
						final Cursor addressCur = sContext.getContentResolver().query(
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
								structuredAddressProjection,
								addressWhere,
								addressWhereParams, 
								addressSortOrder);
						address_array = new JSONArray();
						if (addressCur != null) {
							while (addressCur.moveToNext()) {
								String street        = getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
	                            String city          = getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
	                            String postcode      = getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
	                            String formatted_addr= getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
	                            String pobox         = getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
	                            String neighbourhood = getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
	                            String region        = getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.REGION);
	                            String country       = getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
	                            int address_type     = getInt(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
	                            String customLabel   = getString(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
	                            String address_label = (String) ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(sContext.getResources(), address_type, customLabel);
	                            JSONObject addressObj = new JSONObject();
	                            addressObj.put("type", address_type);
	                            addressObj.put("label", address_label);
	                            JSONObject addressValue = new JSONObject();
	                            addressValue.put("street", street);
	                            addressValue.put("city", city);
	                            addressValue.put("postcode", postcode);
	                            addressValue.put("pobox", pobox);
	                            addressValue.put("neighbourhood", neighbourhood);
	                            addressValue.put("region", region);
	                            addressValue.put("country", country);
	                            addressValue.put("address", formatted_addr);
	                            addressObj.put("value", addressValue);
	                            address_array.put(addressObj);
							}
							addressCur.close();
						}

						JSONArray group_array = null;
						String groupWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] groupWhereParams = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, contact_id};
						String[] groupProjection = new String[] {ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
								ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID};
						String groupSortOrder = null;
						group_array = new JSONArray();
						final Cursor groupCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								groupProjection,
								groupWhere,
								groupWhereParams, 
								groupSortOrder);
						if (groupCur != null) {
							while (groupCur.moveToNext()) {
								String groupId = getString(groupCur, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID); // numeric ID
	                            String groupSrcId = getString(groupCur, ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID);
	                            JSONObject groupObj = new JSONObject();
	                            groupObj.put("group.id", groupId);
	                            groupObj.put("group.sourceid", groupSrcId);
	                            group_array.put(groupObj);
							}
							groupCur.close();
						}

						JSONArray event_array = new JSONArray();
						String eventWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] eventWhereParams = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, contact_id};
						String[] eventProjection = new String[] {ContactsContract.CommonDataKinds.Event.TYPE,
								ContactsContract.CommonDataKinds.Event.LABEL,
	                            ContactsContract.CommonDataKinds.Event.START_DATE};
						String eventSortOrder = null;
						final Cursor eventCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								eventProjection,
								eventWhere,
								eventWhereParams,
								eventSortOrder);
						if (eventCur != null) {
							while (eventCur.moveToNext()) {
								int type = getInt(eventCur, ContactsContract.CommonDataKinds.Event.TYPE);
	                            String label = getString(eventCur, ContactsContract.CommonDataKinds.Event.LABEL);
	                            if (type >= 1 && type <= JioDataClassConstants.EVENT_TYPE_LABELS.length) {
	                            	label = JioDataClassConstants.EVENT_TYPE_LABELS[type];
	                            }
	                            String value = getString(eventCur, ContactsContract.CommonDataKinds.Event.START_DATE);
	                            JSONObject eventObj = new JSONObject();
	                            eventObj.put("type",  type);
	                            eventObj.put("label", label);
	                            eventObj.put("value", value);
	                            event_array.put(eventObj);
							}
							eventCur.close();
						}

						JSONArray organisation_array = new JSONArray();
						String orgWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] orgWhereParams = new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, contact_id};
						String[] orgProjection  = new String[] {ContactsContract.CommonDataKinds.Organization.COMPANY,
								ContactsContract.CommonDataKinds.Organization.TYPE,
	                            ContactsContract.CommonDataKinds.Organization.LABEL,
	                            ContactsContract.CommonDataKinds.Organization.TITLE,
	                            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
	                            ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
	                            ContactsContract.CommonDataKinds.Organization.SYMBOL,
	                            ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
	                            ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION};
						String orgSortOrder     = null;
						final Cursor orgCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								orgProjection,
								orgWhere,
								orgWhereParams,
								orgSortOrder);
						if (orgCur != null) {
							while (orgCur.moveToNext()) {
								int type            = getInt(orgCur, ContactsContract.CommonDataKinds.Organization.TYPE);
	                            String label        = getString(orgCur, ContactsContract.CommonDataKinds.Organization.LABEL);
	                            label = (String) ContactsContract.CommonDataKinds.Organization.getTypeLabel(sContext.getResources(), type, label);
	                            JSONObject organisationObj = new JSONObject();
	                            organisationObj.put("type", type);
	                            organisationObj.put("label", label);
	                            JSONObject organisationValue = new JSONObject();
	                            organisationValue.put("organisation.company",         getString(orgCur, ContactsContract.CommonDataKinds.Organization.COMPANY));
	                            organisationValue.put("organisation.title",           getString(orgCur, ContactsContract.CommonDataKinds.Organization.TITLE));
	                            organisationValue.put("organisation.department",      getString(orgCur, ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
	                            organisationValue.put("organisation.jobdescription",  getString(orgCur, ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
	                            organisationValue.put("organisation.symbol",          getString(orgCur, ContactsContract.CommonDataKinds.Organization.SYMBOL));
	                            organisationValue.put("organisation.phoneticname",    getString(orgCur, ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME));
	                            organisationValue.put("organisation.officelocation",  getString(orgCur, ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
	                            organisationObj.put("value", organisationValue);
	                            organisation_array.put(organisationObj);
							}
							orgCur.close();
						}

						JSONArray relation_array = new JSONArray();
						String relationWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] relationWhereParams = new String[] { ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, contact_id};
						String[] relationProjection = new String[] {ContactsContract.CommonDataKinds.Relation.TYPE,
								ContactsContract.CommonDataKinds.Relation.LABEL,
	                            ContactsContract.CommonDataKinds.Relation.NAME};
						String relationSortOrder = null;
						final Cursor relationCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								relationProjection,
								relationWhere,
								relationWhereParams,
								relationSortOrder);
						if (relationCur != null) {
							while (relationCur.moveToNext()) {
								int type            = getInt(relationCur, ContactsContract.CommonDataKinds.Relation.TYPE);
	                            String label        = getString(relationCur, ContactsContract.CommonDataKinds.Relation.LABEL);
	                            if (type >= 1 && type <= JioDataClassConstants.RELATION_TYPE_LABELS.length) {
	                            	label = JioDataClassConstants.RELATION_TYPE_LABELS[type];
	                            }
	                            String value        = getString(relationCur, ContactsContract.CommonDataKinds.Relation.NAME);
	                            JSONObject relationObj = new JSONObject();
	                            relationObj.put("type",  type);
	                            relationObj.put("label", label);
	                            relationObj.put("value", value);
	                            relation_array.put(relationObj);
							}
							relationCur.close();
						}

						JSONArray website_array = new JSONArray();
						String websiteWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] websiteWhereParams = new String[] { ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, contact_id};
						String[] websiteProjection = new String[] {ContactsContract.CommonDataKinds.Website.TYPE,
								ContactsContract.CommonDataKinds.Website.LABEL,
	                            ContactsContract.CommonDataKinds.Website.URL};
						String websiteSortOrder = null;
						final Cursor websiteCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								websiteProjection,
								websiteWhere,
								websiteWhereParams,
								websiteSortOrder);
						if (websiteCur != null) {
							while (websiteCur.moveToNext()) {
								int type            = getInt(websiteCur, ContactsContract.CommonDataKinds.Website.TYPE);
	                            String label        = getString(websiteCur, ContactsContract.CommonDataKinds.Website.LABEL);
	                            if (type >= 1 && type <= JioDataClassConstants.WEBSITE_TYPE_LABELS.length) {
	                            	label = JioDataClassConstants.WEBSITE_TYPE_LABELS[type];
	                            }
	                            String value        = getString(websiteCur, ContactsContract.CommonDataKinds.Website.URL);
	                            JSONObject websiteObj = new JSONObject();
                                websiteObj.put("type",  type);
                                websiteObj.put("label", label);
                                websiteObj.put("value", value);
                                website_array.put(websiteObj);
							}
							websiteCur.close();
						}

						JSONArray note_array = new JSONArray();
						String noteWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] noteWhereParams = new String[] { ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, contact_id};
						String[] noteProjection  = new String[] {ContactsContract.CommonDataKinds.Note.NOTE};
						String noteSortOrder    = null; 
						final Cursor noteCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								noteProjection,
								noteWhere,
								noteWhereParams,
								noteSortOrder);
						if (noteCur != null) {
							while (noteCur.moveToNext()) {
								String noteValue = getString(noteCur, ContactsContract.CommonDataKinds.Note.NOTE);
	                            JSONObject noteObj = new JSONObject();
	                            noteObj.put("value", noteValue);
	                            note_array.put(noteObj);
							}
							noteCur.close();
						}

						JSONArray im_array = new JSONArray();
						String imWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] imWhereParams = new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, contact_id};
						String[] imProjection = new String[] {ContactsContract.CommonDataKinds.Im.DATA,
								ContactsContract.CommonDataKinds.Im.TYPE,
								ContactsContract.CommonDataKinds.Im.LABEL,
	                            ContactsContract.CommonDataKinds.Im.PROTOCOL,
	                            ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL};
						String imSortOrder = null;
						final Cursor imCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								imProjection,
								imWhere,
								imWhereParams,
								imSortOrder);
						if (imCur != null) {
							while (imCur.moveToNext()) {
								String imValue      = getString(imCur, ContactsContract.CommonDataKinds.Im.DATA);
								int imType          = getInt(   imCur, ContactsContract.CommonDataKinds.Im.TYPE);
								String imLabel      = getString(imCur, ContactsContract.CommonDataKinds.Im.LABEL);
								imLabel = (String) ContactsContract.CommonDataKinds.Im.getTypeLabel(sContext.getResources(), imType, imLabel);
								int imProtocol      = getInt(imCur,    ContactsContract.CommonDataKinds.Im.PROTOCOL);
								String imProtocolLabel = getString(imCur, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
								imProtocolLabel     = (String) ContactsContract.CommonDataKinds.Im.getProtocolLabel(sContext.getResources(), imProtocol, imProtocolLabel);
								JSONObject imObj = new JSONObject();
								imObj.put("type", imType);
								imObj.put("label", imLabel);
								JSONObject imValueJson = new JSONObject();
								imValueJson.put("service.type", imProtocol);
								imValueJson.put("service.label", imProtocolLabel);
								imValueJson.put("username", imValue);
								imObj.put("value", imValueJson);
								im_array.put(imObj);
							}
							imCur.close();
						}

						JSONArray sip_array = new JSONArray();
						String sipWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] sipWhereParams = new String[] { ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, contact_id};
						String[] sipProjection = new String[] {ContactsContract.CommonDataKinds.SipAddress.TYPE,
								ContactsContract.CommonDataKinds.SipAddress.LABEL,
	                            ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS};
						String sipSortOrder = null;
						final Cursor sipCur = sContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								sipProjection,
								sipWhere,
								sipWhereParams,
								sipSortOrder);
						if (sipCur != null) {
							while (sipCur.moveToNext()) {
								int type            = getInt(sipCur, ContactsContract.CommonDataKinds.SipAddress.TYPE);
	                            String label        = getString(sipCur, ContactsContract.CommonDataKinds.SipAddress.LABEL);
	                            label = (String) ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(sContext.getResources(), type, label);
	                            String sipAddress   = getString(sipCur, ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
	                            JSONObject sipObj = new JSONObject();
                                sipObj.put("type", type);
                                sipObj.put("label", label);
                                sipObj.put("value", sipAddress);
                                sip_array.put(sipObj);
							}
							sipCur.close();
						}

						String avatar_bmp_string = null;
						Uri uri = ContactsContract.Contacts.CONTENT_URI;
						// The photo is read from the aggregate contact's photo sub-directory. Its
						// blob is sent as single-line Base64 (NO_WRAP) under "icon.avatar", or
						// null when there is no photo.
						Uri withAppendedId = ContentUris.withAppendedId(uri, Long.parseLong(contact_id));
						Uri contactPhotoUri = Uri.withAppendedPath(withAppendedId, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
						String[] photoProjection = new String[1];
						photoProjection[0] = ContactsContract.CommonDataKinds.Photo.PHOTO;
						final Cursor photoCur = sContext.getContentResolver().query( contactPhotoUri, photoProjection, null, null, null);
						if (photoCur != null) {
							if (photoCur.moveToFirst()) {
								try {
									byte[] avatar_byte_array = photoCur.getBlob(0);
									if(avatar_byte_array != null) {
										avatar_bmp_string  = Base64.encodeToString(avatar_byte_array, Base64.NO_WRAP);
									}
								} catch(Exception e) {
									// A photo that cannot be read is only logged; the contact is
									// still sent without it.
									LOG.e(TAG, "problem getting avatar blob: "+e.getLocalizedMessage());
								}
							}
							photoCur.close();
						}

						// create a JSONObject combining all these fields
						// create a JioContactObject from this JSONObject
						// and add the JioContactObject to the replication client
						JSONObject obj = new JSONObject();

						obj.put("rawaccount.type",     account_type);
						obj.put("rawaccount.name",     account_name);
						obj.put("rawaccount.sourceid", source_id);
						obj.put("rawaccount.version",  version);
						obj.put("rawaccount.sync1",    sync1);
						obj.put("rawaccount.sync2",    sync2);
						obj.put("rawaccount.sync3",    sync3);
						obj.put("rawaccount.sync4",    sync4);
						obj.put("rawaccount.profile",  is_user_profile);
						obj.put("displayname",         display_name);
						obj.put("firstname",           first_name);
						obj.put("lastname",            last_name);
						obj.put("middlename",          middle_name);
						obj.put("phonetic.firstname",  phonetic_first_name);
						obj.put("phonetic.lastname",   phonetic_last_name);
						obj.put("phonetic.middlename", phonetic_middle_name);
						obj.put("prefix",              prefix);
						obj.put("suffix",              suffix);
						obj.put("favourite",           favourite);
						obj.put("ringtone.uri",        ringtone_uri);
						obj.put("timescontacted",      times_contacted);
						obj.put("lasttimecontacted",   last_contacted);
						obj.put("sendtovoicemail",     send_to_voicemail);
						obj.put("nickname",            nickname_array);
						obj.put("relation",            relation_array);
						obj.put("group",               group_array);
						obj.put("event",               event_array);
						obj.put("note",                note_array);
						obj.put("company",             organisation_array);
						obj.put("web",                 website_array);
						obj.put("im",                  im_array);
						obj.put("sip",                 sip_array);
						obj.put("email",               email_array);
						obj.put("phone",               phone_array);
						obj.put("address",             address_array);
						obj.put("icon.avatar",         avatar_bmp_string);

						JioContactObject jioContactObject = new JioContactObject(obj);
						// Only a true result from replicate raises the transferred count.
						success = sRepClient.replicate(jioContactObject);
						LOG.i(TAG, "replicated ?"+success);
					}
					catch (Exception e) {
						LOG.e(TAG, "problem transferring contact : "+e.toString());
					}

					if (success) {
						mClassItemsTransferred++;
					}
					// Sent after every row, so a failed row repeats the previous count.
					mDataManagerInterface.transferClassProgress(CLASS_TYPE, mClassItemsTransferred);
				}
			}
		} catch(Exception e) {
			LOG.e(TAG, "problem replicating contacts: "+e.toString());
			mTransferStatus = 4;
		}
		finally {
			LOG.i(TAG, "signal end of data class - move to next");
			// Signalled even after a failure or a cancel, and before the cursor is closed.
			mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus); 

			if (c != null) c.close();
		}

		// Converts nanoseconds to milliseconds: 2,500,000,000 ns is logged as 2500 mS.
		long elapsedTimeNS = System.nanoTime() - startNS;
		LOG.d(TAG, "manager: startContactsTransfer() "+mClassItemsTransferred+" contacts transferred out of "+mClassItemsTotal+" in "+(elapsedTimeNS/1000000L)+"mS");
	}

	@Override
	public void cancel() {
		LOG.d(TAG, "CANCEL TRANSFER");
		// Only sets the status. A running contacts loop sees it before its next row.
		mTransferStatus = 3;
	}

	@Override
	public void reset() {
		// Clears the counters only; mTransferStatus and mGroupIdMapping keep their values.
		LOG.d(TAG, "RESET TRANSFER was mClassItemsTransferred="+mClassItemsTransferred+", mBytesTransferred="+mBytesTransferred);
		mClassItemsTransferred = 0;
		mBytesTransferred      = 0;
		mClassItemsProcessed   = 0;
	}

	@Override
	public void error() {
		LOG.d(TAG, "ERROR IN TRANSFER");
		mTransferStatus = 4;
	}

	// called on the RECEIVER when we have received an object from the SENDER
	@Override
	public void handleObjectReceived(JioTransferObject transferObject) {
		LOG.i(TAG, "handleObjectReceived("+transferObject+") transferObject.dataType()="+transferObject.dataType());

		// Data type 3 carries a contact and 2 a contact group, the same pair listed in
		// SUPPORTED_DATA_TYPES.
		if (transferObject.dataType() == 3) {
			JioContactObject jioContact = (JioContactObject) transferObject;
			boolean success = saveContact(jioContact);
			if (success) mClassItemsTransferred++;
			mDataManagerInterface.transferClassProgress(CLASS_TYPE, mClassItemsTransferred);
			LOG.i(TAG, "handleObjectReceived() saved "+mClassItemsTransferred+" of "+mClassItemsTotal);
			// Counted after every save, whether or not it succeeded, so failed saves do not hold
			// back completion.
			mClassItemsProcessed++;

			// Completion is signalled only when the processed count equals mClassItemsTotal
			// exactly. Group objects never enter this count.
			if (mClassItemsProcessed == mClassItemsTotal) {
				mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
			}

			LOG.i(TAG, "handleObjectReceived() processed "+mClassItemsProcessed+" of "+mClassItemsTotal);
		} else if (transferObject.dataType() == 2) {
			JioContactGroupObject jioGroup = (JioContactGroupObject) transferObject;
			LOG.i(TAG, "saveGroup() "+jioGroup);
			saveGroup(jioGroup);
		} else {
			LOG.e(TAG, "handleObjectReceived() unsupported transfer object "+transferObject);
		}
	}

	/**
	 * Uses the account name and type remembered in preferences. When either is missing, the first
	 * group that has both account fields supplies them, and they are recorded for next time. The
	 * built-in DEFAULT_ACCOUNT_NAME and DEFAULT_ACCOUNT_TYPE apply only when the query returns no
	 * cursor. An empty result leaves the values read from preferences, which may be null. A query
	 * failure sets the transfer status to 4.
	 */
	private void setDefaultAccount() {
		LOG.d(TAG, "setDefaultAccount()");

		mAccountName = JioSwitchApplication.getStringPreference(KEY_DEFAULT_ACCOUNT_NAME, null);
		mAccountType = JioSwitchApplication.getStringPreference(KEY_DEFAULT_ACCOUNT_TYPE, null);
		LOG.d(TAG, "setDefaultAccount() from preferences: mAccountName="+mAccountName+", mAccountType="+ mAccountType);

		if (mAccountName == null || mAccountType == null) {
			Cursor c = null;
			String[] projection     = new String[] { ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.SYSTEM_ID };
			String selection        = ContactsContract.Groups.ACCOUNT_NAME + " IS NOT NULL AND " + ContactsContract.Groups.ACCOUNT_TYPE + " IS NOT NULL";
			try {
				c = sContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection, null, null);
				if (c != null) {
					LOG.i(TAG, "setDefaultAccount() there are "+c.getCount()+" groups in the phone - what accounts do they belong to?");
					if (c.moveToNext()) {
						try {
							mSystemId      = c.getString(c.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
							mAccountName   = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
							mAccountType   = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
							LOG.i(TAG, "setDefaultAccount() systemId: "+mSystemId+", accountName: "+mAccountName+", accountType: "+mAccountType);
							JioSwitchApplication.recordStringPreference(KEY_DEFAULT_ACCOUNT_NAME, mAccountName);
							JioSwitchApplication.recordStringPreference(KEY_DEFAULT_ACCOUNT_TYPE, mAccountType);
						}
						catch (Exception f) {
							LOG.e(TAG, "setDefaultAccount() problem getting default group name/type: "+f.toString());
						}
					}
				}
				else {
					mAccountName   = DEFAULT_ACCOUNT_NAME;
					mAccountType   = DEFAULT_ACCOUNT_TYPE;
				}
			} catch(Exception e) {
				LOG.e(TAG, "setDefaultAccount() problem getting default group name/type: "+e.toString());
				e.printStackTrace();
				mTransferStatus = 4;
			}
			finally {
				if (c != null) c.close();
			}
		}
	}

	private boolean saveContact(JioContactObject jioContact) {
		String  rawContactId      = getExistingRawContactId(jioContact);
		LOG.d(TAG, "saveContact("+jioContact.displayName()+") existing rawContactId="+rawContactId);

		// The raw contact operation has to be the first entry in this list, because every data
		// insert for a new contact takes its RAW_CONTACT_ID by back reference to index 0. For an
		// existing contact, each step after it first deletes that mimetype's rows and then inserts
		// the received ones. Received data therefore replaces what was stored rather than merging
		// with it.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// raw contact
		ops = addRawContactOps(ops, rawContactId, jioContact);

		Uri dataUri = ContactsContract.Data.CONTENT_URI;
		LOG.i(TAG, "saveContact() dataUri="+dataUri);

		// structured name
		setDisplayName(jioContact);
		LOG.d(TAG, "saveContact() display name="+jioContact.displayName());
		ops = addStructuredNameOps(ops, dataUri, rawContactId, jioContact);

		// postal address
		ops = addPostalAddressOps(ops, dataUri, rawContactId, jioContact.postalAddresses());

		// group memberships
		ops = addGroupMembershipOps(ops, dataUri, rawContactId, jioContact.groupMemberships());

		// organisations
		ops = addOrganisationOps(ops, dataUri, rawContactId, jioContact.organisations());

		// IM Addresses
		ops = addIMAddressOps(ops, dataUri, rawContactId, jioContact.imAddresses());

		// avatar
		ops = addAvatarOps(ops, dataUri, rawContactId, jioContact.avatar());

		LOG.i(TAG, "saveContact() now to try TLVs");

		// now try the simple structures:
		// phones, emails, nicknames, etc.
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, rawContactId, jioContact.nicknames());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, rawContactId, jioContact.phoneNumbers());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Email.CONTENT_ITEM_TYPE, rawContactId, jioContact.emailAddresses());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, rawContactId, jioContact.relationship());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Website.CONTENT_ITEM_TYPE, rawContactId, jioContact.websites());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, rawContactId, jioContact.sipAddresses());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Note.CONTENT_ITEM_TYPE, rawContactId, jioContact.notes());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Event.CONTENT_ITEM_TYPE, rawContactId, jioContact.events());

		LOG.e(TAG, "saveContact() TLVs done");

		// ok, apply all the insertion (or update) operations in the batch
		boolean error = true;
		// apply the changes, checking where the operation succeeded
		try {
			// The operations are applied in list order. Success means the provider returned at
			// least one result. A RemoteException or OperationApplicationException is logged and
			// reported to the caller as false.
			ContentProviderResult[] res = sContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (res != null && res.length > 0) {
				error = false;
				LOG.e(TAG, "Contact added / updated");
			} else {
				LOG.e(TAG, "Contact not added / updated");
			}
		} catch (RemoteException e) {
			LOG.e(TAG, "Error (1) adding contact: "+e.toString());
		} catch (OperationApplicationException e) {
			LOG.e(TAG, "Error (2) adding contact: "+e.toString());
			e.printStackTrace();
		}
		return !error;
	}

	/**
	 * Fills in a display name only when the received one is null or empty; a non-empty name is
	 * kept exactly as sent. This must run before addStructuredNameOps, which reads the name back
	 * from jioContact.
	 */
	private void setDisplayName(JioContactObject jioContact) {
		LOG.i(TAG, "setDisplayName()");
		// display name
		String displayName      = jioContact.displayName();
		LOG.i(TAG, "setDisplayName() displayName="+ displayName);
		if (displayName == null || displayName.length() <= 0) {
			String firstName        = jioContact.firstName();
			String lastName         = jioContact.lastName();
			JSONArray emailAddresses = jioContact.emailAddresses();
			JSONArray phoneNumbers   = jioContact.phoneNumbers();

			displayName     = createDisplayName(firstName, lastName, emailAddresses, phoneNumbers);
			jioContact.setDisplayName(displayName);
		}
	}

	// combines first / last name, or email address or free-text phone number to make a display name
	private String createDisplayName(String firstname, String lastname, JSONArray emailAddresses, JSONArray phoneNumbers) {
		// First and last name are joined by a space and trimmed. First "Ana" with last null gives
		// "Ana"; first null with last "Lee" gives " Lee", which trims to "Lee". When that is
		// empty, the "value" of the first email entry with at least two keys is used, then that of
		// the first such phone entry. An entry without "value" throws and is skipped, and the
		// search goes on. With nothing usable the name is "unknown", so an empty result can only
		// come from an empty "value".
		String displayName      = ((firstname == null ? "" : firstname) + (lastname == null ? "" : " "+lastname)).trim();
		if (displayName.length() == 0) {
			for (int i = 0; emailAddresses != null && i < emailAddresses.length(); i++) {
				try {
					JSONObject emailAddress = emailAddresses.getJSONObject(i);
					if (emailAddress.length() >= 2) {
						displayName = emailAddress.getString("value");
						break;
					}
				} catch (JSONException e) { }
			}
			if (displayName.length() == 0) {
				for (int j = 0; phoneNumbers != null && j < phoneNumbers.length(); j++) {
					try {
						JSONObject phoneNumber = phoneNumbers.getJSONObject(j);
						if (phoneNumber.length() >= 2) {
							displayName = phoneNumber.getString("value");
							break;
						}
					} catch (JSONException e) { }
				}
				if (displayName.length() == 0) {
					displayName = "unknown";
				}
			}
		}
		return displayName;
	}

	/*
	 * Returns the id of an existing matching raw contact, or null if it doesn't exist.
	 */
	@SuppressLint("InlinedApi")
	private String getExistingRawContactId(JioContactObject jioContact) {
		// Stays null when nothing matches or the query throws. The caller then inserts a new raw
		// contact instead of updating one.
		String rawContactId = null;

		String accountName = jioContact.accountName();
		String accountType = jioContact.accountType();
		String sourceId    = jioContact.sourceId();
		String sync1       = jioContact.sync1();
		String sync2       = jioContact.sync2();
		String sync3       = jioContact.sync3();
		String sync4       = jioContact.sync4();

		LOG.d(TAG, "getExistingRawContactId() from sender contact name:"+jioContact.displayName()+", accountType="+accountType+",accountName="+accountName+", sourceId="+sourceId+", sync1="+sync1+", sync2="+sync2+", sync3="+sync3+", sync4="+sync4);

		String[] rawContactProjection = new String[] { 
				ContactsContract.RawContacts._ID, 
				ContactsContract.RawContacts.CONTACT_ID
		};
		// The selection is built from whichever of SOURCE_ID and SYNC3 the sender supplied, joined
		// with AND, with the args bound in the same order. The args array has room for three
		// values and is cut down to the i values filled, since the number of "?" marks and args
		// must agree.
		String rawContactSelection = "";
		int i = 0;
		String[] rawContactSelectionArgs = new String[3];

		// extend here with any other raw contact id -related fields
		if (sourceId != null) {
			rawContactSelection += ContactsContract.RawContacts.SOURCE_ID + "=?";
			rawContactSelectionArgs[i++] = sourceId;
		}
		// match on the sender's identity held in sync3
		if (sync3 != null) {
			rawContactSelection += (i == 0 ? "" : " AND ") + ContactsContract.RawContacts.SYNC3 + "=?";
			rawContactSelectionArgs[i++] = sync3;
		}
		rawContactSelectionArgs = Arrays.copyOfRange(rawContactSelectionArgs, 0, i);

		LOG.i(TAG, "getExistingRawContactId() contact name:"+jioContact.displayName()+", selection: "+rawContactSelection+", selectionArgs="+Arrays.deepToString(rawContactSelectionArgs));

		Cursor existanceCheck = null;
		try {
			existanceCheck = sContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, rawContactProjection, rawContactSelection, rawContactSelectionArgs, null);
		} catch (Exception e) {
			LOG.e(TAG, "getExistingRawContactId() problem checking for raw contact id: "+e.toString());
		}

		if (existanceCheck != null) {
			int rawContactCount = existanceCheck.getCount();
			LOG.i(TAG, "getExistingRawContactId() raw contact exists already "+rawContactCount+" times");
			// When several raw contacts match, only the first row's id is used; the count is only
			// logged.
			if (existanceCheck.moveToNext()) {
				rawContactId = getString(existanceCheck, BaseColumns._ID);
				String contactId = getString(existanceCheck, ContactsContract.RawContacts.CONTACT_ID);
				String acctName  = getString(existanceCheck, ContactsContract.RawContacts.ACCOUNT_NAME);
				String acctType  = getString(existanceCheck, ContactsContract.RawContacts.ACCOUNT_TYPE);
				String s3        = getString(existanceCheck, ContactsContract.RawContacts.SYNC3);
				String srcId     = getString(existanceCheck, ContactsContract.RawContacts.SOURCE_ID);
				String name      = getString(existanceCheck, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
				LOG.i(TAG, "getExistingRawContactId() contactId: "+contactId+", acctName: "+acctName+", acctType: "+acctType+", s3: "+s3+", srcId: "+srcId+", name: "+name); 
			}
			existanceCheck.close();
		} else {
			LOG.i(TAG, "getExistingRawContactId() raw contact does not exist");
		}
		return rawContactId;
	}

	/**
	 * Adds exactly one operation: an update by _ID for a known raw contact, otherwise an insert.
	 * Data inserts for a new contact rely on this being operation 0.
	 */
	private ArrayList<ContentProviderOperation> addRawContactOps(ArrayList<ContentProviderOperation> ops, String rawContactId, JioContactObject jioContact) {
		ContentProviderOperation operation = null;
		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		ContentValues rawContactValues = getRawContactValues(jioContact);
		
		LOG.i(TAG, "addRawContactOps("+jioContact.displayName()+") values="+rawContactValues);
		
		if (rawContactId != null) { // update existing rawcontact
			operation = createRawContactUpdateOp(uri, rawContactId, rawContactValues);
			LOG.i(TAG, "addRawContactOps() UPDATING raw contact");
		} else {
			operation = createRawContactInsertOp(uri, rawContactValues);
			LOG.i(TAG, "addRawContactOps() INSERTING raw contact op:"+operation);
		}
		ops.add(operation);
		return ops;
	}

	private ContentProviderOperation createRawContactUpdateOp(Uri uri, String rawContactId, ContentValues values) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
		String where = ContactsContract.RawContacts._ID + "=?";
        String[] args = new String[] {rawContactId};
        return builder.withSelection(where, args).withValues(values).build();
	}

	private ContentProviderOperation createRawContactInsertOp(Uri uri, ContentValues values) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri).withValues(values);
		return builder.build();
	}

	private ArrayList<ContentProviderOperation> addStructuredNameOps(ArrayList<ContentProviderOperation> ops, Uri uri, String rawContactId, JioContactObject jioContact) { // DISPLAY_NAME, PREFIX, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, SUFFIX
		// A structured name row is always inserted, even when every name field is null. For an
		// existing contact the old name rows are removed first.
		ContentProviderOperation operation;
		if (rawContactId != null) { // existing record
			operation = createDataDeleteOp(uri, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, rawContactId);
			if (operation != null) {
				ops.add(operation);
			}
		}
		ContentValues values = getStructuredNameValues(jioContact);
		operation = createDataInsertOp(uri, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, rawContactId, values);
		if (operation != null) {
			ops.add(operation);
		}
		return ops;
	}

	private ArrayList<ContentProviderOperation> addPostalAddressOps(ArrayList<ContentProviderOperation> ops, Uri uri, String rawContactId, JSONArray postalAddresses) {
		ContentProviderOperation operation;
		JSONObject postalAddressObj = null;
		ContentValues values;

		if (rawContactId != null) { // existing record
			operation = createDataDeleteOp(uri, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, rawContactId);
			if (operation != null) {
				ops.add(operation);
			}
		}

		// A malformed entry is logged and skipped, and the remaining addresses are still added.
		// The same holds for memberships, organisations, IM addresses and TLV entries.
		if (postalAddresses != null && postalAddresses.length() != 0) {
			for (int i = 0; i < postalAddresses.length(); i++) {
				postalAddressObj = null;
				try {
					postalAddressObj = postalAddresses.getJSONObject(i);
					values = getPostalAddressValues(postalAddressObj);
					operation = createDataInsertOp(uri, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, rawContactId, values);
					if (operation != null) {
						ops.add(operation);
					}
				} catch (JSONException e) {
					LOG.e(TAG, "problem reading postal address "+postalAddressObj+": "+e.toString());
					e.printStackTrace();
				}
			}
		}
		return ops;
	}

	private ArrayList<ContentProviderOperation> addGroupMembershipOps(ArrayList<ContentProviderOperation> ops, Uri uri, String rawContactId, JSONArray groupMemberships) {
		ContentProviderOperation operation;
		JSONObject groupMembershipObj = null;
		ContentValues values;

		if (rawContactId != null) { // existing record
			operation = createDataDeleteOp(uri, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, rawContactId);
			if (operation != null) {
				LOG.i(TAG, "addGroupMembershipOps() adding delete op: "+operation);
				ops.add(operation);
			}
		}

		if (groupMemberships != null && groupMemberships.length() != 0) {
			LOG.i(TAG, "contact has "+groupMemberships.length()+" group memberships");

			for (int i = 0; i < groupMemberships.length(); i++) {
				groupMembershipObj = null;
				try {
					groupMembershipObj = groupMemberships.getJSONObject(i);
					values = getGroupMembershipValues(groupMembershipObj);
					LOG.i(TAG, "values: "+values);
					operation = createDataInsertOp(uri, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, rawContactId, values);
					LOG.i(TAG, "insertOp: "+operation);
					if (operation != null) {
						ops.add(operation);
					}
				} catch (JSONException e) {
					String errMsg = e.getLocalizedMessage();
					LOG.e(TAG, "problem parsing group membership "+groupMembershipObj+": "+errMsg);
				}
			}
		}
		return ops;
	}

	private ArrayList<ContentProviderOperation> addOrganisationOps(ArrayList<ContentProviderOperation> ops, Uri uri, String rawContactId, JSONArray organizations) {
		ContentProviderOperation operation;
		JSONObject organizationObj = null;
		ContentValues values;

		if (rawContactId != null) { // existing record
			operation = createDataDeleteOp(uri, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, rawContactId);
			if (operation != null) {
				ops.add(operation);
			}
		}

		if (organizations != null && organizations.length() != 0) {
			for (int i = 0; i < organizations.length(); i++) {
				organizationObj = null;
				try {
					organizationObj = organizations.getJSONObject(i);
					values = getOrganizationValues(organizationObj);
					operation = createDataInsertOp(uri, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, rawContactId, values);
					if (operation != null) {
						ops.add(operation);
					}
				} catch (JSONException e) {
					LOG.e(TAG, "problem parsing organization "+organizationObj+": "+e.toString());
				}
			}
		}
		return ops;
	}

	private ArrayList<ContentProviderOperation> addIMAddressOps(ArrayList<ContentProviderOperation> ops, Uri uri, String rawContactId, JSONArray imAddresses) {
		ContentProviderOperation operation;
		JSONObject imAddresseObj = null;
		ContentValues values;
		
		if (rawContactId != null) { // existing record
			operation = createDataDeleteOp(uri, CommonDataKinds.Im.CONTENT_ITEM_TYPE, rawContactId);
			if (operation != null) {
				ops.add(operation);
			}
		}
		
		if (imAddresses != null && imAddresses.length() != 0) {
			for (int i = 0; i < imAddresses.length(); i++) {
				imAddresseObj = null;
				try {
					imAddresseObj = imAddresses.getJSONObject(i);
					values = getIMAddressValues(imAddresseObj);
					operation = createDataInsertOp(uri, CommonDataKinds.Im.CONTENT_ITEM_TYPE, rawContactId, values);
					if (operation != null) {
						ops.add(operation);
					}
					LOG.i(TAG, "addIMAddressOps done?");
				} catch (JSONException e) {
					LOG.e(TAG, "problem parsing IM address "+imAddresseObj+": "+e.toString());
				}
			}
		}
		return ops;
	}

	/**
	 * The received bitmap is re-encoded as JPEG at quality 85 before it is stored. For an existing
	 * contact the old photo rows are deleted even when no avatar arrives or compression fails. In
	 * those cases the contact is left without a photo.
	 */
	private ArrayList<ContentProviderOperation> addAvatarOps(ArrayList<ContentProviderOperation> ops, Uri uri, String rawContactId, Bitmap avatar) {
		ContentProviderOperation operation;
		ContentValues values;

		if (rawContactId != null) { // update an existing record
			operation = createDataDeleteOp(uri, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, rawContactId);
			if (operation != null) {
				ops.add(operation);
			}
		}

		if (avatar != null) {
			ByteArrayOutputStream avatarByteStream;
			try {
				avatarByteStream = new ByteArrayOutputStream();
				boolean compressedToStream = avatar.compress(Bitmap.CompressFormat.JPEG, 85, avatarByteStream);
				if (compressedToStream) {
					values = new ContentValues(1);
					values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, avatarByteStream.toByteArray());
					operation = createDataInsertOp(uri, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, rawContactId, values);
					if (operation != null) {
						ops.add(operation);
					}
				}
			}
			catch (Exception e) {
				LOG.e(TAG, "problem parsing avatar: "+e.toString());
			}
		}
		return ops;
	}

	/**
	 * Shared by every kind whose rows hold only type, label and value. For an existing contact,
	 * all rows of dataType are removed first.
	 */
	private ArrayList<ContentProviderOperation> addTLVOps(ArrayList<ContentProviderOperation> ops, Uri uri, String dataType, String rawContactId, JSONArray tlvArray) {
		ContentProviderOperation operation;
		JSONObject tlvObj = null;
		ContentValues values; 

		if (rawContactId != null) { // existing record
			operation = createDataDeleteOp(uri, dataType, rawContactId);
			if (operation != null) {
				ops.add(operation);
			}
		}

		if (tlvArray != null && tlvArray.length() != 0) {
			for (int i = 0; i < tlvArray.length(); i++) {
				try {
					tlvObj = tlvArray.getJSONObject(i);
					values = getContentValues(tlvObj);
					operation = createDataInsertOp(uri, dataType, rawContactId, values);
					if (operation != null) {
						ops.add(operation);
					}
				} catch (JSONException e) {
					LOG.e(TAG, "problem reading tlvArray"+e.toString());
					e.printStackTrace();
				}
			}
		}
		return ops;
	}

	/**
	 * Source id and sync columns are written only when present, so an update keeps the stored
	 * value when the sender sent none. The other five columns are always written. An update
	 * therefore overwrites them, and a null ringtone or last-contact time stores null.
	 */
	private ContentValues getRawContactValues(JioContactObject jioContact) {
		String sourceId             = jioContact.sourceId();
		String sync1                = jioContact.sync1();
		String sync2                = jioContact.sync2();
		String sync3                = jioContact.sync3();
		String sync4                = jioContact.sync4();
		String customRingtone       = jioContact.ringtone();
		String lastTimeContacted    = jioContact.lastTimeContacted();
		int    starred              = jioContact.starred();
		int    timesContacted       = jioContact.timesContacted();
		int    sendToVoicemail      = jioContact.sendToVoicemail();

		ContentValues values = new ContentValues(10);

		if (sourceId != null) {
			values.put(ContactsContract.RawContacts.SOURCE_ID, sourceId);
		}
		if (sync1 != null) {
			values.put(ContactsContract.RawContacts.SYNC1, sync1);
		}
		if (sync2 != null) {
			values.put(ContactsContract.RawContacts.SYNC2, sync2);
		}
		if (sync3 != null) {
			values.put(ContactsContract.RawContacts.SYNC3, sync3);
		}
		if (sync4 != null) {
			values.put(ContactsContract.RawContacts.SYNC4, sync4);
		}
		LOG.d(TAG, "getRawContactValues("+jioContact.displayName()+") sync3:"+sync3);
		values.put(ContactsContract.RawContacts.STARRED,   starred);
		values.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, customRingtone);
		values.put(ContactsContract.RawContacts.TIMES_CONTACTED, timesContacted);
		values.put(ContactsContract.RawContacts.LAST_TIME_CONTACTED, lastTimeContacted);
		values.put(ContactsContract.RawContacts.SEND_TO_VOICEMAIL, sendToVoicemail);
		return values;
	}

	private ContentValues getStructuredNameValues(JioContactObject jioContact) {
		String displayName        = jioContact.displayName();
		String firstName          = jioContact.firstName();
		String lastName           = jioContact.lastName();
		String middleName         = jioContact.middleName();
		String phoneticFirstName  = jioContact.phoneticFirstName();
		String phoneticLastName   = jioContact.phoneticLastName();
		String phoneticMiddleName = jioContact.phoneticMiddleName();
		String prefix             = jioContact.prefix();
		String suffix             = jioContact.suffix();

		ContentValues contentValues = new ContentValues(9);
		contentValues.put(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
		contentValues.put(CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
		contentValues.put(CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
		contentValues.put(CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
		contentValues.put(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticFirstName );
		contentValues.put(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticLastName );
		contentValues.put(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName );
		contentValues.put(CommonDataKinds.StructuredName.PREFIX, prefix);
		contentValues.put(CommonDataKinds.StructuredName.SUFFIX, suffix);
		return contentValues;
	}

	/**
	 * Copies only the keys that are present. TYPE is stored as the received text, with
	 * "type.not.supplied" turned into TYPE_CUSTOM. If "value" exists but is not an object, the
	 * exception goes to the caller, which skips this entry.
	 */
	private ContentValues getPostalAddressValues(JSONObject postalAddress) throws JSONException {

		ContentValues values = new ContentValues(10);

		if (postalAddress.has("type")) {
			String addressType = postalAddress.getString("type");
			if (addressType.equals(TYPE_NOT_SUPPLIED)) {
				addressType = String.valueOf(CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
			}
			values.put(CommonDataKinds.StructuredPostal.TYPE, addressType);  // required
		}

		if (postalAddress.has("label")) {
			String addressLabel = postalAddress.getString("label");
			values.put(CommonDataKinds.StructuredPostal.LABEL, addressLabel); // optional for custom
		}

		if (postalAddress.has("value")) {
			JSONObject jsonAddress = postalAddress.getJSONObject("value");

			if (jsonAddress.has("address")) {
				values.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,   jsonAddress.getString("address"));
			}
			if (jsonAddress.has("pobox")) {
				values.put(CommonDataKinds.StructuredPostal.POBOX,               jsonAddress.getString("pobox"));
			}
			if (jsonAddress.has("street")) {
				values.put(CommonDataKinds.StructuredPostal.STREET,              jsonAddress.getString("street"));
			}
			if (jsonAddress.has("neighbourhood")) {
				values.put(CommonDataKinds.StructuredPostal.NEIGHBORHOOD,        jsonAddress.getString("neighbourhood"));
			}
			if (jsonAddress.has("city")) {
				values.put(CommonDataKinds.StructuredPostal.CITY,                jsonAddress.getString("city"));
			}
			if (jsonAddress.has("region")) {
				values.put(CommonDataKinds.StructuredPostal.REGION,              jsonAddress.getString("region"));
			}
			if (jsonAddress.has("postcode")) {
				values.put(CommonDataKinds.StructuredPostal.POSTCODE,            jsonAddress.getString("postcode"));
			}
			if (jsonAddress.has("country")) {
				values.put(CommonDataKinds.StructuredPostal.COUNTRY,             jsonAddress.getString("country"));
			}
		}

		return values;
	}

	private ContentValues getGroupMembershipValues(JSONObject groupMembership) {
		LOG.i(TAG, "getGroupMembershipValues("+groupMembership+")");
		ContentValues contentValues = new ContentValues(1);

		// The received membership carries the sender's group id. mGroupIdMapping turns it into the
		// local group row id that saveGroup recorded. With no mapping the values stay empty, and
		// the membership row is inserted without GROUP_ROW_ID.
		JioContactGroupObject group = new JioContactGroupObject(groupMembership);
		String newGroupId = mGroupIdMapping.get(group.getId());
		LOG.i(TAG, "old group id: "+group.getId()+", new group id: "+newGroupId);
		
		if (newGroupId != null) {
			// required field
			contentValues.put( CommonDataKinds.GroupMembership.GROUP_ROW_ID, newGroupId);
		}

		LOG.i(TAG, "getGroupMembershipValues() values="+contentValues);
		return contentValues;
	}

	/**
	 * Follows the same rules as postal addresses: only present keys are copied, and
	 * "type.not.supplied" becomes TYPE_CUSTOM.
	 */
	private ContentValues getOrganizationValues(JSONObject organization) throws JSONException {

		ContentValues values = new ContentValues(9);

		if (organization.has("type")) {
			String organisationType = organization.getString("type");
			if (organisationType.equals(TYPE_NOT_SUPPLIED)) {
				organisationType = String.valueOf(CommonDataKinds.Organization.TYPE_CUSTOM);
			}
			values.put(CommonDataKinds.Organization.TYPE,                       organisationType); // required
		}

		if (organization.has("label")) {
			values.put(CommonDataKinds.Organization.LABEL,                      organization.getString("label"));  // optional
		}

		if (organization.has("value")) {
			JSONObject value = organization.getJSONObject("value");

			if (value.has("organisation.company")) {
				values.put(CommonDataKinds.Organization.COMPANY,                value.getString("organisation.company"));
			}
			if (value.has("organisation.title")) {
				values.put(CommonDataKinds.Organization.TITLE,                  value.getString("organisation.title"));
			}
			if (value.has("organisation.department")) {
				values.put(CommonDataKinds.Organization.DEPARTMENT,             value.getString("organisation.department"));
			}
			if (value.has("organisation.jobdescription")) {
				values.put(CommonDataKinds.Organization.JOB_DESCRIPTION,        value.getString("organisation.jobdescription"));
			}
			if (value.has("organisation.symbol")) {
				values.put(CommonDataKinds.Organization.SYMBOL,                 value.getString("organisation.symbol"));
			}
			if (value.has("organisation.phoneticname")) {
				values.put(CommonDataKinds.Organization.PHONETIC_NAME,          value.getString("organisation.phoneticname"));
			}
			if (value.has("organisation.officelocation")) {
				values.put(CommonDataKinds.Organization.OFFICE_LOCATION,        value.getString("organisation.officelocation"));
			}
		}

		return values;
	}

	// builds the content values for an IM address row: type, label, protocol and user name
	private ContentValues getIMAddressValues(JSONObject im) throws JSONException {

		ContentValues values = new ContentValues(5);

		if (im.has("type")) {
			String imType = im.getString("type");
			if (imType.equals(TYPE_NOT_SUPPLIED)) {
				imType = String.valueOf(CommonDataKinds.Im.TYPE_CUSTOM);
			}
			values.put(CommonDataKinds.Im.TYPE, imType); // required
		}

		if (im.has("label")) {
			values.put(CommonDataKinds.Im.LABEL, im.getString("label")); // optional unless provider = custom
		}

		if (im.has("value")) { // mandatory
			JSONObject serviceDetails = im.getJSONObject("value");
			LOG.i(TAG, "serviceDetails: "+serviceDetails);

			String imProtocol;
			boolean protocolTypeNotSupplied = false;

			// A numeric protocol is stored as sent. "type.not.supplied" becomes PROTOCOL_CUSTOM
			// and is flagged, so that the label lookup below can replace it.
			if (serviceDetails.has("service.type")) {
				imProtocol = serviceDetails.getString("service.type");
				if (imProtocol.equals(TYPE_NOT_SUPPLIED)) {
					imProtocol = String.valueOf(CommonDataKinds.Im.PROTOCOL_CUSTOM);
					protocolTypeNotSupplied = true;
				}
				values.put(CommonDataKinds.Im.PROTOCOL, imProtocol);      //required
			} else {
				protocolTypeNotSupplied = true;
			}
			
			// The received object is changed in place: any "url" entry is dropped before the other
			// fields are read.
			if (serviceDetails.has("url")) {
				serviceDetails.remove("url");
			}
			
			if (serviceDetails.has("service.label")) {
				String protocolLabel = serviceDetails.getString("service.label");
				
				// When no usable protocol number was sent, the number looked up from the service
				// label replaces any PROTOCOL value put above. The label itself is always kept in
				// CUSTOM_PROTOCOL.
				if (protocolTypeNotSupplied) {
					// try connecting the protocol label to a protocol number
					int protocolNumber = JioDataClassConstants.lookupProtocol(protocolLabel);
					LOG.i(TAG, "protocol not supplied: "+protocolLabel+" is type "+protocolNumber);
					values.remove(CommonDataKinds.Im.PROTOCOL);
					values.put(CommonDataKinds.Im.PROTOCOL, String.valueOf(protocolNumber));
				}

				values.put(CommonDataKinds.Im.CUSTOM_PROTOCOL, protocolLabel);
			}
			//Note that 'data1' column will hold the user name for Im columns.
			if (serviceDetails.has("username")) {
				String username = serviceDetails.getString("username");
				values.put(ContactsContract.Data.DATA1, username);
			}
			
		}

		LOG.i(TAG, "content values "+values);
		return values;
	}

	// generic TLV - type, label, value
	private ContentValues getContentValues(JSONObject tlvObj) {
		// The StructuredPostal constants name the generic data columns: TYPE is data2, LABEL is
		// data3 and FORMATTED_ADDRESS is data1. Phone, email, nickname, relation, website, SIP,
		// note and event rows keep their value in data1, and their type and label, where they have
		// them, in data2 and data3. So this one mapping serves all of them. If a JSONException
		// occurs, whatever was put before it is kept and the partial values are returned.
		ContentValues values;

		values = new ContentValues();

		try {
			if (tlvObj.has("type")) {
				String type = tlvObj.getString("type");
				// "type.not.supplied" becomes TYPE_CUSTOM, which is 0 for every kind that has a
				// type column.
				if (type.equals(TYPE_NOT_SUPPLIED)) {
					type = String.valueOf(CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
				}
				values.put(CommonDataKinds.StructuredPostal.TYPE, type);
			}

			if (tlvObj.has("label")) {
				String label = tlvObj.getString("label");
				values.put(CommonDataKinds.StructuredPostal.LABEL, label);
			}

			if (tlvObj.has("value")) {
				String value = tlvObj.getString("value");
				values.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, value);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "problem parsing TLV object: "+e.toString());
		}

		return values;
	}

	/**
	 * Builds the insert for one Data row of the given mimetype. A new contact has no row id yet,
	 * so RAW_CONTACT_ID comes by back reference from the result of operation 0 in the same batch.
	 * That holds only while addRawContactOps adds the first operation to the list. For an existing
	 * contact the known raw contact id is written directly.
	 */
	private ContentProviderOperation createDataInsertOp(Uri uri, String mimetype, String rawContactId, ContentValues values) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
		if (rawContactId == null) {
			builder = builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		} else {
			builder = builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId); // refer to contact
		}
		return builder.withValue(ContactsContract.Data.MIMETYPE, mimetype).withValues(values).build();
	}

	/**
	 * Removes every row of this mimetype under the raw contact. It is only issued for an existing
	 * raw contact and is added before the inserts for the same mimetype. The delete has to stay
	 * ahead of them in the list, or it would also remove the rows just inserted.
	 */
	private ContentProviderOperation createDataDeleteOp(Uri uri, String mimetype, String rawContactId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
		String[] args = new String[] {rawContactId, mimetype};
		return builder.withSelection(where, args).build();
	}

	/**
	 * Looks for a local group with the same title and, when the sender gave a source id, the same
	 * account name and type; if there is none it inserts one. Either way the sender's group id is
	 * mapped to the local row id, which the group memberships of later contacts need. A failed
	 * query gives a null cursor and is treated as no match, so the group is inserted.
	 */
	private void saveGroup(JioContactGroupObject jioGroup) {
		LOG.i(TAG, "saveGroup() original details:"+jioGroup.toJsonString());

		Cursor group = null;
		String oldGroupId = jioGroup.getId();
		Uri uri = ContactsContract.Groups.CONTENT_URI;
		String groupTitle   = jioGroup.getTitle();
		String groupNotes   = jioGroup.getNotes();
		String accountName  = jioGroup.getAccountName();
		String accountType  = jioGroup.getAccountType();
		String groupVisible = jioGroup.isVisible();
		String sourceId     = jioGroup.getSourceId();

		String[] projection  = new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE };

		String selection     = "";
		int i = 0;
		String[] selectionArgs = new String[3];

		if (groupTitle != null) {
			selection += ContactsContract.Groups.TITLE + "=?";
			selectionArgs[i++] = groupTitle;
		}
		// Account fields are matched here, and written on insert, only for groups that carry a
		// source id. Groups without one are matched by title alone and inserted without account
		// fields.
		if (sourceId != null) {
			if (accountName != null) {
				selection += (i == 0 ? "" : " AND ") + ContactsContract.Groups.ACCOUNT_NAME + "=?";
				selectionArgs[i++] = accountName;
			}
			if (accountType != null) {
				selection += (i == 0 ? "" : " AND ") + ContactsContract.Groups.ACCOUNT_TYPE + "=?";
				selectionArgs[i++] = accountType;
			}
		}

		selectionArgs = Arrays.copyOfRange(selectionArgs, 0, i);
		LOG.i(TAG, "saveGroup() selection="+selection+", selectionArgs="+ Arrays.deepToString(selectionArgs));

		try {
			group = sContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection, selectionArgs, null);
		} catch(Exception e) {
			LOG.e(TAG, "saveGroup() problem saving group: "+e.toString());
			e.printStackTrace();
		}

		LOG.i(TAG, "saveGroup() groupCur="+group);

		if (group == null || group.getCount() == 0) {
			LOG.i(TAG, "saveGroup() we can insert a new group");
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Groups.TITLE,         groupTitle);	
			if (sourceId != null) {
				values.put(ContactsContract.Groups.ACCOUNT_NAME,  accountName);
				values.put(ContactsContract.Groups.ACCOUNT_TYPE,  accountType);
				values.put(ContactsContract.Groups.SOURCE_ID,     sourceId);
			}
			values.put(ContactsContract.Groups.GROUP_VISIBLE, groupVisible);
			values.put(ContactsContract.Groups.NOTES,         groupNotes);

			Uri group_uri = sContext.getContentResolver().insert(uri, values);
			LOG.i(TAG, "saveGroup() group added? uri="+group_uri);
			if (group_uri != null) {
				// The last path segment of the returned content uri is the new group's row id.
				String newGroupId = group_uri.getLastPathSegment();
				LOG.i(TAG, "saveGroup() group added, oldGroupId="+oldGroupId+", newGroupId="+newGroupId);
				if (newGroupId != null) {
					mGroupIdMapping.put(oldGroupId, newGroupId);
				}
			}
		} else if (group.moveToFirst()) {
			// An existing group is reused: the _ID of its first match becomes the mapped id, and
			// no insert happens.
			String groupId = group.getString(group.getColumnIndex(ContactsContract.Groups._ID));
			LOG.i(TAG, "saveGroup() group exists already, oldGroupId="+oldGroupId+", newGroupId="+groupId);
			if (groupId != null) {
				mGroupIdMapping.put(oldGroupId, groupId);
			}
		}

		if (group != null) group.close();
	}
}
