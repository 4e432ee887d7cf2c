/*
 * Singleton that lazily builds one Google Analytics tracker from the global_tracker XML
 * configuration, with exception reporting turned on. Every getInstance call replaces the stored
 * context. getTracker uses whichever context was passed most recently at the moment it first
 * builds the tracker.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zenlerio.jio.jioswitch.R;

public class TrackerManager
{
  private static Context appContext;
  private static TrackerManager instance = null;
  private Tracker tracker = null;
  
  private TrackerManager() {}
  
  public static TrackerManager getInstance(Context context)
  {
    if (instance == null) {
      instance = new TrackerManager();
    }
    appContext = context;
    return instance;
  }
  
  /**
   * Turns on automatic activity tracking, creating the tracker first if needed.
   */
  public void enableTracking()
  {
    if (this.tracker == null) {
      this.tracker = getTracker();
    }
    this.tracker.enableAutoActivityTracking(true);
  }
  
  /**
   * Synchronized so that concurrent first calls build only one tracker.
   */
  public synchronized Tracker getTracker()
  {
    if (this.tracker == null)
    {
      this.tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.global_tracker);
      this.tracker.enableExceptionReporting(true);
    }
    return this.tracker;
  }
}
