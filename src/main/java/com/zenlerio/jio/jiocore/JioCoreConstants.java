/*
 * Defines shared integer codes for data categories and device operating systems, plus the string
 * keys and format patterns used for group names, data dictionaries and device labels. Every member
 * is a compile-time constant with no behavior. Java inlines these values into the classes that use
 * them, so a changed value only takes effect once those classes are recompiled.
 */
package com.zenlerio.jio.jiocore;

public class JioCoreConstants {
    public static final int DATATYPE_UNKNOWN = 0;
    public static final int DATATYPE_ACCOUNT = 1;
    public static final int DATATYPE_CONTACT_GROUP = 2;
    public static final int DATATYPE_CONTACT = 3;
    public static final int DATATYPE_CONTACT_RINGTONE = 4;
    public static final int DATATYPE_REMINDER = 5;
    public static final int DATATYPE_CALENDAR_EVENT = 6;
    public static final int DATATYPE_DOCUMENT = 7;
    public static final int DATATYPE_MESSAGE = 8;
    public static final int DATATYPE_CALLLOG = 9;
    public static final int DATATYPE_SETTING = 10;
    public static final int DATATYPE_APPS = 11;
    public static final int DATATYPE_AUDIO = 12;
    public static final int DATATYPE_PHOTO = 13;
    public static final int DATATYPE_VIDEO = 14;
    /**
     * The codes are not contiguous. The calendar sub-types start at 20 and the playlist uses 30,
     * so an array indexed by these codes would need 31 slots.
     */
    public static final int DATATYPE_CALENDAR = 20;
    public static final int DATATYPE_CALENDAR_REMINDER = 21;
    public static final int DATATYPE_CALENDAR_ATTENDEE = 22;
    public static final int DATATYPE_AUDIO_PLAYLIST = 30;

    /**
     * The setup code 101 is declared before 100; callers compare the values, so the order of
     * declaration has no effect.
     */
    public static final int DATATYPE_PROGRESS_SETUP = 101;
    public static final int DATATYPE_CLASS_DEFINITION = 100;

    public static final int OS_TYPE_UNKNOWN = 0;
    public static final int OS_TYPE_IOS = 1;
    public static final int OS_TYPE_ANDROID = 2;
    public static final int OS_TYPE_WINDOWS = 3;
    public static final int OS_TYPE_NOKIA_ASHA = 4;
    public static final int OS_TYPE_BLACKBERRY = 5;
    public static final int OS_TYPE_SERIES_40 = 6;

    public static final String kGroupNameSeperator = ".";
    /**
     * The three characters are an apostrophe, a space and a question mark.
     */
    public static final String kGroupNameIllegalCharacters = "\' ?";
    public static final String kGroupNameUUIDPrefix = "_";

    /**
     * The separator "." and the "_" prefix are written literally into this pattern, so changing
     * kGroupNameSeperator or kGroupNameUUIDPrefix alone does not change IDs built from it. For
     * example, with "a", "b", "c" this format gives "a.b._c", and the display format gives "a b
     * (c)".
     */
    public static final String kGroupNameIDFormat = "%s.%s._%s";
    public static final String kGroupNameDisplayFormat = "%s %s (%s)";

    public static final String JioDataReceivedNotification = "jio.data.received.notification";

    // basic dictionary keys for data classes
    public static final String kDataTypeKey = "data.type";
    public static final String kDataCountKey = "data.count";
    public static final String kDataNameKey = "data.name";
    public static final String kDataBytesKey = "data.bytes";

    public static final String kDataSupported = "data.supported";
    public static final String kDataSelected = "data.selected";

    /**
     * For example, formatting "x" and "y" gives "x - y".
     */
    public static final String kDeviceLabelFormat = "%s - %s";

    public static final String KEY_SYSTEM_APPS = "System Apps";
}
