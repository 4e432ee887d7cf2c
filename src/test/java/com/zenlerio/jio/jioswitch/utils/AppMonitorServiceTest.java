package com.zenlerio.jio.jioswitch.utils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void offerViewIsPostedToTheServer() throws Exception {
        server.start();
        AppMonitorService service = Robolectric.buildService(AppMonitorService.class).create().get();
        service.recordOfferView(1, 11);
        List<JSONObject> posted = server.server.getReceived("/snw/mob/useractions");
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            Thread.sleep(100);
            posted = server.server.getReceived("/snw/mob/useractions");
        }
        assertEquals(1, posted.size());
        JSONObject action = posted.get(0).getJSONArray("userActions").getJSONObject(0);
        assertEquals("V", action.getString("activityType"));
        assertEquals(11, action.getJSONArray("offersView").getJSONObject(0).getInt("offerId"));
    }
}
