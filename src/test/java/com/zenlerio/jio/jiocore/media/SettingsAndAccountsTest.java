package com.zenlerio.jio.jiocore.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zenlerio.jio.jiocore.model.JsonItem;
import com.zenlerio.jio.jiocore.model.WifiSettings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAccountsTest {

    @Test
    public void receivedWifiNetworkIsAddedDisabledAndSenderCountsIt() throws Exception {
        JSONObject json = new JSONObject().put("setting.wifi.ssid", "\"Home\"").put("setting.wifi.priority", 3);
        for (String key : new String[] { "authalgorithms", "groupciphers", "keymanagment", "pairwiseciphers", "protocols" }) {
            json.put("setting.wifi.allowed." + key, "{1}");
        }
        new WifiSettingsTransfer().onObjectReceived(new WifiSettings(json));

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Home\"", networks.get(0).SSID);
        final int[] counted = new int[1];
        new WifiSettingsTransfer().countItems((type, items, bytes) -> counted[0] = items);
        assertEquals(1, counted[0]);
    }

    @Test
    public void senderCountsTheDeviceAccountsAndReceiverKeepsThem() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ada@example.com", "com.example"));
        AccountTransferTask sender = new AccountTransferTask();
        final int[] counted = new int[1];
        sender.countItems((type, items, bytes) -> counted[0] = items);
        assertEquals(1, counted[0]);

        AccountTransferTask receiver = new AccountTransferTask();
        receiver.onObjectReceived(new JsonItem(new JSONObject().put("key.account.name", "ada@example.com")));
        assertEquals("ada@example.com", receiver.mJioAccounts.get(0).getString("key.account.name"));
    }
}
