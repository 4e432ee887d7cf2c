package com.zenlerio.jio.jiocore.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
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
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.model.GroupObject;
import com.zenlerio.jio.jiocore.model.ContactObject;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsTransfer extends DataManager {

	private static final String TAG = "JioContactManager";
	private static final transient FileLogger LOG = FileLogger.getInstance();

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
	 * getGroupMembershipValues reads it. Nothing in this class clears it, not even reset(). It is
	 * shared, so that ContactSaveService's instance sees the groups received in this process.
	 */
	private static HashMap<String, String> mGroupIdMapping = new HashMap<String, String>();

	private String mSystemId;
	private String mAccountName;
	private String mAccountType;

	public ContactsTransfer() {
		super();
		setDefaultAccount();
	}

	@Override
	public int[] getDataTypes() {
		return SUPPORTED_DATA_TYPES;
	}

	@Override
	public int getDataType() {
		return CLASS_TYPE;
	}

	@Override
	public int getOrder() {
		return CLASS_VERSION;
	}

	@Override
	public String getName2() {
		return CLASS_LABEL;
	}

    @Override
    public void countItems(ProgressListener dataManagerListener) {
    	// Counts raw contacts not marked deleted. This is the same DELETED = 0 filter
    	// startContactsTransfer uses, so the total and the sent rows describe the same set.
    	String[] projection = new String[]{BaseColumns._ID, ContactsContract.RawContacts.CONTACT_ID};
    	String selection    = ContactsContract.RawContacts.DELETED + " = ?";
    	String[] selectionArgs = new String[] { "0" };

    	LOG.info(TAG, "initItemCountAsync("+dataManagerListener+")");
    	readItemsTotal(CLASS_TYPE, 
    			new Uri[] { ContactsContract.RawContacts.CONTENT_URI }, 
    			new String[][] { projection }, 
    			new String[]   { selection }, 
    			new String[][] { selectionArgs }, 
    			dataManagerListener);
    	countReady = true;
    }
    
    @Override
	public void transfer() {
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
		LOG.debug(TAG, "startContactGroupsTransfer()");
		int groupItemsTransferred = 0;
		int groupClassItemsTotal  = 0;
		Cursor c = null;
		transferStatus = 0;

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
			c = JioSwitchApplication.getAppContext().getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, columns, where, null, null);
			if (c != null) {
				groupClassItemsTotal = c.getCount();
				if (groupClassItemsTotal > 0) {
					// stop early if the transfer has been cancelled
					while (c.moveToNext() && transferStatus != 3) {
						boolean success = false;
						try {
							// pull out the data fields from the database cursor
							// create a GroupObject from these fields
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
							GroupObject jioContactGroup = new GroupObject(groupObj);
							// Only a true result from replicate counts the group as sent.
							success = JioReplicationClient.getInstance().replicate(jioContactGroup);
							LOG.debug(TAG, "startContactGroupsTransfer() done? "+success);
						}
						catch (Exception f) {
							LOG.error(TAG, "problem transferring contact group: "+f.toString());
						}
						if (success) {
							groupItemsTransferred++;
						}
					}
				}
			}
		} catch(Exception e) {
			LOG.error(TAG, "problem replicating contact groups: "+e.toString());
			e.printStackTrace();
			transferStatus = 4;
		}
		finally {
			if (c != null) c.close();
		}
		LOG.debug(TAG, "manager: startContactGroupsTransfer() "+groupItemsTransferred+" contact groups transferred out of "+groupClassItemsTotal);
	}

	/**
	 * Sends one ContactObject per raw contact not marked deleted. Its name, data rows and photo
	 * are gathered with one query per data kind. Progress is reported after every row, failed or
	 * not. Completion is always signalled in finally with the current status, for example 3 after
	 * cancel() or 4 after a query failure.
	 */
	@SuppressLint("InlinedApi")
	public void startContactsTransfer() {
		LOG.debug(TAG, "manager: startContactsTransfer()");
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

		transferStatus = 0;

		try {
			c = JioSwitchApplication.getAppContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
			if (c != null && c.getCount() > 0) {
				itemsTransferred = 0;
				while (c.moveToNext()) {

					// Checked before each row, so a cancel takes effect after the contact that is
					// in progress.
					if (transferStatus == 3) {
						LOG.info(TAG, "CANCELLED");
						break;
					}
					
					boolean success = false;

					try {
						String id                 = getStringColumn(c, BaseColumns._ID);
						String contact_id         = getStringColumn(c, ContactsContract.RawContacts.CONTACT_ID);
						String account_name       = getStringColumn(c, ContactsContract.RawContacts.ACCOUNT_NAME);
						String account_type       = getStringColumn(c, ContactsContract.RawContacts.ACCOUNT_TYPE);
						String source_id          = getStringColumn(c, ContactsContract.RawContacts.SOURCE_ID);
						// The version sent is always "1"; it is not read from the provider.
						String version            = "1";
						String is_user_profile    = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							is_user_profile       = getStringColumn(c, ContactsContract.RawContacts.RAW_CONTACT_IS_USER_PROFILE);
						}
						String sync1 = getStringColumn(c, ContactsContract.RawContacts.SYNC1);
						String sync2 = getStringColumn(c, ContactsContract.RawContacts.SYNC2);
						String sync3 = getStringColumn(c, ContactsContract.RawContacts.SYNC3);
						String sync4 = getStringColumn(c, ContactsContract.RawContacts.SYNC4);

						LOG.info(TAG, "startContactsTransfer() sync1: " + sync1 + ", sync2: " + sync2 + ", sync3: " + sync3 + ", sync4: " + sync4);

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

						LOG.info(TAG, "startContactsTransfer() rawContactId: "+id+", contactId: "+contact_id+", accountName: "+account_name+", accountType: "+account_type+", sourceId: "+source_id+ ", isProfile? "+is_user_profile+ ", version: "+version+ ", sync3: "+sync3);

						String favourite        = getStringColumn(c, ContactsContract.RawContacts.STARRED);
						String ringtone_uri     = getStringColumn(c, ContactsContract.RawContacts.CUSTOM_RINGTONE);
						String times_contacted  = getStringColumn(c, ContactsContract.RawContacts.TIMES_CONTACTED);
						String last_contacted   = getStringColumn(c, ContactsContract.RawContacts.LAST_TIME_CONTACTED);
						String send_to_voicemail= getStringColumn(c, ContactsContract.RawContacts.SEND_TO_VOICEMAIL);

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
						final Cursor nameCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								structuredNameProjection,
								structuredNameWhere,
								structuredNameWhereParams,
								structuredNameSortOrder);
						if (nameCur != null) {
							if (nameCur.moveToFirst()) {
								display_name		  = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
								first_name            = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
	                            last_name             = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
	                            middle_name           = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
	                            phonetic_last_name    = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
	                            phonetic_first_name   = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
	                            phonetic_middle_name  = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
	                            prefix                = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.PREFIX);
	                            suffix                = getStringColumn(nameCur, ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
							}
							nameCur.close();
						}

						LOG.info(TAG, "startContactsTransfer() displayName: "+display_name+", sync3: "+sync3);

						JSONArray nickname_array = new JSONArray();
						String nicknameWhere = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
						String[] nicknameWhereParams = new String[] { ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, contact_id};
						String[] nicknameProjection = new String[] {ContactsContract.CommonDataKinds.Nickname.TYPE,
								ContactsContract.CommonDataKinds.Nickname.LABEL,
	                            ContactsContract.CommonDataKinds.Nickname.NAME};
						String nicknameSortOrder = null;
						final Cursor nicknameCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								nicknameProjection,
								nicknameWhere,
								nicknameWhereParams,
								nicknameSortOrder);
						if (nicknameCur != null) {
							while (nicknameCur.moveToNext()) {
								int type            = getIntColumn(nicknameCur, ContactsContract.CommonDataKinds.Nickname.TYPE);
	                            String label       = getStringColumn(nicknameCur, ContactsContract.CommonDataKinds.Nickname.LABEL);
	                            // Types from 1 up take their label from the table; type 0 keeps
	                            // the user's own label. The same pattern applies to events,
	                            // relations and websites below.
	                            if (type >= 1 && type < JioDataClassConstants.NICKNAME_TYPE_LABELS.length) {
	                            	label = JioDataClassConstants.NICKNAME_TYPE_LABELS[type];
	                            }
	                            String name         = getStringColumn(nicknameCur, ContactsContract.CommonDataKinds.Nickname.NAME);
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
						final Cursor phoneCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								phoneProjection,
								phoneWhere,
								phoneWhereParams, 
								phoneSortOrder);
						phone_array = new JSONArray();
						if (phoneCur != null) {
							while (phoneCur.moveToNext()) {
								String customLabel  = getStringColumn(phoneCur, ContactsContract.CommonDataKinds.Phone.LABEL); // user-defined phone label
	                            String number_value = getStringColumn(phoneCur, ContactsContract.CommonDataKinds.Phone.NUMBER); // phone number
	                            int number_type     = getIntColumn(phoneCur, ContactsContract.CommonDataKinds.Phone.TYPE); // phone type
	                            // getTypeLabel gives the system text for a standard type and the
	                            // user's label for a custom one, so the receiver always gets
	                            // readable text.
	                            String number_label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(JioSwitchApplication.getAppContext().getResources(), number_type, customLabel);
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
						final Cursor emailCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								emailProjection,
								emailWhere,
								emailWhereParams, 
								emailSortOrder);
						email_array = new JSONArray();
						if (emailCur != null) {
							while (emailCur.moveToNext()) {
								String customLabel  = getStringColumn(emailCur, ContactsContract.CommonDataKinds.Email.LABEL); // user-defined email label
                        		String email_value  = getStringColumn(emailCur, ContactsContract.CommonDataKinds.Email.DATA); // email address
                        		int email_type      = getIntColumn(emailCur, ContactsContract.CommonDataKinds.Email.TYPE); // email type
                        		String email_label  = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(JioSwitchApplication.getAppContext().getResources(), email_type, customLabel);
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
						final Cursor addressCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
								structuredAddressProjection,
								addressWhere,
								addressWhereParams, 
								addressSortOrder);
						address_array = new JSONArray();
						if (addressCur != null) {
							while (addressCur.moveToNext()) {
								String street        = getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.STREET);
	                            String city          = getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.CITY);
	                            String postcode      = getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
	                            String formatted_addr= getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
	                            String pobox         = getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
	                            String neighbourhood = getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
	                            String region        = getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.REGION);
	                            String country       = getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
	                            int address_type     = getIntColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
	                            String customLabel   = getStringColumn(addressCur, ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
	                            String address_label = (String) ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(JioSwitchApplication.getAppContext().getResources(), address_type, customLabel);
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
						final Cursor groupCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								groupProjection,
								groupWhere,
								groupWhereParams, 
								groupSortOrder);
						if (groupCur != null) {
							while (groupCur.moveToNext()) {
								String groupId = getStringColumn(groupCur, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID); // numeric ID
	                            String groupSrcId = getStringColumn(groupCur, ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID);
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
						final Cursor eventCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								eventProjection,
								eventWhere,
								eventWhereParams,
								eventSortOrder);
						if (eventCur != null) {
							while (eventCur.moveToNext()) {
								int type = getIntColumn(eventCur, ContactsContract.CommonDataKinds.Event.TYPE);
	                            String label = getStringColumn(eventCur, ContactsContract.CommonDataKinds.Event.LABEL);
	                            if (type >= 1 && type < JioDataClassConstants.EVENT_TYPE_LABELS.length) {
	                            	label = JioDataClassConstants.EVENT_TYPE_LABELS[type];
	                            }
	                            String value = getStringColumn(eventCur, ContactsContract.CommonDataKinds.Event.START_DATE);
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
						final Cursor orgCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								orgProjection,
								orgWhere,
								orgWhereParams,
								orgSortOrder);
						if (orgCur != null) {
							while (orgCur.moveToNext()) {
								int type            = getIntColumn(orgCur, ContactsContract.CommonDataKinds.Organization.TYPE);
	                            String label        = getStringColumn(orgCur, ContactsContract.CommonDataKinds.Organization.LABEL);
	                            label = (String) ContactsContract.CommonDataKinds.Organization.getTypeLabel(JioSwitchApplication.getAppContext().getResources(), type, label);
	                            JSONObject organisationObj = new JSONObject();
	                            organisationObj.put("type", type);
	                            organisationObj.put("label", label);
	                            JSONObject organisationValue = new JSONObject();
	                            organisationValue.put("organisation.company",         getStringColumn(orgCur, ContactsContract.CommonDataKinds.Organization.COMPANY));
	                            organisationValue.put("organisation.title",           getStringColumn(orgCur, ContactsContract.CommonDataKinds.Organization.TITLE));
	                            organisationValue.put("organisation.department",      getStringColumn(orgCur, ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
	                            organisationValue.put("organisation.jobdescription",  getStringColumn(orgCur, ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
	                            organisationValue.put("organisation.symbol",          getStringColumn(orgCur, ContactsContract.CommonDataKinds.Organization.SYMBOL));
	                            organisationValue.put("organisation.phoneticname",    getStringColumn(orgCur, ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME));
	                            organisationValue.put("organisation.officelocation",  getStringColumn(orgCur, ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION));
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
						final Cursor relationCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								relationProjection,
								relationWhere,
								relationWhereParams,
								relationSortOrder);
						if (relationCur != null) {
							while (relationCur.moveToNext()) {
								int type            = getIntColumn(relationCur, ContactsContract.CommonDataKinds.Relation.TYPE);
	                            String label        = getStringColumn(relationCur, ContactsContract.CommonDataKinds.Relation.LABEL);
	                            if (type >= 1 && type < JioDataClassConstants.RELATION_TYPE_LABELS.length) {
	                            	label = JioDataClassConstants.RELATION_TYPE_LABELS[type];
	                            }
	                            String value        = getStringColumn(relationCur, ContactsContract.CommonDataKinds.Relation.NAME);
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
						final Cursor websiteCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								websiteProjection,
								websiteWhere,
								websiteWhereParams,
								websiteSortOrder);
						if (websiteCur != null) {
							while (websiteCur.moveToNext()) {
								int type            = getIntColumn(websiteCur, ContactsContract.CommonDataKinds.Website.TYPE);
	                            String label        = getStringColumn(websiteCur, ContactsContract.CommonDataKinds.Website.LABEL);
	                            if (type >= 1 && type < JioDataClassConstants.WEBSITE_TYPE_LABELS.length) {
	                            	label = JioDataClassConstants.WEBSITE_TYPE_LABELS[type];
	                            }
	                            String value        = getStringColumn(websiteCur, ContactsContract.CommonDataKinds.Website.URL);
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
						final Cursor noteCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								noteProjection,
								noteWhere,
								noteWhereParams,
								noteSortOrder);
						if (noteCur != null) {
							while (noteCur.moveToNext()) {
								String noteValue = getStringColumn(noteCur, ContactsContract.CommonDataKinds.Note.NOTE);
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
						final Cursor imCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								imProjection,
								imWhere,
								imWhereParams,
								imSortOrder);
						if (imCur != null) {
							while (imCur.moveToNext()) {
								String imValue      = getStringColumn(imCur, ContactsContract.CommonDataKinds.Im.DATA);
								int imType          = getIntColumn(imCur, ContactsContract.CommonDataKinds.Im.TYPE);
								String imLabel      = getStringColumn(imCur, ContactsContract.CommonDataKinds.Im.LABEL);
								imLabel = (String) ContactsContract.CommonDataKinds.Im.getTypeLabel(JioSwitchApplication.getAppContext().getResources(), imType, imLabel);
								int imProtocol      = getIntColumn(imCur,    ContactsContract.CommonDataKinds.Im.PROTOCOL);
								String imProtocolLabel = getStringColumn(imCur, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL);
								imProtocolLabel     = (String) ContactsContract.CommonDataKinds.Im.getProtocolLabel(JioSwitchApplication.getAppContext().getResources(), imProtocol, imProtocolLabel);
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
						final Cursor sipCur = JioSwitchApplication.getAppContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								sipProjection,
								sipWhere,
								sipWhereParams,
								sipSortOrder);
						if (sipCur != null) {
							while (sipCur.moveToNext()) {
								int type            = getIntColumn(sipCur, ContactsContract.CommonDataKinds.SipAddress.TYPE);
	                            String label        = getStringColumn(sipCur, ContactsContract.CommonDataKinds.SipAddress.LABEL);
	                            label = (String) ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(JioSwitchApplication.getAppContext().getResources(), type, label);
	                            String sipAddress   = getStringColumn(sipCur, ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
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
						final Cursor photoCur = JioSwitchApplication.getAppContext().getContentResolver().query( contactPhotoUri, photoProjection, null, null, null);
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
									LOG.error(TAG, "problem getting avatar blob: "+e.getLocalizedMessage());
								}
							}
							photoCur.close();
						}

						// create a JSONObject combining all these fields
						// create a ContactObject from this JSONObject
						// and add the ContactObject to the replication client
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

						ContactObject jioContactObject = new ContactObject(obj);
						// Only a true result from replicate raises the transferred count.
						success = JioReplicationClient.getInstance().replicate(jioContactObject);
						LOG.info(TAG, "replicated ?"+success);
					}
					catch (Exception e) {
						LOG.error(TAG, "problem transferring contact : "+e.toString());
					}

					if (success) {
						itemsTransferred++;
					}
					// Sent after every row, so a failed row repeats the previous count.
					listener.transferClassItemProgress(CLASS_TYPE, itemsTransferred);
				}
			}
		} catch(Exception e) {
			LOG.error(TAG, "problem replicating contacts: "+e.toString());
			transferStatus = 4;
		}
		finally {
			LOG.info(TAG, "signal end of data class - move to next");
			// Signalled even after a failure or a cancel, and before the cursor is closed.
			listener.transferCompleteForDataClass(CLASS_TYPE, transferStatus); 

			if (c != null) c.close();
		}

		// Converts nanoseconds to milliseconds: 2,500,000,000 ns is logged as 2500 mS.
		long elapsedTimeNS = System.nanoTime() - startNS;
		LOG.debug(TAG, "manager: startContactsTransfer() "+itemsTransferred+" contacts transferred out of "+itemsTotal+" in "+(elapsedTimeNS/1000000L)+"mS");
	}

	@Override
	public void cancelTransfer() {
		LOG.debug(TAG, "CANCEL TRANSFER");
		// Only sets the status. A running contacts loop sees it before its next row.
		transferStatus = 3;
	}

	@Override
	public void resetTransfer() {
		// Clears the counters only; transferStatus and mGroupIdMapping keep their values.
		LOG.debug(TAG, "RESET TRANSFER was itemsTransferred="+itemsTransferred+", bytesTransferred="+bytesTransferred);
		itemsTransferred = 0;
		bytesTransferred      = 0;
		itemsProcessed   = 0;
	}

	/** {@inheritDoc} */
	@Override
	public void transferUris(ProgressListener progressListener, ArrayList<Uri> uris) {
		// no files in this class
	}

	@Override
	public String getSummary() {
		return "[Contacts: items processed: " + itemsProcessed + ", items transferred: " + itemsTransferred + "/" + itemsTotal + "]";
	}

	@Override
	public String[] getPermissions() {
		return new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Writes every contact, as the contacts provider renders it in vCard form, into
	 * JioSwitch/contacts/JP_Contacts.vcf on external storage, which the web share offers.
	 * Returns the number of contacts written.
	 */
	public int exportContactsToVcf() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "JioSwitch/contacts");
		dir.mkdirs();
		ContentResolver resolver = JioSwitchApplication.getAppContext().getContentResolver();
		int count = 0;
		Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		OutputStream out = new FileOutputStream(new File(dir, "JP_Contacts.vcf"));
		try {
			while (c != null && c.moveToNext()) {
				Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, c.getString(0));
				AssetFileDescriptor fd = resolver.openAssetFileDescriptor(vcardUri, "r");
				if (fd == null) {
					continue;
				}
				InputStream in = fd.createInputStream();
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				count++;
			}
		} finally {
			out.close();
			if (c != null) c.close();
		}
		LOG.info(TAG, "exportContactsToVcf: " + count + " contacts exported");
		return count;
	}

	public void error() {
		LOG.debug(TAG, "ERROR IN TRANSFER");
		transferStatus = 4;
	}

	// called on the RECEIVER when we have received an object from the SENDER
	@Override
	public synchronized void onObjectReceived(JioTransferObject transferObject) {
		LOG.info(TAG, "handleObjectReceived("+transferObject+") transferObject.getDataType()="+transferObject.getDataType());

		// Data type 3 carries a contact and 2 a contact group, the same pair listed in
		// SUPPORTED_DATA_TYPES.
		if (transferObject.getDataType() == 3) {
			ContactObject jioContact = (ContactObject) transferObject;
			// Kept in the contacts folder; ContactSaveService puts it into the provider through saveContact.
			boolean success = writeContactFile(jioContact);
			if (success) itemsTransferred++;
			listener.transferClassItemProgress(CLASS_TYPE, itemsTransferred);
			LOG.info(TAG, "handleObjectReceived() saved "+itemsTransferred+" of "+itemsTotal);
			// Counted after every save, whether or not it succeeded, so failed saves do not hold
			// back completion.
			itemsProcessed++;

			// Completion is signalled only when the processed count equals itemsTotal
			// exactly. Group objects never enter this count.
			if (itemsProcessed == itemsTotal) {
				listener.transferCompleteForDataClass(CLASS_TYPE, transferStatus);
			}

			LOG.info(TAG, "handleObjectReceived() processed "+itemsProcessed+" of "+itemsTotal);
		} else if (transferObject.getDataType() == 2) {
			GroupObject jioGroup = (GroupObject) transferObject;
			LOG.info(TAG, "saveGroup() "+jioGroup);
			saveGroup(jioGroup);
		} else {
			LOG.error(TAG, "handleObjectReceived() unsupported transfer object "+transferObject);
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
		LOG.debug(TAG, "setDefaultAccount()");

		mAccountName = JioSwitchApplication.getStringPreference(KEY_DEFAULT_ACCOUNT_NAME, null);
		mAccountType = JioSwitchApplication.getStringPreference(KEY_DEFAULT_ACCOUNT_TYPE, null);
		LOG.debug(TAG, "setDefaultAccount() from preferences: mAccountName="+mAccountName+", mAccountType="+ mAccountType);

		if (mAccountName == null || mAccountType == null) {
			Cursor c = null;
			String[] projection     = new String[] { ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.SYSTEM_ID };
			String selection        = ContactsContract.Groups.ACCOUNT_NAME + " IS NOT NULL AND " + ContactsContract.Groups.ACCOUNT_TYPE + " IS NOT NULL";
			try {
				c = JioSwitchApplication.getAppContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection, null, null);
				if (c != null) {
					LOG.info(TAG, "setDefaultAccount() there are "+c.getCount()+" groups in the phone - what accounts do they belong to?");
					if (c.moveToNext()) {
						try {
							mSystemId      = c.getString(c.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
							mAccountName   = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
							mAccountType   = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
							LOG.info(TAG, "setDefaultAccount() systemId: "+mSystemId+", accountName: "+mAccountName+", accountType: "+mAccountType);
							JioSwitchApplication.recordStringPreference(KEY_DEFAULT_ACCOUNT_NAME, mAccountName);
							JioSwitchApplication.recordStringPreference(KEY_DEFAULT_ACCOUNT_TYPE, mAccountType);
						}
						catch (Exception f) {
							LOG.error(TAG, "setDefaultAccount() problem getting default group name/type: "+f.toString());
						}
					}
				}
				else {
					mAccountName   = DEFAULT_ACCOUNT_NAME;
					mAccountType   = DEFAULT_ACCOUNT_TYPE;
				}
			} catch(Exception e) {
				LOG.error(TAG, "setDefaultAccount() problem getting default group name/type: "+e.toString());
				e.printStackTrace();
				transferStatus = 4;
			}
			finally {
				if (c != null) c.close();
			}
		}
	}

	/**
	 * Writes the contact, as a JSON array of one contact object, into a new file in the contacts
	 * folder (JioSwitchApplication.getContactsPath()).
	 */
	private boolean writeContactFile(ContactObject jioContact) {
		try {
			OutputStream out = new FileOutputStream(File.createTempFile("contacts", ".json", new File(JioSwitchApplication.getContactsPath())));
			try {
				out.write(new JSONArray().put(jioContact.getJson()).toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			LOG.error(TAG, "writeContactFile() problem writing contact: "+e.toString());
			return false;
		}
	}

	public boolean saveContact(ContactObject jioContact) {
		String  rawContactId      = getExistingRawContactId(jioContact);
		LOG.debug(TAG, "saveContact("+jioContact.getDisplayName()+") existing rawContactId="+rawContactId);

		// The raw contact operation has to be the first entry in this list, because every data
		// insert for a new contact takes its RAW_CONTACT_ID by back reference to index 0. For an
		// existing contact, each step after it first deletes that mimetype's rows and then inserts
		// the received ones. Received data therefore replaces what was stored rather than merging
		// with it.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// raw contact
		ops = addRawContactOps(ops, rawContactId, jioContact);

		Uri dataUri = ContactsContract.Data.CONTENT_URI;
		LOG.info(TAG, "saveContact() dataUri="+dataUri);

		// structured name
		setDisplayName(jioContact);
		LOG.debug(TAG, "saveContact() display name="+jioContact.getDisplayName());
		ops = addStructuredNameOps(ops, dataUri, rawContactId, jioContact);

		// postal address
		ops = addPostalAddressOps(ops, dataUri, rawContactId, jioContact.getAddresses());

		// group memberships
		ops = addGroupMembershipOps(ops, dataUri, rawContactId, jioContact.getGroups());

		// organisations
		ops = addOrganisationOps(ops, dataUri, rawContactId, jioContact.getCompanies());

		// IM Addresses
		ops = addIMAddressOps(ops, dataUri, rawContactId, jioContact.getImsAndProfiles());

		// avatar
		ops = addAvatarOps(ops, dataUri, rawContactId, jioContact.getAvatar());

		LOG.info(TAG, "saveContact() now to try TLVs");

		// now try the simple structures:
		// phones, emails, nicknames, etc.
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, rawContactId, jioContact.getNicknames());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, rawContactId, jioContact.getPhones());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Email.CONTENT_ITEM_TYPE, rawContactId, jioContact.getEmails());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, rawContactId, jioContact.getRelations());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Website.CONTENT_ITEM_TYPE, rawContactId, jioContact.getWebs());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, rawContactId, jioContact.getSips());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Note.CONTENT_ITEM_TYPE, rawContactId, jioContact.getNotes());
		ops = addTLVOps(ops, dataUri, CommonDataKinds.Event.CONTENT_ITEM_TYPE, rawContactId, jioContact.getEvents());

		LOG.error(TAG, "saveContact() TLVs done");

		// ok, apply all the insertion (or update) operations in the batch
		boolean error = true;
		// apply the changes, checking where the operation succeeded
		try {
			// The operations are applied in list order. Success means the provider returned at
			// least one result. A RemoteException or OperationApplicationException is logged and
			// reported to the caller as false.
			ContentProviderResult[] res = JioSwitchApplication.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (res != null && res.length > 0) {
				error = false;
				LOG.error(TAG, "Contact added / updated");
			} else {
				LOG.error(TAG, "Contact not added / updated");
			}
		} catch (RemoteException e) {
			LOG.error(TAG, "Error (1) adding contact: "+e.toString());
		} catch (OperationApplicationException e) {
			LOG.error(TAG, "Error (2) adding contact: "+e.toString());
			e.printStackTrace();
		}
		return !error;
	}

	/**
	 * Fills in a display name only when the received one is null or empty; a non-empty name is
	 * kept exactly as sent. This must run before addStructuredNameOps, which reads the name back
	 * from jioContact.
	 */
	private void setDisplayName(ContactObject jioContact) {
		LOG.info(TAG, "setDisplayName()");
		// display name
		String displayName      = jioContact.getDisplayName();
		LOG.info(TAG, "setDisplayName() displayName="+ displayName);
		if (displayName == null || displayName.length() <= 0) {
			String firstName        = jioContact.getFirstName();
			String lastName         = jioContact.getLastName();
			JSONArray emailAddresses = jioContact.getEmails();
			JSONArray phoneNumbers   = jioContact.getPhones();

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
	private String getExistingRawContactId(ContactObject jioContact) {
		// Stays null when nothing matches or the query throws. The caller then inserts a new raw
		// contact instead of updating one.
		String rawContactId = null;

		String accountName = jioContact.getString("rawaccount.name");
		String accountType = jioContact.getString("rawaccount.type");
		String sourceId    = jioContact.getRawSourceId();
		String sync1       = jioContact.getRawSync1();
		String sync2       = jioContact.getRawSync2();
		String sync3       = jioContact.getRawSync3();
		String sync4       = jioContact.getRawSync4();

		LOG.debug(TAG, "getExistingRawContactId() from sender contact name:"+jioContact.getDisplayName()+", accountType="+accountType+",accountName="+accountName+", sourceId="+sourceId+", sync1="+sync1+", sync2="+sync2+", sync3="+sync3+", sync4="+sync4);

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

		LOG.info(TAG, "getExistingRawContactId() contact name:"+jioContact.getDisplayName()+", selection: "+rawContactSelection+", selectionArgs="+Arrays.deepToString(rawContactSelectionArgs));

		Cursor existanceCheck = null;
		try {
			existanceCheck = JioSwitchApplication.getAppContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, rawContactProjection, rawContactSelection, rawContactSelectionArgs, null);
		} catch (Exception e) {
			LOG.error(TAG, "getExistingRawContactId() problem checking for raw contact id: "+e.toString());
		}

		if (existanceCheck != null) {
			int rawContactCount = existanceCheck.getCount();
			LOG.info(TAG, "getExistingRawContactId() raw contact exists already "+rawContactCount+" times");
			// When several raw contacts match, only the first row's id is used; the count is only
			// logged.
			if (existanceCheck.moveToNext()) {
				rawContactId = getStringColumn(existanceCheck, BaseColumns._ID);
				String contactId = getStringColumn(existanceCheck, ContactsContract.RawContacts.CONTACT_ID);
				String acctName  = getStringColumn(existanceCheck, ContactsContract.RawContacts.ACCOUNT_NAME);
				String acctType  = getStringColumn(existanceCheck, ContactsContract.RawContacts.ACCOUNT_TYPE);
				String s3        = getStringColumn(existanceCheck, ContactsContract.RawContacts.SYNC3);
				String srcId     = getStringColumn(existanceCheck, ContactsContract.RawContacts.SOURCE_ID);
				String name      = getStringColumn(existanceCheck, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
				LOG.info(TAG, "getExistingRawContactId() contactId: "+contactId+", acctName: "+acctName+", acctType: "+acctType+", s3: "+s3+", srcId: "+srcId+", name: "+name); 
			}
			existanceCheck.close();
		} else {
			LOG.info(TAG, "getExistingRawContactId() raw contact does not exist");
		}
		return rawContactId;
	}

	/**
	 * Adds exactly one operation: an update by _ID for a known raw contact, otherwise an insert.
	 * Data inserts for a new contact rely on this being operation 0.
	 */
	private ArrayList<ContentProviderOperation> addRawContactOps(ArrayList<ContentProviderOperation> ops, String rawContactId, ContactObject jioContact) {
		ContentProviderOperation operation = null;
		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		ContentValues rawContactValues = getRawContactValues(jioContact);
		
		LOG.info(TAG, "addRawContactOps("+jioContact.getDisplayName()+") values="+rawContactValues);
		
		if (rawContactId != null) { // update existing rawcontact
			operation = createRawContactUpdateOp(uri, rawContactId, rawContactValues);
			LOG.info(TAG, "addRawContactOps() UPDATING raw contact");
		} else {
			operation = createRawContactInsertOp(uri, rawContactValues);
			LOG.info(TAG, "addRawContactOps() INSERTING raw contact op:"+operation);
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

	private ArrayList<ContentProviderOperation> addStructuredNameOps(ArrayList<ContentProviderOperation> ops, Uri uri, String rawContactId, ContactObject jioContact) { // DISPLAY_NAME, PREFIX, GIVEN_NAME, MIDDLE_NAME, FAMILY_NAME, SUFFIX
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
					LOG.error(TAG, "problem reading postal address "+postalAddressObj+": "+e.toString());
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
				LOG.info(TAG, "addGroupMembershipOps() adding delete op: "+operation);
				ops.add(operation);
			}
		}

		if (groupMemberships != null && groupMemberships.length() != 0) {
			LOG.info(TAG, "contact has "+groupMemberships.length()+" group memberships");

			for (int i = 0; i < groupMemberships.length(); i++) {
				groupMembershipObj = null;
				try {
					groupMembershipObj = groupMemberships.getJSONObject(i);
					values = getGroupMembershipValues(groupMembershipObj);
					LOG.info(TAG, "values: "+values);
					operation = createDataInsertOp(uri, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, rawContactId, values);
					LOG.info(TAG, "insertOp: "+operation);
					if (operation != null) {
						ops.add(operation);
					}
				} catch (JSONException e) {
					String errMsg = e.getLocalizedMessage();
					LOG.error(TAG, "problem parsing group membership "+groupMembershipObj+": "+errMsg);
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
					LOG.error(TAG, "problem parsing organization "+organizationObj+": "+e.toString());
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
					LOG.info(TAG, "addIMAddressOps done?");
				} catch (JSONException e) {
					LOG.error(TAG, "problem parsing IM address "+imAddresseObj+": "+e.toString());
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
				LOG.error(TAG, "problem parsing avatar: "+e.toString());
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
					LOG.error(TAG, "problem reading tlvArray"+e.toString());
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
	private ContentValues getRawContactValues(ContactObject jioContact) {
		String sourceId             = jioContact.getRawSourceId();
		String sync1                = jioContact.getRawSync1();
		String sync2                = jioContact.getRawSync2();
		String sync3                = jioContact.getRawSync3();
		String sync4                = jioContact.getRawSync4();
		String customRingtone       = jioContact.getRingtoneUri();
		String lastTimeContacted    = jioContact.getLastTimeContacted();
		int    starred              = jioContact.getFavourite();
		int    timesContacted       = jioContact.getTimesContacted();
		int    sendToVoicemail      = jioContact.getSendToVoicemail();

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
		LOG.debug(TAG, "getRawContactValues("+jioContact.getDisplayName()+") sync3:"+sync3);
		values.put(ContactsContract.RawContacts.STARRED,   starred);
		values.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, customRingtone);
		values.put(ContactsContract.RawContacts.TIMES_CONTACTED, timesContacted);
		values.put(ContactsContract.RawContacts.LAST_TIME_CONTACTED, lastTimeContacted);
		values.put(ContactsContract.RawContacts.SEND_TO_VOICEMAIL, sendToVoicemail);
		return values;
	}

	private ContentValues getStructuredNameValues(ContactObject jioContact) {
		String displayName        = jioContact.getDisplayName();
		String firstName          = jioContact.getFirstName();
		String lastName           = jioContact.getLastName();
		String middleName         = jioContact.getMiddleName();
		String phoneticFirstName  = jioContact.getPhoneticFirstName();
		String phoneticLastName   = jioContact.getPhoneticLastName();
		String phoneticMiddleName = jioContact.getPhoneticMiddleName();
		String prefix             = jioContact.getPrefix();
		String suffix             = jioContact.getSuffix();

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
		LOG.info(TAG, "getGroupMembershipValues("+groupMembership+")");
		ContentValues contentValues = new ContentValues(1);

		// The received membership carries the sender's group id. mGroupIdMapping turns it into the
		// local group row id that saveGroup recorded. With no mapping the values stay empty, and
		// the membership row is inserted without GROUP_ROW_ID.
		GroupObject group = new GroupObject(groupMembership);
		String newGroupId = mGroupIdMapping.get(group.getGroupId());
		LOG.info(TAG, "old group id: "+group.getGroupId()+", new group id: "+newGroupId);
		
		if (newGroupId != null) {
			// required field
			contentValues.put( CommonDataKinds.GroupMembership.GROUP_ROW_ID, newGroupId);
		}

		LOG.info(TAG, "getGroupMembershipValues() values="+contentValues);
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
			LOG.info(TAG, "serviceDetails: "+serviceDetails);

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
					LOG.info(TAG, "protocol not supplied: "+protocolLabel+" is type "+protocolNumber);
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

		LOG.info(TAG, "content values "+values);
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
			LOG.error(TAG, "problem parsing TLV object: "+e.toString());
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
	private void saveGroup(GroupObject jioGroup) {
		LOG.info(TAG, "saveGroup() original details:"+jioGroup.toJsonString());

		Cursor group = null;
		String oldGroupId = jioGroup.getGroupId();
		Uri uri = ContactsContract.Groups.CONTENT_URI;
		String groupTitle   = jioGroup.getGroupTitle();
		String groupNotes   = jioGroup.getGroupNotes();
		String accountName  = jioGroup.getGroupAccountName();
		String accountType  = jioGroup.getGroupAccountType();
		String groupVisible = jioGroup.getGroupVisible();
		String sourceId     = jioGroup.getGroupSourceId();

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
		LOG.info(TAG, "saveGroup() selection="+selection+", selectionArgs="+ Arrays.deepToString(selectionArgs));

		try {
			group = JioSwitchApplication.getAppContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection, selectionArgs, null);
		} catch(Exception e) {
			LOG.error(TAG, "saveGroup() problem saving group: "+e.toString());
			e.printStackTrace();
		}

		LOG.info(TAG, "saveGroup() groupCur="+group);

		if (group == null || group.getCount() == 0) {
			LOG.info(TAG, "saveGroup() we can insert a new group");
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Groups.TITLE,         groupTitle);	
			if (sourceId != null) {
				values.put(ContactsContract.Groups.ACCOUNT_NAME,  accountName);
				values.put(ContactsContract.Groups.ACCOUNT_TYPE,  accountType);
				values.put(ContactsContract.Groups.SOURCE_ID,     sourceId);
			}
			values.put(ContactsContract.Groups.GROUP_VISIBLE, groupVisible);
			values.put(ContactsContract.Groups.NOTES,         groupNotes);

			Uri group_uri = JioSwitchApplication.getAppContext().getContentResolver().insert(uri, values);
			LOG.info(TAG, "saveGroup() group added? uri="+group_uri);
			if (group_uri != null) {
				// The last path segment of the returned content uri is the new group's row id.
				String newGroupId = group_uri.getLastPathSegment();
				LOG.info(TAG, "saveGroup() group added, oldGroupId="+oldGroupId+", newGroupId="+newGroupId);
				if (newGroupId != null) {
					mGroupIdMapping.put(oldGroupId, newGroupId);
				}
			}
		} else if (group.moveToFirst()) {
			// An existing group is reused: the _ID of its first match becomes the mapped id, and
			// no insert happens.
			String groupId = group.getString(group.getColumnIndex(ContactsContract.Groups._ID));
			LOG.info(TAG, "saveGroup() group exists already, oldGroupId="+oldGroupId+", newGroupId="+groupId);
			if (groupId != null) {
				mGroupIdMapping.put(oldGroupId, groupId);
			}
		}

		if (group != null) group.close();
	}
}
