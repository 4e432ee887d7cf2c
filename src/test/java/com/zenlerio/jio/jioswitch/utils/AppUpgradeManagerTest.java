package com.zenlerio.jio.jioswitch.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** What the upgrade check tells its listener; the app itself is version 1. */
    private String check() throws Exception {
        final BlockingQueue<String> answer = new ArrayBlockingQueue<String>(1);
        AppUpgradeManager manager = new AppUpgradeManager(RuntimeEnvironment.getApplication());
        manager.setListener(new AppUpgradeManager.AppUpgradeListener() {
            public void onNoUpdate() {
                answer.add("none");
            }

            public void onUpgradeAvailable() {
                answer.add("upgrade");
            }

            public void onMandatoryUpdate() {
                answer.add("mandatory");
            }
        });
        manager.checkForApplicationUpdate();
        return answer.poll(60, TimeUnit.SECONDS);
    }

    @Test
    public void olderVersionIsOfferedTheUpgrade() throws Exception {
        server.start("latestVersion", 2);
        assertEquals("upgrade", check());
    }

    @Test
    public void currentVersionHasNoUpdate() throws Exception {
        server.start();
        assertEquals("none", check());
    }

    @Test
    public void versionBelowTheMinimumMustUpgrade() throws Exception {
        server.start("latestVersion", 3, "minimumVersion", 2);
        assertEquals("mandatory", check());
    }
}
