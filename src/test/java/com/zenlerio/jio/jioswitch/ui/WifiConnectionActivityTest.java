package com.zenlerio.jio.jioswitch.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.WifiNetwork;
import com.zenlerio.jio.jioswitch.ui.fragments.WifiPasswordDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionActivityTest {

    private static ScanResult network(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:0" + level % 10;
        result.level = level;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return result;
    }

    @Test
    public void onlyBoxesAndDeviceHotspotsAreOffered() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                network("HomeRouter", -40), network("JioSwitchBox-12", -50), network("JSA-Pixel", -60))));

        ActivityController<WifiConnectionActivity> controller = Robolectric.buildActivity(WifiConnectionActivity.class).setup();
        WifiConnectionActivity activity = controller.get();
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> offered = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            offered.add(((WifiNetwork) adapter.getItem(i)).getSsid());
        }
        Collections.sort(offered);
        // each scan result starts a thread that scans again 3 s later while the screen is shown: stop it,
        // so that no scan of this test reaches the next one
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("JSA-Pixel", "JioSwitchBox-12"), offered);
    }

    private static void pressNetwork(Activity activity, String ssid) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((WifiNetwork) list.getAdapter().getItem(i)).getSsid().equals(ssid)) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
    }

    @Test
    public void aNetworkJoinedWithAPasswordIsSavedQuotedAndJoinedAgainAsSaved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_NETWORK_STATE);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(network("HomeWifi", -40))));

        ActivityController<ThirdPartyWiFiActivity> join = Robolectric.buildActivity(ThirdPartyWiFiActivity.class).setup();
        pressNetwork(join.get(), "HomeWifi");
        shadowOf(Looper.getMainLooper()).idle();
        WifiPasswordDialog dialog = (WifiPasswordDialog) join.get().getSupportFragmentManager().findFragmentByTag("WifiPasswordInputDialogFragment");
        ((EditText) dialog.getView().findViewById(R.id.passwordEditText)).setText("secret12");
        dialog.getView().findViewById(R.id.continueButton).performClick();
        join.pause().stop().destroy();
        WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"HomeWifi\"", saved.SSID);
        assertEquals(0, saved.networkId);

        // the saved network, id 0, is joined again from the list
        wifi.disableNetwork(0);
        ActivityController<WifiConnectionActivity> controller = Robolectric.buildActivity(WifiConnectionActivity.class,
                new Intent().putExtra("com.zenlerio.jio.jioswitch.open_networks_accepted", true)).setup();
        controller.get().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        pressNetwork(controller.get(), "HomeWifi");
        controller.pause().stop().destroy();
        assertTrue(shadowOf(wifi).isNetworkEnabled(0));
    }

    private static int scanResultReceiversAfterAPauseAndResume(Class<? extends Activity> screen) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        controller.pause().resume();
        int receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size();
        controller.pause().stop().destroy();
        return receivers;
    }

    @Test
    public void theJoinScreenResumedAgainListensForScanResultsOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_NETWORK_STATE);
        assertEquals(1, scanResultReceiversAfterAPauseAndResume(ThirdPartyWiFiActivity.class));
    }

    @Test
    public void theJoinScreenAllowedLocationAtItsPromptListensForScanResultsOnce() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ActivityController<ThirdPartyWiFiActivity> controller = Robolectric.buildActivity(ThirdPartyWiFiActivity.class).setup();
        // the prompt pauses the screen; its answer (request code 100) comes before the screen resumes
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_NETWORK_STATE);
        controller.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        int receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size();
        controller.pause().stop().destroy();
        assertEquals(1, receivers);
    }

    @Test
    public void theConnectionScreenResumedAgainListensForScanResultsOnce() {
        assertEquals(1, scanResultReceiversAfterAPauseAndResume(WifiConnectionActivity.class));
    }

    @Test
    public void backOnTheJoinScreenBeforeLocationIsAllowedFinishesIt() {
        ActivityController<ThirdPartyWiFiActivity> controller = Robolectric.buildActivity(ThirdPartyWiFiActivity.class).setup();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    private static int listsAfterAScanResultWhileTheFirstIsPending(Class<? extends FragmentActivity> screen) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // unlike setup(), resume() leaves the main looper unrun: onResume's list still waits when the scan result comes
        ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen).create().start().resume();
        controller.get().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        int lists = controller.get().getSupportFragmentManager().getBackStackEntryCount();
        controller.pause().stop().destroy();
        return lists;
    }

    @Test
    public void aScanResultWhileTheFirstListIsPendingAddsNoSecondList() {
        assertEquals(1, listsAfterAScanResultWhileTheFirstIsPending(WifiConnectionActivity.class));
    }

    @Test
    public void aScanResultWhileTheJoinScreensFirstListIsPendingAddsNoSecondList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_NETWORK_STATE);
        assertEquals(1, listsAfterAScanResultWhileTheFirstIsPending(ThirdPartyWiFiActivity.class));
    }
}
