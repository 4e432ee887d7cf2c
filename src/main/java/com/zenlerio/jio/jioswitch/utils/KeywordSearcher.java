package com.zenlerio.jio.jioswitch.utils;

import android.content.Context;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.model.DeviceIdProvider;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.network.NetworkManager;
import com.zenlerio.jio.jiocore.support.network.NetworkRequest;
import com.zenlerio.jio.jiocore.support.network.NetworkResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeywordSearcher {
    private long lastSyncTime;
    private NetworkManager.ResponseListener responseListener;
    KeywordDatabase keywordStore;

    private static final FileLogger logger = FileLogger.getInstance();

    public KeywordSearcher(Context context) {
        this.lastSyncTime = 0;
        this.keywordStore = KeywordDatabase.getInstance(context);
    }

    private String buildRequestJson() {
        JSONObject jsonObject = new JSONObject();
        String[] deviceImeis = JioSwitchApplication.getDeviceImeis();
        try {
            DeviceIdProvider deviceId = createDeviceInfo();
            jsonObject.put("googleAdId", JioSwitchApplication.getGoogleAdId());
            jsonObject.put("vId", deviceId.getTransferId());
            jsonObject.put("imei", deviceImeis[0]);
            jsonObject.put("keywords", this.keywordStore.getKeywordCounts());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    protected DeviceIdProvider createDeviceInfo() {
        return new DeviceIdProvider();
    }

    public void fetchKeywords(final SearchCallback callback, final boolean keywordSearch) {
        HashMap hashMap = new HashMap();
        String format = String.format("%s/snw/mob/keywords", new Object[]{JioSwitchApplication.getServerUrl()});
        String buildRequestJson = buildRequestJson();
        hashMap.put("Content-Type", "application/json");
        this.responseListener = new NetworkManager.ResponseListener() {

            @Override
            public void onFailure(String str, NetworkResponse networkResponse) {

                logger.info("KeywordSearch", "response body on handle error " + (networkResponse != null ? networkResponse.getBody() + "http error " + (networkResponse == null ? "-" : Integer.valueOf(networkResponse.getStatusCode()))
                        + (networkResponse != null ? networkResponse.getMessage() : "-") : "-"));
                JioSwitchApplication.setLastSuccessfulPostTimestamp(lastSyncTime);
                callback.onFailure();
            }

            @Override
            public void onSuccess(String str, NetworkResponse networkResponse) {
                logger.info("KeywordSearch", "response body on handle success " + networkResponse.getBody());
                if (networkResponse.getBody() == null) {
                    callback.onFailure();
                    return;
                }
                KeywordSearcher.this.parseKeywordResponse(networkResponse.getBody());
                JioSwitchApplication.recordBooleanPreference(MessageSyncKeys.dbUpdatedKey, false);
                if (keywordSearch) {
                    callback.onSuccess();
                } else {
                    JioSwitchApplication.setLastSuccessfulPostTimestamp(System.currentTimeMillis());
                    callback.onFailure();
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(format, null, hashMap, buildRequestJson, this.responseListener);
        networkRequest.setRequestType(1);
        networkRequest.setBody(buildRequestJson);
        networkRequest.setMethod("POST");
        NetworkManager.getInstance().doPost(networkRequest);
    }

    private boolean parseKeywordResponse(String str) {
        boolean z = false;
        try {
            JSONArray jSONArray = new JSONObject(str).getJSONArray("keywords");
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                String string = jSONObject.getString("keyword");
                if (jSONObject.getString("deleted").equalsIgnoreCase("N")) {
                    this.keywordStore.insertKeyword(string, jSONObject.getString("keywordId"), 0);
                } else if (jSONObject.getString("deleted").equalsIgnoreCase("Y")) {
                    this.keywordStore.deleteKeyword(string);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return z;
        }
    }
}
