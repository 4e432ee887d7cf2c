/*
 * Makes sure the GPS provider is on before location work starts. The constructor prepares one
 * high-accuracy settings request. enableLocation reports true at once if GPS is already enabled.
 * Otherwise it asks Play services to check the location settings, calls the listener on success,
 * and on a resolvable failure shows the system dialog. The context must be an Activity, because
 * the task listeners, the dialog and the toast are all tied to it.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GpsUtils
{
  protected String logTag = "GpsUtils";
  private Context context;
  private LocationManager locationManager;
  private SettingsClient locationClient;
  private LocationRequest locationRequest;
  private LocationSettingsRequest settingsRequest;
  
  public GpsUtils(Context context)
  {
    this.context = context;
    // Used only for the direct check of the GPS provider in enableLocation.
    this.locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
    this.locationClient = LocationServices.getSettingsClient(context);
    this.locationRequest = LocationRequest.create();
    this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // These intervals of 10 seconds and a 2-second fastest only shape the settings check. No
    // location updates are requested here.
    this.locationRequest.setInterval(10000L);
    this.locationRequest.setFastestInterval(2000L);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    builder.addLocationRequest(this.locationRequest);
    // The settings request is built once and reused for every check.
    this.settingsRequest = builder.build();
    builder.setAlwaysShow(true);
  }
  
  public void enableLocation(final GpsStateListener listener)
  {
    if (this.locationManager.isProviderEnabled("gps")) {
      if (listener != null) {
        listener.onResult(true);
      }
    }
    else
    {
      Task<LocationSettingsResponse> task = this.locationClient.checkLocationSettings(this.settingsRequest);
      // Listeners registered against the activity are removed when it stops, so a result that
      // arrives after that is not delivered.
      task.addOnSuccessListener((Activity)this.context, new OnSuccessListener<LocationSettingsResponse>()
      {
        @Override
        @SuppressLint({"MissingPermission"})
        public void onSuccess(LocationSettingsResponse response)
        {
          if (listener != null) {
            listener.onResult(true);
          }
        }
      });
      task.addOnFailureListener((Activity)this.context, new OnFailureListener()
      {
        @Override
        public void onFailure(Exception exception)
        {
          // Settings-check failures arrive as ApiException, and their status code selects the
          // branch below.
          int statusCode = ((ApiException)exception).getStatusCode();
          // Neither failure branch calls the listener. The dialog's outcome is delivered to the
          // activity's onActivityResult with request code 1001.
          if (statusCode == 6)
          {
            // resolution required: ask the user to turn location on
            try
            {
              ((ResolvableApiException)exception).startResolutionForResult((Activity)GpsUtils.this.context, 1001);
            }
            catch (IntentSender.SendIntentException ignored) {}
          }
          else if (statusCode == 8502)
          {
            // settings change unavailable
            Log.e(GpsUtils.this.logTag, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
            // The same message is logged and shown to the user, because the user has to change it
            // in system settings.
            Toast.makeText((Activity)GpsUtils.this.context, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }
  
  /**
   * In the code here it is only ever called with true. Failures are surfaced through the dialog or
   * the toast instead.
   */
  public static abstract interface GpsStateListener
  {
    public abstract void onResult(boolean enabled);
  }
}
