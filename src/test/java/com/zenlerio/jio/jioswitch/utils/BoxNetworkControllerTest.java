package com.zenlerio.jio.jioswitch.utils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BoxNetworkControllerTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void tellsTheBoxThatThisDeviceUsesIt() throws Exception {
        server.start();
        BoxNetworkController.getInstance().signalBoxUsage(true);
        List<JSONObject> seen = server.server.getReceived("/webapi.php");
        for (int i = 0; i < 100 && seen.isEmpty(); i++) {
            Thread.sleep(100);
            seen = server.server.getReceived("/webapi.php");
        }
        // the HTTP client may send an idempotent GET again on a dropped connection: each copy is the same report
        assertFalse(seen.isEmpty());
        for (JSONObject report : seen) {
            assertEquals("true", report.getString("usebox"));
            assertEquals("android", report.getString("os"));
        }
    }
}
