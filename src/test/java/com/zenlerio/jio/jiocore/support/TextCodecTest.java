package com.zenlerio.jio.jiocore.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlerio.jio.jiocore.JioReplicationEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextCodecTest {

    @Test
    public void deviceNameRoundTripsThroughTheHotspotName() {
        String ssid = JioReplicationEngine.getAndroidHotspotName(false);
        assertTrue(ssid, ssid.length() <= 32 && ssid.matches("[A-Za-z0-9_-]+"));
        String decoded = TextCodec.decode(ssid.substring(4));
        assertEquals(JioReplicationEngine.generateDeviceName(false, 1) + "|" + JioReplicationEngine.getLocalDevice().resolveIconIndex(false) + "|", decoded);
        assertEquals("Añil phone", TextCodec.decode(TextCodec.encode("Añil phone")));
    }
}
