package com.zenlerio.jio.jiocore.messaging;

import static org.junit.Assert.assertEquals;

import com.zenlerio.jio.jiocore.model.PeerDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonMessageParserTest {

    @Test
    public void peerMessagesReachTheTransportCallbacks() throws Exception {
        List<String> calls = new ArrayList<>();
        TransferCallbacks callbacks = (TransferCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TransferCallbacks.class}, (p, m, a) -> {
                    if (a != null && a[0] instanceof PeerDevice) {
                        PeerDevice d = (PeerDevice) a[0];
                        calls.add(m.getName() + " " + d.getProfileName() + " " + d.getWifiDirectNameValue() + " " + a[1]);
                    } else {
                        calls.add(m.getName() + " " + (a == null ? "" : Arrays.toString(a)));
                    }
                    return null;
                });
        JsonMessageParser parser = new JsonMessageParser(callbacks);

        PeerDevice me = new PeerDevice("Acme", "A1", "uuid-1");
        me.setProfileName("Asha");
        JSONObject connect = new JSONObject().put("methodName", "connect").put("methodArguments", new JSONArray())
                .put("fromDevice", me.toJsonObject());
        parser.parse(connect);
        parser.parse(new JSONObject(connect.toString()).put("methodReturn", new JSONArray()));
        parser.parse(new JSONObject().put("methodName", "requestFile").put("methodArguments", new JSONArray()
                .put(new JSONObject().put("methodArgumentType", "STRING").put("methodArgumentValue", "/sdcard/a.jpg"))
                .put(new JSONObject().put("methodArgumentType", "LONG").put("requestedFileOffset", 42))));
        parser.parse(new JSONObject().put("methodName", "endTransfer"));

        assertEquals(Arrays.asList("onConnectionResult Asha null true", "onConnectionResult Asha null false",
                "sendFile [/sdcard/a.jpg, 42]", "onTransferEnded "), calls);
    }
}
