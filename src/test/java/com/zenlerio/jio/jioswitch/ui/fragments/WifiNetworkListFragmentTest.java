package com.zenlerio.jio.jioswitch.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.WifiNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkListFragmentTest {

    /** Picks a network as WifiConnectionActivity does. */
    public static class Host extends FragmentActivity implements WifiNetworkListFragment.OnNetworkSelectedListener {
        WifiNetwork picked;

        @Override
        public void onNetworkSelected(WifiNetwork network) {
            picked = network;
        }
    }

    private WifiNetwork network(String ssid, int networkId) {
        return network(ssid, networkId, -50);
    }

    private WifiNetwork network(String ssid, int networkId, int level) {
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = "02:00:00:00:00:0" + ssid.length();
        scan.capabilities = "[WPA2-PSK-CCMP]";
        scan.level = level;
        WifiNetwork network = new WifiNetwork();
        network.readScanResult(scan);
        network.setNetworkId(networkId);
        return network;
    }

    private String status(View row) {
        return ((TextView) row.findViewById(R.id.configStatus)).getText().toString();
    }

    @Test
    public void marksSavedNetworksAndReportsThePickedOne() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ArrayList<WifiNetwork> networks = new ArrayList<>();
        networks.add(network("HomeNet", 3));
        networks.add(network("Cafe", -1));
        WifiNetworkListFragment fragment = WifiNetworkListFragment.newInstance(null, networks, null, null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = fragment.getView().findViewById(android.R.id.list);
        View home = list.getAdapter().getView(0, null, list);
        View cafe = list.getAdapter().getView(1, null, list);
        assertEquals(host.getString(R.string.network_remembered), status(home));
        assertEquals(host.getString(R.string.network_not_logged_in), status(cafe));

        cafe.performClick();
        assertSame(networks.get(1), host.picked);
    }

    @Test
    public void showsTheSelectedSavedNetworkAsRememberedWhenNotConnected() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ArrayList<WifiNetwork> networks = new ArrayList<>();
        networks.add(network("HomeNet", 3));
        WifiNetworkListFragment fragment = WifiNetworkListFragment.newInstance(null, networks, null, networks.get(0));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = fragment.getView().findViewById(android.R.id.list);
        View home = list.getAdapter().getView(0, null, list);
        assertEquals(host.getString(R.string.network_remembered), status(home));
    }

    @Test
    public void eachRowShowsItsNetworksSignalStrength() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ArrayList<WifiNetwork> networks = new ArrayList<>();
        networks.add(network("Near", -1, -20));
        networks.add(network("Far", -1, -60));
        WifiNetworkListFragment fragment = WifiNetworkListFragment.newInstance(null, networks, null, null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int row = 0; row < 2; row++) {
            ImageView signal = list.getAdapter().getView(row, null, list).findViewById(R.id.signalLevel);
            assertEquals(row == 0 ? R.drawable.wifi_full_signal : R.drawable.wifi_low_signal,
                    shadowOf(signal.getDrawable()).getCreatedFromResId());
        }
    }
}
