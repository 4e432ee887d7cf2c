package com.zenlerio.jio.jioswitch.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;

public class GpsUtils
{
  protected String logTag = "GpsUtils";
  private Context context;
  private LocationManager locationManager;
  private com.google.android.gms.location.i locationClient;
  private LocationRequest locationRequest;
  private com.google.android.gms.location.d_2 settingsRequest;
  
  /**
   * When GPS is off, the context must be an Activity, because enableLocation casts it for the
   * settings check and the toast.
   */
  public GpsUtils(Context context)
  {
    this.context = context;
    this.locationManager = ((LocationManager)context.getSystemService("location"));
    this.locationClient = com.google.android.gms.location.c_2.a(context);
    this.locationRequest = LocationRequest.c();
    this.locationRequest.a(100);
    this.locationRequest.b(10000L);
    this.locationRequest.a(2000L);
    com.google.android.gms.location.d_2.a_2 builder = new com.google.android.gms.location.d_2.a_2();
    builder.a(this.locationRequest);
    this.settingsRequest = builder.a();
    builder.a(true);
  }
  
  public void enableLocation(final GpsStateListener listener)
  {
    // If GPS is already on, the settings check is skipped and the listener is told true at once.
    if (this.locationManager.isProviderEnabled("gps")) {
      if (listener != null) {
        listener.onResult(true);
      }
    }
    else
    {
      c.c.a.b.h.h_2<com.google.android.gms.location.e_2> task = this.locationClient.a(this.settingsRequest);
      // The listener only ever receives true. A failed check either prompts the user or shows a
      // long toast, and never calls the listener.
      task.a((Activity)this.context, new c.c.a.b.h.e_2<com.google.android.gms.location.e_2>()
      {
        @Override
        @SuppressLint({"MissingPermission"})
        public void a(com.google.android.gms.location.e_2 response)
        {
          if (listener != null) {
            listener.onResult(true);
          }
        }
      });
      task.a((Activity)this.context, new c.c.a.b.h.d_2()
      {
        @Override
        public void a(Exception exception)
        {
          // Status codes other than 6 and 8502 end here with no callback and no message.
          int statusCode = ((com.google.android.gms.common.api.b_2)exception).a();
          if (statusCode == 6)
          {
            // resolution required: ask the user to turn location on
            try
            {
              ((com.google.android.gms.common.api.i)exception).a((Activity)GpsUtils.this.context, 1001);
            }
            catch (IntentSender.SendIntentException ignored) {}
          }
          else if (statusCode == 8502)
          {
            // settings change unavailable
            Log.e(GpsUtils.this.logTag, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
            Toast.makeText((Activity)GpsUtils.this.context, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", 1).show();
          }
        }
      });
    }
  }
  
  public static abstract interface GpsStateListener
  {
    public abstract void onResult(boolean enabled);
  }
}
