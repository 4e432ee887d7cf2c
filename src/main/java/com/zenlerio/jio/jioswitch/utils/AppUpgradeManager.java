/*
 * Decides whether the installed app should be upgraded and reports one of three outcomes to a
 * listener: no update, optional upgrade or mandatory upgrade. checkForApplicationUpdate is the
 * entry point. It first checks a remote config switch, then the cached "upgrade", "mandatory" and
 * "version" preferences, and calls the server when the cache is absent, was written for another
 * version code, or is older than the configured interval. The server reply goes through
 * onUpdateResponse and saveUpdateFlags into preferences, then is read back and passed to
 * notifyUpdateStatus. setListener must be called before any check, because every outcome calls the
 * listener directly.
 */
package com.zenlerio.jio.jioswitch.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.config.RemoteConfigManager;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.network.NetworkManager;
import com.zenlerio.jio.jiocore.support.network.NetworkRequest;
import com.zenlerio.jio.jiocore.support.network.NetworkResponse;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpgradeManager {
    private static final FileLogger log = FileLogger.getInstance();
    private Context context;
    /**
     * Stays 0 if the package lookup fails, because the exception is only printed.
     */
    private int versionCode;
    AppUpgradeListener listener;

    public AppUpgradeManager(Context context){
        new Handler();
        try {
            this.context=context;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Defaults to false when nothing is stored, so on a first run the check goes straight to the
     * server.
     */
    private boolean isUpgradeFlagSet() {
        return JioSwitchApplication.getBooleanPreference("upgrade",false);
    }

    private boolean isMandatoryFlagSet() {
        return JioSwitchApplication.getBooleanPreference("mandatory",false);
    }

    private void clearUpgradeFlags(){
        JioSwitchApplication.recordBooleanPreference("upgrade",false);
        JioSwitchApplication.recordBooleanPreference("mandatory",false);

    }

    /**
     * Posts {"version": versionCode} with at most one retry. Only a 200 response with a non-null
     * body reaches onUpdateResponse; a 200 with an empty body or any other success status produces
     * no listener callback.
     */
    public void requestUpdateFromServer(){
        long startTime=System.currentTimeMillis();
        log.error("AppUpgrade","Start Time for request :"+ startTime);
        String updateUrl =  JioSwitchApplication.getServerUrl() + "/snw/clientappupgrade";
        log.debug("AppUpgrade", "getUpdateFromServer updateUrl: "+updateUrl);

        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("version", versionCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = jsonBody.toString();
        NetworkRequest request = new NetworkRequest(updateUrl, null, headerMap, body, new NetworkManager.ResponseListener() {
            @Override
            public void onFailure(String url, NetworkResponse response) {
                log.debug("AppUpgrade","getUpdateFromServer COULD NOT GET FROM SERVER!! HTTP "
                        + (response == null ? "-" : response.getStatusCode()) + " "
                        + (response != null ? response.getBody() : "-"));

                // A failure whose response exists but does not report isFailure() gives no
                // callback either.
                if(response == null || response.isFailure()) {
                    listener.onNoUpdate();
                }
                log.error("AppUpgrade","Time handleError: "+System.currentTimeMillis());

            }
            @Override
            public void onSuccess(String url, NetworkResponse response) {
                log.debug("AppUpgrade","getUpdateFromServer \"" + url
                        + "\" COMPLETED");
                if (response.getStatusCode() == 200) {

                    if (response.getBody() != null) {
                        onUpdateResponse(response.getBody());
                        log.debug("AppUpgrade", "getUpdateFromServer updateDetails: " + response.getBody());
                        log.error("AppUpgrade", "Time handleSuccess: :"+System.currentTimeMillis());

                    }
                }
            }
        });
        request.setMaxRetries(1);
        request.setRequestType(1);
        request.setBody(body);
        request.setMethod("POST");
        NetworkManager.getInstance().doPost(request);

    }

    /**
     * Stores the current epoch milliseconds under "server_call_time", the value that
     * checkForApplicationUpdate subtracts from the current time.
     */
    public void saveServerCallTime(){
        JioSwitchApplication.recordLongPreference("server_call_time",System.currentTimeMillis());
    }

    public void checkForApplicationUpdate(){
        // When the remote switch is off, the listener gets onNoUpdate and no preference or network
        // call happens.
        if (!RemoteConfigManager.getInstance().getBoolean("snw_check_for_update")){
            listener.onNoUpdate();
        }else {
            if (isUpgradeFlagSet()) {
                // Cached flags count only when saveUpdateFlags stored them for this same version
                // code.
                if(versionCode == JioSwitchApplication.getIntPreference("version",0)){
                    // A cached mandatory upgrade is reported at once, with no server call, until
                    // the stored flags change.
                    if (isMandatoryFlagSet()) {
                        notifyUpdateStatus(true,true);
                    }else{
                        long currentTime =System.currentTimeMillis();
                        long lastServerCallTime= JioSwitchApplication.getLongPreference("server_call_time",0L);
                        log.debug("AppUpgrade", "currentTime:" + currentTime + ", lastServerCall:" + lastServerCallTime + ", UPGRADE_CHECK_TIME_INTERVAL_MS:86400000");
                        // Example: last call at 1,000 and now 90,000,000 gives 89,999,000; the
                        // server is asked again only if this exceeds whatever getIntervalDays()
                        // returns.
                        long difference= currentTime-lastServerCallTime;
                        if(difference > JioSwitchApplication.getIntervalDays()){
                            requestUpdateFromServer();

                        }else{
                            long start= System.currentTimeMillis();
                            // Inside the interval the result is onNoUpdate even though the upgrade
                            // flag is set; only a fresh server response reports an optional
                            // upgrade.
                            notifyUpdateStatus(false,false);
                            long end= System.currentTimeMillis();
                            long elapsed=end-start;
                            log.error("AppUpgrade","Time elapsed for onApiSuccess: "+elapsed+":"+start+":"+System.currentTimeMillis());
                        }
                    }
                }else{
                    // The app version changed since the flags were stored, so they are stale
                    clearUpgradeFlags();
                    requestUpdateFromServer();
                }
            } else {
                // No upgrade flag is stored or it is false, so the server is always asked.
                long start= System.currentTimeMillis();
                requestUpdateFromServer();
                long end= System.currentTimeMillis();
                long elapsed=end-start;
                log.error("AppUpgrade","Time elapsed for checkForApplicationUpdate: "+elapsed+":"+start+":"+System.currentTimeMillis());

            }
        }
    }

    public void openPlayStorePage(){
        log.debug("AppUpgrade", "Package Name :" +context.getPackageName());
        final String appPackageName = context.getPackageName();
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
        intentBrowser.setData(Uri.parse("market://details?id=" + appPackageName));
        context.startActivity(intentBrowser);
    }

    /**
     * Malformed JSON is only logged, and in that case the listener gets no callback.
     */
    void onUpdateResponse(String updateflag){
        log.debug("AppUpgrade", "updateflag:"+updateflag);
        try {
            JSONObject body =new JSONObject(updateflag);
            saveUpdateFlags(body);
            // The status is read back from preferences rather than from the JSON. A key missing
            // from the reply therefore leaves the earlier stored value in effect: {"upgrade":true}
            // with no "mandatory" keeps whatever mandatory value was already saved.
            notifyUpdateStatus(isUpgradeFlagSet(),isMandatoryFlagSet());
        } catch (JSONException e) {
            log.error("AppUpgrade","problem reading update from JSON");
        }
    }

    /**
     * Each key has its own try block, so a missing or non-boolean "mandatory" does not stop
     * "upgrade" from being stored. The version is recorded in every case.
     */
    private void saveUpdateFlags(JSONObject body ){
        try {
            JioSwitchApplication.recordBooleanPreference("upgrade", body.getBoolean("upgrade"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JioSwitchApplication.recordBooleanPreference("mandatory", body.getBoolean("mandatory"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JioSwitchApplication.recordIntPreference("version",versionCode);
    }

    public void setListener(AppUpgradeListener listener){
        log.error("AppUpgrade", "AppUpgradeListener");
        this.listener=listener;
    }

    /**
     * If the upgrade status is false the result is onNoUpdate whatever the mandatory status is. An
     * upgrade plus mandatory gives onMandatoryUpdate, and an upgrade alone gives
     * onUpgradeAvailable.
     */
    private void notifyUpdateStatus(boolean upgradeStatus, boolean mandatoryStatus){
        log.error("AppUpgrade", "updateStatus:"+upgradeStatus+", mandatoryStatus:"+mandatoryStatus);
        if(!upgradeStatus){
            listener.onNoUpdate();

        }else {
            if(mandatoryStatus){
                listener.onMandatoryUpdate();

            }else{
                listener.onUpgradeAvailable();
            }

        }

    }
    /**
     * notifyUpdateStatus calls exactly one of these methods each time it runs.
     */
    public interface AppUpgradeListener {
        void onNoUpdate();

        void onUpgradeAvailable();

        void onMandatoryUpdate();
    }
}
