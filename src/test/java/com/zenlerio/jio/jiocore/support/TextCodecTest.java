package com.zenlerio.jio.jiocore.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextCodecTest {

    /** The hotspot name one phone makes, as the other phone reads it from a scan. */
    @Test
    public void deviceNameAndPictureRoundTripThroughTheHotspotName() {
        String ssid = JioReplicationEngine.getAndroidHotspotName(false);
        assertTrue(ssid, ssid.length() <= 32 && ssid.matches("[A-Za-z0-9_-]+"));
        int picture = JioReplicationEngine.getLocalDevice().resolveIconIndex(false);
        assertEquals(JioReplicationEngine.generateDeviceName(false, 1) + " (" + picture + ")", JioSwitchApplication.getWifiSsidInfo(ssid, false));
        assertEquals(picture, JioSwitchApplication.parseTrailingDigit(ssid));
        assertEquals("Añil phone", TextCodec.decode(TextCodec.encode("Añil phone")));
    }
}
