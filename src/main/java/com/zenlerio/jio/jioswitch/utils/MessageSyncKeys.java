/*
 * Key strings for message sync values: the newest and oldest message timestamps, plus flags for
 * search completed and database updated.
 */
package com.zenlerio.jio.jioswitch.utils;

public class MessageSyncKeys
{
  public static String maxMsgTimestampKey = "max_msg_timestamp";
  public static String minMsgTimestampKey = "min_msg_timestamp";
  public static String searchCompletedKey = "is_search_completed";
  public static String dbUpdatedKey = "is_db_updated";
}
