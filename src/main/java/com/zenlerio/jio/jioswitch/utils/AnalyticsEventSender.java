/*
 * Builds a Google Analytics event hit from a category, an action and an optional label, and sends
 * it through the tracker that TrackerManager supplies. A lazily created singleton holds no state
 * of its own. sendEvents checks its input, logs the built hit, hands it to the tracker and reports
 * success by comparing the hit map's size with the number of fields it set.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.util.Arrays;
import java.util.Map;

public class AnalyticsEventSender
{
  private static AnalyticsEventSender instance = null;
  private static final FileLogger logger = FileLogger.getInstance();
  
  private AnalyticsEventSender() {}
  
  public static AnalyticsEventSender getInstance()
  {
    if (instance == null) {
      instance = new AnalyticsEventSender();
    }
    return instance;
  }
  
  // values: category, action and an optional label
  public boolean sendEvents(String[] eventValues, Context context)
  {
    if ((eventValues != null) && (context != null))
    {
      // Counts the fields set on the hit. It starts at 2 for category and action and becomes 3
      // when a non-empty label is added.
      int valueCount = 2;
      if ((eventValues.length >= 2) && (!eventValues[0].isEmpty()) && (!eventValues[1].isEmpty()))
      {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(eventValues[0], eventValues[1]);
        if ((eventValues.length > 2) && (!eventValues[2].isEmpty())) {
          eventBuilder.setLabel(eventValues[2]);
          valueCount = 3;
        }
        Map event = eventBuilder.build();
        logger.debug("GoogleAnalyticsEventListener", "sendEvents: " + event);
        TrackerManager.getInstance(context).getTracker().send(event);
        // The result is true only when the map holds one entry more than the fields set. For
        // example, a category and action alone expect a size of 3, and adding a label expects 4.
        return event.size() == valueCount + 1;
      }
      logger.error("GoogleAnalyticsEventListener", "sendEvents: we do NOT record events without valid category and action values, label is optional .. " + Arrays.toString(eventValues));
    }
    return false;
  }
}
