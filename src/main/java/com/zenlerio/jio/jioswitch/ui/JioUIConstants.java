/*
 * Shared keys and codes for the switch UI: intent extra and error names, all with the app's
 * package prefix, plus integer codes for screens, light and heavy transfer classes, list row
 * positions, transfer direction and the apps list type. JioBasePeerTransferActivity uses
 * EXTRA_TARGET_DEVICE, EXTRA_TRANSFER_TYPE with TRANSFER_TYPE_SENDING, and RECOMMENDED_APPS.
 */
package com.zenlerio.jio.jioswitch.ui;

/**
 * Declared abstract so it can't be instantiated directly; every member is a static constant.
 */
public abstract class JioUIConstants {
	/**
	 * Keys share the package prefix so they can't clash with extras from other apps.
	 */
	public static final String ERROR_CONNECTION_LOSS = "com.zenlerio.jio.jioswitch.error.connection_loss";
	public static final String ERROR_TRANSFER_BREAK = "com.zenlerio.jio.jioswitch.error.transfer_break";
	public static final String EXTRA_FINISH = "com.zenlerio.jio.jioswitch.finish";

	public static final String EXTRA_DEFAULT_SMS_APP = "com.zenlerio.jio.jioswitch.default_sms_app";
	public static final String EXTRA_NETWORK_TYPE = "com.zenlerio.jio.jioswitch.network_type";
	public static final String EXTRA_STORE_ID = "com.zenlerio.jio.jioswitch.store_id";
	public static final String EXTRA_TANDC_ACCEPTED = "com.zenlerio.jio.jioswitch.tandc_accepted";
	/**
	 * Carries the peer device, a Parcelable, from screen to screen.
	 */
	public static final String EXTRA_TARGET_DEVICE = "com.zenlerio.jio.jioswitch.target_device";
	public static final String EXTRA_TARGET_GROUP_NAME = "com.zenlerio.jio.jioswitch.target_group_name";
	public static final String EXTRA_TRANSFERABLE_DATA_CLASSES = "com.zenlerio.jio.jioswitch.transferable_data_classes";
	
	public static final String EXTRA_TRANSFERABLE_DATA_CLASSES_SELECTED = "com.zenlerio.jio.jioswitch.transferable_data_classes_selected";
	public static final String EXTRA_TRANSFERABLE_DATA_TOTAL = "com.zenlerio.jio.jioswitch.transferable_data_classes_total";
	public static final String EXTRA_TRANSFERABLE_DATA_TOTAL_BYTES = "com.zenlerio.jio.jioswitch.transferable_data_classes_total_bytes";	
	public static final String EXTRA_NON_TRANSFERABLE_DATA_CLASSES = "com.zenlerio.jio.jioswitch.non_transferable_data_classes";
	public static final String EXTRA_TRANSFER_CLASS = "com.zenlerio.jio.jioswitch.transfer_class";
	public static final String EXTRA_TRANSFER_RESTART = "com.zenlerio.jio.jioswitch.transfer_restart";
	public static final String EXTRA_TRANSFER_BROKEN = "com.zenlerio.jio.jioswitch.transfer_broken";
	public static final String EXTRA_TRANSFER_SKIP = "com.zenlerio.jio.jioswitch.transfer_skip";
	public static final String EXTRA_TRANSFER_TYPE = "com.zenlerio.jio.jioswitch.transfer_type";
	
	/**
	 * These two key names end in "local_apps_sent" and "local_apps_available", which differ from
	 * the constant names.
	 */
	public static final String EXTRA_APPS_TRANSFERRED = "com.zenlerio.jio.jioswitch.local_apps_sent";
	public static final String EXTRA_TRANSFERRED_APPS_AVAILABLE = "com.zenlerio.jio.jioswitch.local_apps_available";

	public static final String EXTRA_MEASURED_DATA_RATE = "com.zenlerio.jio.jioswitch.measured_data_rate";
	public static final String EXTRA_ESTIMATED_TRANSFER_TIME = "com.zenlerio.jio.jioswitch.estimated_transfer_time";
	
	public static final String EXTRA_WIFI_SSID = "com.zenlerio.jio.jioswitch.ssid";

	/**
	 * SCREEN_HEAVY and TRANSFER_CLASS_HEAVY both equal 1, but they are separate codes with
	 * different uses.
	 */
	public static final int SCREEN_HEAVY = 1;

	/** Light data classes to transfer */
	public static final int TRANSFER_CLASS_LIGHT = 0;
	/** Heavy (media) data classes to transfer */
	public static final int TRANSFER_CLASS_HEAVY = 1;

	/**
	 * Row positions in the list view run from 0 to 14, with the peer-info row first. These are
	 * list positions only; nothing here links them to the data-type codes in instantiateManager.
	 */
	public static final int LIST_VIEW_ROW_INDEX_PEER_INFO = 0;
	public static final int LIST_VIEW_ROW_INDEX_ACCOUNT = 1;
	public static final int LIST_VIEW_ROW_INDEX_CONTACT_GROUPS = 2;
	public static final int LIST_VIEW_ROW_INDEX_CONTACTS = 3;
	public static final int LIST_VIEW_ROW_INDEX_CONTACT_RINGTONE = 4;
	public static final int LIST_VIEW_ROW_INDEX_CALENDAR = 5;
	public static final int LIST_VIEW_ROW_INDEX_REMINDER = 6;
	public static final int LIST_VIEW_ROW_INDEX_DOCUMENT = 7;
	public static final int LIST_VIEW_ROW_INDEX_MESSAGE = 8;
	public static final int LIST_VIEW_ROW_INDEX_CALLLOG = 9;
	public static final int LIST_VIEW_ROW_INDEX_SETTING = 10;
    public static final int LIST_VIEW_ROW_INDEX_APPS = 11;
    public static final int LIST_VIEW_ROW_INDEX_AUDIO = 12;
    public static final int LIST_VIEW_ROW_INDEX_PHOTO = 13;
    public static final int LIST_VIEW_ROW_INDEX_VIDEO = 14;

	/** This device is sending */
	public static final int TRANSFER_TYPE_SENDING = 0;
	/** This device is receiving */
	public static final int TRANSFER_TYPE_RECEIVING = 1;
	/** Recommended apps list */
	public static final int RECOMMENDED_APPS = 2;
}
