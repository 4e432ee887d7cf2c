package com.zenlerio.jio.jioswitch.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jiocore.model.OfferObject;
import com.zenlerio.jio.jiocore.utils.sms.ComposeSmsActivity;
import com.zenlerio.jio.jioswitch.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Every activity of the manifest opens with its layout, given what the app hands it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    @Test
    public void everyActivityOpensWithItsLayout() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<String>();
        for (ActivityInfo info : activities) {
            try {
                Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intentFor(info.name)).setup().get();
                ShadowLooper.idleMainLooper();
                // the default SMS app's compose screen is a placeholder with no layout
                if (!(activity instanceof ComposeSmsActivity) && ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 0) {
                    failed.add(info.name + ": no layout");
                }
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            } finally {
                SharingState.setSharingEnabled(false);
            }
        }
        assertEquals("", String.join("\n", failed));
    }

    /** The intent that the app starts the activity with. */
    private static Intent intentFor(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (name.equals(JioSnwFileShareActivity.class.getName())) {
            // the web share's Receive
            WebShareSelectionActivity selection = Robolectric.buildActivity(WebShareSelectionActivity.class).setup().get();
            selection.findViewById(R.id.receiveButton).performClick();
            return shadowOf(selection).getNextStartedActivity();
        }
        Intent intent = new Intent().setClassName(app, name);
        if (name.equals(ConsumerOfferActivity.class.getName())) {
            // an offer of a partner app, as AppMonitorService shows it
            intent.putExtra("org.reliance.jio.APP_ID", 1).putExtra("org.reliance.jio.APP_NAME", "Notes")
                    .putExtra("org.reliance.jio.APP_PACKAGE_NAME", "com.example.notes")
                    .putExtra("org.reliance.jio.OFFER", (Parcelable) new OfferObject(new JSONObject(
                            "{\"offerId\":11,\"appId\":1,\"offerShortDesc\":\"1 month free\",\"offerCode\":\"NOTES-1\"}")));
        }
        return intent;
    }
}
