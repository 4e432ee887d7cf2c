package scratchpolish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.view.View;

import com.zenlerio.jio.jiocore.hotspot.SharingState;
import com.zenlerio.jio.jiocore.model.OfferObject;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.ConsumerOfferActivity;
import com.zenlerio.jio.jioswitch.ui.JioSnwFileShareActivity;
import com.zenlerio.jio.jioswitch.ui.WebShareSelectionActivity;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Scratch: draws every activity to /tmp/polish-shots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotAllTest {
    @Test
    public void shots() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String only = System.getProperty("shot.only", "");
        ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            String simple = info.name.substring(info.name.lastIndexOf('.') + 1);
            if (!only.isEmpty() && !only.contains(simple)) continue;
            try {
                Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intentFor(info.name)).setup().get();
                ShadowLooper.idleMainLooper();
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("/tmp/polish-shots/" + simple + ".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Throwable e) {
                System.out.println("SHOTFAIL " + info.name + ": " + e);
            } finally {
                SharingState.setSharingEnabled(false);
            }
        }
    }

    private static Intent intentFor(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (name.equals(JioSnwFileShareActivity.class.getName())) {
            WebShareSelectionActivity selection = Robolectric.buildActivity(WebShareSelectionActivity.class).setup().get();
            selection.findViewById(R.id.receiveButton).performClick();
            return shadowOf(selection).getNextStartedActivity();
        }
        Intent intent = new Intent().setClassName(app, name);
        if (name.equals(ConsumerOfferActivity.class.getName())) {
            intent.putExtra("org.reliance.jio.APP_ID", 1).putExtra("org.reliance.jio.APP_NAME", "Notes")
                    .putExtra("org.reliance.jio.APP_PACKAGE_NAME", "com.example.notes")
                    .putExtra("org.reliance.jio.OFFER", (Parcelable) new OfferObject(new JSONObject(
                            "{\"offerId\":11,\"appId\":1,\"offerShortDesc\":\"1 month free\",\"offerCode\":\"NOTES-1\"}")));
        }
        return intent;
    }
}
