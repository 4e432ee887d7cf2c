package com.zenlerio.jio.jioswitch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher leads to the tutorial on the first run and to the home screen after it; the
 * tutorial ends on the home screen, whose Send opens the sender's selection screen and which keeps
 * the store code that its screen hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    /**
     * An optional upgrade that was checked less than a day ago is not asked for again, so the
     * splash moves on 2 s after it resumes.
     */
    private Intent nextAfterSplash() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        JioSwitchApplication.getPreferences().edit().putBoolean("upgrade", true).putBoolean("mandatory", false)
                .putInt("version", version).putLong("server_call_time", System.currentTimeMillis()).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensTutorialOnFirstRunAndHomeAfter() throws Exception {
        assertEquals(TutorialActivity.class.getName(), nextAfterSplash().getComponent().getClassName());

        JioSwitchApplication.getPreferences().edit().putBoolean("tutorial_activity_seen", true).commit();
        assertEquals(StartActivity.class.getName(), nextAfterSplash().getComponent().getClassName());
    }

    @Test
    public void tutorialEndsOnHomeAndIsNotShownAgain() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.bottom_note).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(JioSwitchApplication.getPreferences().getBoolean("tutorial_activity_seen", false));
    }

    @Test
    public void sendOnHomeOpensSenderSelection() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SenderListMergeClassesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("com.zenlerio.jio.jioswitch.transfer_type", -1));
    }

    @Test
    public void storeCodeFromItsScreenIsKeptOnHome() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.openStoreCodeActivity("");
        Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(StoreCodeActivity.class.getName(), request.getComponent().getClassName());

        shadowOf(start).receiveResult(request, 7, new Intent().putExtra("StoreCodeId", "S42"));
        assertEquals("S42", JioSwitchApplication.getStringPreference("StoreCodeId", ""));
    }
}
