package com.zenlerio.jio.jioswitch.ui;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlerio.jio.jiocore.model.OfferObject;
import com.zenlerio.jio.jioswitch.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsumerOfferActivityTest {

    @Test
    public void launchingTheOfferCopiesTheCouponAndAnnouncesTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName partner = new ComponentName("com.example.partner", "com.example.partner.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(partner);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(partner, launcher);
        final List<Intent> announced = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("com.zenlerio.jio.jioswitch.APP_ACTIVATED"));

        Intent start = new Intent()
                .putExtra("org.reliance.jio.APP_ID", 5)
                .putExtra("org.reliance.jio.APP_PACKAGE_NAME", "com.example.partner")
                .putExtra("org.reliance.jio.OFFER", (android.os.Parcelable) new OfferObject(new JSONObject("{\"offerId\":9,\"offerCode\":\"SAVE10\"}")));
        ConsumerOfferActivity activity = Robolectric.buildActivity(ConsumerOfferActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.launchAppButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(partner, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(1, announced.size());
        assertEquals(9, announced.get(0).getIntExtra("OFFER_ID", -1));
        assertEquals("com.example.partner", announced.get(0).getStringExtra("APP_PACKAGE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAppWithoutALauncherEntryLeavesTheOfferOpen() throws Exception {
        Intent start = new Intent()
                .putExtra("org.reliance.jio.APP_ID", 5)
                .putExtra("org.reliance.jio.APP_PACKAGE_NAME", "com.example.nolauncher")
                .putExtra("org.reliance.jio.OFFER", (android.os.Parcelable) new OfferObject(new JSONObject("{\"offerId\":9,\"offerCode\":\"SAVE10\"}")));
        ConsumerOfferActivity activity = Robolectric.buildActivity(ConsumerOfferActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.launchAppButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNewOfferDeliveredToTheOpenScreenLaunchesItsOwnApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName second = new ComponentName("com.example.second", "com.example.second.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(second);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(second, launcher);

        Intent first = new Intent()
                .putExtra("org.reliance.jio.APP_ID", 5)
                .putExtra("org.reliance.jio.APP_PACKAGE_NAME", "com.example.partner")
                .putExtra("org.reliance.jio.OFFER", (android.os.Parcelable) new OfferObject(new JSONObject("{\"offerId\":9,\"offerCode\":\"SAVE10\"}")));
        ActivityController<ConsumerOfferActivity> controller = Robolectric.buildActivity(ConsumerOfferActivity.class, first).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = new Intent()
                .putExtra("org.reliance.jio.APP_ID", 6)
                .putExtra("org.reliance.jio.APP_PACKAGE_NAME", "com.example.second")
                .putExtra("org.reliance.jio.OFFER", (android.os.Parcelable) new OfferObject(new JSONObject("{\"offerId\":11,\"offerCode\":\"NEW20\"}")));
        controller.pause().newIntent(next).resume();
        shadowOf(Looper.getMainLooper()).idle();
        ConsumerOfferActivity activity = controller.get();
        activity.findViewById(R.id.launchAppButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("NEW20", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(second, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
