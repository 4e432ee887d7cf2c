package com.zenlerio.jio.jioswitch.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.zenlerio.jio.jiocore.StoragePaths;
import com.zenlerio.jio.jiocore.model.AppObject;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.AppMonitorService;
import com.zenlerio.jio.jioswitch.utils.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class JioAppsListActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** data.json lists Notes and Planner, which needs a newer Android (minOsRev 99) than this one. */
    @Test
    public void recommendedListShowsTheAppsThatFitAndInstallHandsTheCheckedFileToTheInstaller() throws Exception {
        server.start();
        // a phone's storage: mounted, with room, its public folders under the storage directory
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(StoragePaths.transferDir.getParentFile().getParentFile().toPath());
        ShadowStatFs.registerStats(StoragePaths.transferDir, 100, 100, 100);
        AppMonitorService service = Robolectric.buildService(AppMonitorService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AppMonitorService.class), service.onBind(null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JioAppsListActivity.class)
                .putExtra("com.zenlerio.jio.jioswitch.which_app_list", 2);
        JioAppsListActivity screen = Robolectric.buildActivity(JioAppsListActivity.class, intent).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && (list == null || list.getChildCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            list = screen.findViewById(android.R.id.list);
        }
        assertEquals(1, list.getAdapter().getCount());
        AppObject notes = (AppObject) list.getAdapter().getItem(0);
        assertEquals("Notes", notes.getName());

        list.getChildAt(0).findViewById(R.id.installButton).performClick();
        Intent installer = null;
        for (int i = 0; i < 100 && installer == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(4, notes.getState()); // downloaded and its SHA-256 matched (8 when not)
    }
}
