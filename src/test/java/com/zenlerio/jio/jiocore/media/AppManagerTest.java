package com.zenlerio.jio.jiocore.media;

import static org.junit.Assert.assertTrue;

import com.zenlerio.jio.jiocore.model.AppObject;

import java.io.FileInputStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    @Test
    public void receivedAppIsKeptInTheReceivedAppsFile() throws Exception {
        new AppManager().onObjectReceived(new AppObject(new JSONObject().put("appPackage", "com.example.game")
                .put("appName", "Game")));

        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("received_apps.json");
                Scanner text = new Scanner(in).useDelimiter("\\A")) {
            assertTrue(text.next().contains("com.example.game"));
        }
    }
}
