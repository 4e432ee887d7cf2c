/*
 * Coordinates messaging between two devices during a transfer session. start() creates a
 * BroadcastServer for finding peers and a TransactionServer that carries JSON text; both must
 * exist before joinGroup or any send method can reach a peer. Each outgoing request is a JSON
 * object with a methodName, a methodArguments array of typed items and a fromDevice description
 * built by getMyDevice. Incoming text from the TransactionServer enters
 * handleTransactionMessageReceived, which parses it and dispatches on methodName to a didReceive
 * handler. Handlers ignore messages that carry methodReturn, which are replies. Requests go to
 * JioReplicationEngine or JioPicturePairManager and are answered with a methodReturn message under
 * the same methodName.
 */
package com.zenlerio.jio.jiocore.discoveryservice;

import android.content.Context;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioPicturePairManager;
import com.zenlerio.jio.jiocore.JioReplicationEngine;
import com.zenlerio.jio.jiocore.alljoyn.JioAllJoynManager;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.ui.JioNearByDevicesActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioDiscoveryService {
    private static final String TAG = "JioDiscoveryService";
    private static final Logging LOG = Logging.getInstance();

    /**
     * Receives every decoded request from the handlers below, and getContext also returns it as
     * the Context.
     */
    private JioReplicationEngine mReplicationEngine;

    /**
     * Both servers stay null until start(); availableGroups and stop check for null, while
     * joinGroup and the send methods use the servers directly.
     */
    private BroadcastServer mBroadcastServer;
    private TransactionServer mTransactionServer;

    /**
     * Holds a single listener slot; setDeviceDiscoveryListener replaces it, and only
     * unsetDeviceDiscoveryListener with the same instance clears it.
     */
    private JioAllJoynManager.DeviceDiscoveryListener mDeviceDiscoveryListener;

    /**
     * Grows in joinGroup and on every startPicturePairing request; nothing in this class removes
     * entries, so connectedDeviceCount counts every addition, repeats included.
     */
    private ArrayList<JioPeerDevice> mConnectedDevices;

    public JioDiscoveryService(JioReplicationEngine replicationEngine) {
        mReplicationEngine = replicationEngine;
        mConnectedDevices = new ArrayList<JioPeerDevice>();
    }

    /**
     * Before start() this returns a new empty list; afterwards the BroadcastServer's list is
     * returned as it stands.
     */
    public ArrayList<JioPeerDevice> availableGroups() {
        if (mBroadcastServer == null) {
            return new ArrayList<JioPeerDevice>();
        }
        final ArrayList<JioPeerDevice> result = mBroadcastServer.listAvailableGroups();

        return result;
    }

    /**
     * The caller returns at once. The lookup, connection, recording and pairing request then run
     * in that order on a new thread.
     */
    public void joinGroup(final String groupName) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The peer is resolved by group name through the BroadcastServer. It is added
                    // to mConnectedDevices only after connectToDevice returns without throwing.
                    JioPeerDevice peerDevice = mBroadcastServer.getPeerDevice(groupName);

                    mTransactionServer.connectToDevice(peerDevice);

                    mConnectedDevices.add(peerDevice);

                    LOG.i(TAG, "we are now connected with " + peerDevice);

                    JioPicturePairManager picturePairingManager = JioPicturePairManager.getInstance();

                    // The index read from JioPicturePairManager is sent as the startPicturePairing
                    // argument. The peer stores it with setExpectedPictureIndex, so both sides
                    // hold the same expected index.
                    int randomIndex = picturePairingManager.getExpectedPictureIndex();
                    sendStartPicturePairing(randomIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void handleBroadcastMessageReceived(String jsonMessage) {
        try {
            new JSONObject(jsonMessage);

        } catch (JSONException e) {
            LOG.e(TAG, "handleTransactionMessageReceived() " + e.getLocalizedMessage());
        }
    }

    /**
     * Each field below is extracted on its own. A missing methodReturn, methodArguments or
     * fromDevice is logged and left null, and only a missing methodName stops dispatch. A null
     * methodReturn is what marks the message as a request for every handler.
     */
    public void handleTransactionMessageReceived(String jsonMessage) {
        JSONObject jsonObject;
        try {
            // Characters before the first '{' or '[' are dropped. For example, "xx{\"a\":1}" gives
            // bracketIndex 2 and squareIndex -1, so startIndex is 2 and "{\"a\":1}" is parsed.
            // With "ab[1,{}]" the '[' at 2 wins, and since the text then starts with an array, new
            // JSONObject throws; that is logged and the message is dropped.
            int bracketIndex = jsonMessage.indexOf('{');
            int squareIndex = jsonMessage.indexOf('[');
            // A message containing neither character returns without logging anything.
            if (squareIndex < 0 && bracketIndex < 0) {
                //nothing to process skip
                return;
            }
            // start at the first bracket that is present
            int startIndex;
            if (bracketIndex < 0) {
                startIndex = squareIndex;
            } else if (squareIndex < 0) {
                startIndex = bracketIndex;
            } else {
                startIndex = Math.min(bracketIndex, squareIndex);
            }
            String trimmedMessage = jsonMessage.substring(startIndex);
            jsonObject = new JSONObject(trimmedMessage);
        } catch (JSONException e) {
            LOG.e(TAG, "handleTransactionMessageReceived(" + jsonMessage + ") problem parsing object: " + e.toString());
            return;
        }

        // If methodName is missing, it stays null and the check below returns before any handler
        // runs.
        String methodName = null;
        try {
            methodName = jsonObject.getString("methodName");
        } catch (JSONException e) {
            LOG.e(TAG, "handleTransactionMessageReceived() couldn't get methodName " + e.toString());
        }

        JSONArray methodReturn = null;
        try {
            methodReturn = jsonObject.getJSONArray("methodReturn");
        } catch (JSONException e) {
            LOG.e(TAG, "handleTransactionMessageReceived() couldn't get methodReturn Values " + e.toString());
        }

        JSONArray methodArguments = null;
        try {
            methodArguments = jsonObject.getJSONArray("methodArguments");
        } catch (JSONException e) {
            LOG.e(TAG, "handleTransactionMessageReceived() couldn't get methodArguments " + e.toString());
        }

        JSONObject fromDevice = null;
        try {
            fromDevice = jsonObject.getJSONObject("fromDevice");
        } catch (JSONException e) {
            LOG.e(TAG, "handleTransactionMessageReceived() couldn't get sender " + e.toString());
        }

        if (methodName == null) {
            return;
        }

        // Check for start picture pairing
        if (methodName.equals("startPicturePairing")) {
            didReceiveStartPicturePairing(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for complete picture pairing
        else if (methodName.equals("completePicturePairing")) {
            didReceiveCompletePicturePairing(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for cancel picture pairing
        else if (methodName.equals("cancelPicturePairing")) {
            didReceiveCancelPicturePairing(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for transfer manifest
        else if (methodName.equals("transferManifest")) {
            didReceiveTransferManifest(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for send object
        else if (methodName.equals("sendObject")) {
            didReceiveSendObject(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for transfer complete
        else if (methodName.equals("endTransfer")) {
            didReceiveTransferComplete(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for exchange class definitions
        else if (methodName.equals("exchangeClassDefinitions")) {
            didReceiveExchangeClassDefinitions(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for show screen
        else if (methodName.equals("ShowScreen")) {
            didReceiveShowScreen(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for cancel transfer
        else if (methodName.equals("cancelTransfer")) {
            didReceiveCancelTransfer(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for does file exist
        else if (methodName.equals("DoesFileExist")) {
            didReceiveDoesFileExist(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for file confirmation
        else if (methodName.equals("FileReceived")) {
            didReceiveFileConfirmation(methodArguments, fromDevice, methodReturn);
            return;
        }

        // Check for keep alive
        else if (methodName.equals("keepAlive")) {
            didReceiveKeepAlive(methodArguments, fromDevice, methodReturn);
            return;
        }
    }

    /**
     * A keepAlive request has no local effect and is only answered with a VOID reply.
     */
    private void didReceiveKeepAlive(JSONArray methodArguments, JSONObject fromDevice,
            JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        sendVoidResponseFromMethodCall("keepAlive");
    }

    /**
     * Arguments are read by position: index 0 is the path string and index 1 the size as a long. A
     * parse failure is logged, and the engine is still called. If index 1 is missing, filePath
     * holds its value and fileSize stays 0; if index 0 fails, both keep their defaults of null and
     * 0.
     */
    private void didReceiveFileConfirmation(JSONArray methodArguments, JSONObject fromDevice,
            JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        String filePath = null;
        long fileSize = 0;
        try {
            filePath = methodArguments.getJSONObject(0).getString("methodArgumentValue");
            fileSize = methodArguments.getJSONObject(1).getLong("methodArgumentValue");
        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveFileConfirmation() " + e.toString());
        }

        mReplicationEngine.didReceiveFileReceived(filePath, fileSize);
        sendVoidResponseFromMethodCall("FileReceived");
    }

    /**
     * Takes the same positional arguments as FileReceived. The answer is a BOOLEAN item whose
     * value is the string "TRUE" or "FALSE" from getBooleanString, not a JSON boolean.
     */
    private void didReceiveDoesFileExist(JSONArray methodArguments, JSONObject fromDevice, JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        String filePath = null;
        long fileSize = 0;
        try {
            filePath = methodArguments.getJSONObject(0).getString("methodArgumentValue");
            fileSize = methodArguments.getJSONObject(1).getLong("methodArgumentValue");
        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveDoesFileExist() problem processing arguments: " + e.toString());
        }

        boolean fileExists = mReplicationEngine.didReceiveDoesFileExist(filePath, fileSize);

        // This reply is built by hand because it carries a value; the other acknowledgements go
        // through sendVoidResponseFromMethodCall.
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodReturnValues = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodReturnType", "BOOLEAN");
            jsonArrayItem.put("methodReturnValue", getBooleanString(fileExists));

            methodReturnValues.put(jsonArrayItem);

            jsonObject.put("methodName", "DoesFileExist");
            jsonObject.put("methodReturn", methodReturnValues);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveDoesFileExist() problem sending data: " + e.toString());
        }

    }

    /**
     * Tells the engine the peer cancelled, then acknowledges. The arguments and fromDevice are not
     * read.
     */
    private void didReceiveCancelTransfer(JSONArray methodArguments, JSONObject fromDevice,
            JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        mReplicationEngine.didReceiveTransferCancel();

        sendVoidResponseFromMethodCall("cancelTransfer");

    }

    /**
     * screenId defaults to 0 when the argument is missing or not an int, and the engine is still
     * called with 0.
     */
    private void didReceiveShowScreen(JSONArray methodArguments, JSONObject fromDevice, JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        int screenId = 0;
        try {
            screenId = methodArguments.getJSONObject(0).getInt("methodArgumentValue");
        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveShowScreen() problem processing arguments: " + e.toString());
        }

        mReplicationEngine.didReceiveShowScreen(screenId);

        sendVoidResponseFromMethodCall("ShowScreen");

    }

    /**
     * Unlike the other handlers, this one processes both directions. A request carries the peer's
     * definitions in methodArguments[0].methodArgumentValue, and a reply carries them in
     * methodReturn[0].methodReturnValue. Both reach the engine. For example, a call to
     * sendClassDefinitions here gets the peer's reply back through this method with
     * replyMethodReturn set.
     */
    private void didReceiveExchangeClassDefinitions(JSONArray methodArguments, JSONObject fromDevice,
            JSONArray replyMethodReturn) {
        JSONObject remoteDefinitions = null;
        try {
            if (replyMethodReturn == null) {
                remoteDefinitions = methodArguments.getJSONObject(0).getJSONObject("methodArgumentValue");
            }
            else {
                remoteDefinitions = replyMethodReturn.getJSONObject(0).getJSONObject("methodReturnValue");
            }
        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveExchangeClassDefinitions() problem processing arguments: " + e.toString());
        }

        // If extraction failed, remoteDefinitions is passed as null. The engine's result is used
        // only when answering a request.
        JSONObject returnObject = mReplicationEngine.didReceiveExchangeClassDefinitions(remoteDefinitions);

        // A return value carries the peer's definitions and needs no answer
        if (replyMethodReturn != null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodReturnValues = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            // The STRING tag matches the tag sendClassDefinitions uses for the same kind of nested
            // JSON object.
            jsonArrayItem.put("methodReturnType", "STRING");
            jsonArrayItem.put("methodReturnValue", returnObject);

            methodReturnValues.put(jsonArrayItem);

            jsonObject.put("methodName", "exchangeClassDefinitions");
            jsonObject.put("methodReturn", methodReturnValues);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveExchangeClassDefinitions() problem sending data: " + e.toString());
        }

    }

    /**
     * Notifies the engine that the peer finished sending, then acknowledges with a VOID reply.
     */
    private void didReceiveTransferComplete(JSONArray methodArguments, JSONObject fromDevice, JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        mReplicationEngine.didReceiveTransferComplete();

        sendVoidResponseFromMethodCall("endTransfer");
    }

    /**
     * Argument 0 must hold a nested JSON object. The engine receives it before the reply is built,
     * so if the payload lacks an integer "data.type", getInt throws after delivery and no reply is
     * sent. For example, a payload with data.type 3 is answered with a methodReturnValue of
     * {"data.type":3}.
     */
    private void didReceiveSendObject(JSONArray methodArguments, JSONObject fromDevice, JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        try {
            JSONObject jsonPayload = methodArguments.getJSONObject(0).getJSONObject("methodArgumentValue");

            mReplicationEngine.receivedJSONMessage(jsonPayload);

            JSONObject jsonObject = new JSONObject();

            JSONArray methodReturnValues = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodReturnType", "JSON_OBJECT");
            JSONObject objReturnType = new JSONObject();
            objReturnType.put("data.type", jsonPayload.getInt("data.type"));
            jsonArrayItem.put("methodReturnValue", objReturnType);

            methodReturnValues.put(jsonArrayItem);

            jsonObject.put("methodName", "sendObject");
            jsonObject.put("methodReturn", methodReturnValues);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveSendObject() problem sending data: " + e.getLocalizedMessage());
        }
    }

    /**
     * The manifest is read from argument 0. If that read fails it stays null and is still passed
     * to didReceivePrepareToReceive.
     */
    private void didReceiveTransferManifest(JSONArray methodArguments, JSONObject fromDevice, JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        String manifestData = null;
        try {
            manifestData = methodArguments.getJSONObject(0).getString("methodArgumentValue");
        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveTransferManifest() problem processing arguements: " + e.toString());
        }

        mReplicationEngine.didReceivePrepareToReceive(manifestData);

        sendVoidResponseFromMethodCall("transferManifest");
    }

    /**
     * A cancelled pairing changes no local state here; it is only acknowledged.
     */
    private void didReceiveCancelPicturePairing(JSONArray methodArguments, JSONObject fromDevice, JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        sendVoidResponseFromMethodCall("cancelPicturePairing");
    }

    /**
     * Stores the peer's chosen index as the actual picture index, then notifies the engine. The
     * index defaults to 0 when the argument is absent. The counterpart is
     * completePicturePairingFromDevice, which sends the local actual index.
     */
    private void didReceiveCompletePicturePairing(JSONArray methodArguments, JSONObject fromDevice, JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        int selectedPictureID = 0;
        try {
            selectedPictureID = methodArguments.getJSONObject(0).getInt("methodArgumentValue");
        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveCompletePicturePairing() problem processing arguements: " + e.toString());
        }

        JioPicturePairManager picturePairingManager = JioPicturePairManager.getInstance();

        picturePairingManager.setActualPictureIndex(selectedPictureID);

        mReplicationEngine.receivedCompletePicturePairing();

        sendVoidResponseFromMethodCall("completePicturePairing");
    }

    /**
     * The peer's identity is rebuilt from the fromDevice keys manufacture, model and uuid, which
     * getMyDevice writes on the sending side. Without fromDevice, groupName and uuid stay null and
     * are stored as null. The picture index is read first, so it survives even if a fromDevice key
     * is missing.
     */
    private void didReceiveStartPicturePairing(JSONArray methodArguments, JSONObject fromDevice, JSONArray replyMethodReturn) {
        // Ignore messages that are return values, we only care about messages
        // that want us to do something
        if (replyMethodReturn != null) {
            return;
        }

        int selectedPictureID = 0;
        String groupName = null;
        String uuid = null;
        try {
            selectedPictureID = methodArguments.getJSONObject(0).getInt("methodArgumentValue");
            if (fromDevice != null) {
                JioPeerDevice peerDevice = new JioPeerDevice(fromDevice.getString("manufacture"), fromDevice.getString("model"), fromDevice.getString("uuid"));
                groupName = peerDevice.getGroupName();
                uuid = peerDevice.getUUID();
            }
        } catch (JSONException e) {
            LOG.e(TAG, "didReceiveStartPicturePairing() problem processing arguements: " + e.toString());
        }

        JioPicturePairManager picturePairingManager = JioPicturePairManager.getInstance();

        picturePairingManager.setPeerAdvertisedName(groupName);

        picturePairingManager.setExpectedPictureIndex(selectedPictureID);

        picturePairingManager.setTargetDeviceId(uuid);

        // setup the screen for picture pairing
        mReplicationEngine.showPicturePairing();

        // track the end point who sent us this message
        JioPeerDevice peerDevice = new JioPeerDevice(groupName);
        // The peer is recorded by group name alone, even when that name is null, and a repeated
        // request adds it again.
        mConnectedDevices.add(peerDevice);

        sendVoidResponseFromMethodCall("startPicturePairing");
    }

    /**
     * Both servers are constructed before either is started. The BroadcastServer is given this
     * service and the local device from JioReplicationEngine.
     */
    public void start() {
        mBroadcastServer = new BroadcastServer(this, JioReplicationEngine.getMyDevice());
        mTransactionServer = new TransactionServer(this);
        mBroadcastServer.startServer();
        mTransactionServer.startServer();
    }

    /**
     * Skips any server that was never created. The references are kept after stopping, and a later
     * start() replaces them with new servers.
     */
    public void stop() {
        if (mBroadcastServer != null) {
            mBroadcastServer.stopServer();
        }
        if (mTransactionServer != null) {
            mTransactionServer.stopServer();
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // Functions to send different messages to other devices
    public void sendKeepAlive() {
    }

    public void sendFileConfirmation(JSONArray fileArguments) {
    }

    public void sendDoesFileExist(String string, long size) {
    }

    /**
     * An empty methodArguments array is still sent, so the receiving parser finds the key and does
     * not log a missing-arguments error.
     */
    public void sendCancelTransfer() {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            jsonObject.put("methodName", "cancelTransfer");
            jsonObject.put("methodArguments", methodArguments);

            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendCancelTransfer() problem sending data: " + e.toString());
        }
    }

    /**
     * Sends a request to show a particular screen
     * @param screenId
     */
    public void sendShowScreen(int screenId) {
        // The peer's didReceiveShowScreen reads this integer from
        // methodArguments[0].methodArgumentValue and answers with a VOID ShowScreen reply.
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodArgumentType", "INTEGER");
            jsonArrayItem.put("methodArgumentValue", screenId);

            methodArguments.put(jsonArrayItem);

            jsonObject.put("methodName", "ShowScreen");
            jsonObject.put("methodArguments", methodArguments);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendShowScreen() problem sending data: " + e.toString());
        }
    }

    /**
     * Sends the local definitions from JioClassDefinitions as a nested object. The peer answers
     * with its own definitions, which come back through didReceiveExchangeClassDefinitions with
     * methodReturn set.
     */
    public void sendClassDefinitions() {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            JSONObject supportedClassesObject = JioClassDefinitions.getInstance().supportedLocalDefinitionsToJSONObject();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodArgumentType", "STRING");
            jsonArrayItem.put("methodArgumentValue", supportedClassesObject);

            methodArguments.put(jsonArrayItem);

            jsonObject.put("methodName", "exchangeClassDefinitions");
            jsonObject.put("methodArguments", methodArguments);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendClassDefinitions() problem: " + e.toString());
        }

    }

    /**
     * The peer calls didReceiveTransferComplete on its engine and answers with a VOID endTransfer
     * reply.
     */
    public void sendTransferComplete() {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            jsonObject.put("methodName", "endTransfer");
            jsonObject.put("methodArguments", methodArguments);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendTransferComplete() problem: " + e.toString());
        }
    }

    /**
     * The object's root JSON is embedded as a nested object rather than as text. The receiver's
     * reply reads an integer "data.type" from it, so a root without that key gets no reply.
     */
    public void sendObject(JioTransferObject replicationObject) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodArgumentType", "JSON_OBJECT");
            jsonArrayItem.put("methodArgumentValue", replicationObject.getRootJSONObject());

            methodArguments.put(jsonArrayItem);

            jsonObject.put("methodName", "sendObject");
            jsonObject.put("methodArguments", methodArguments);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendObject() problem: " + e.toString());
        }

    }

    /**
     * The manifest string is parsed here first. If it is not valid JSON object text, the
     * JSONException is logged and nothing is sent.
     */
    public void sendTransferManifest(String transferManifest) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodArgumentType", "JSON_OBJECT");
            JSONObject jsonTransferManifestObject = new JSONObject(transferManifest);
            jsonArrayItem.put("methodArgumentValue", jsonTransferManifestObject);

            methodArguments.put(jsonArrayItem);

            jsonObject.put("methodName", "transferManifest");
            jsonObject.put("methodArguments", methodArguments);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendTransferManifest() problem: " + e.toString());
        }
    }

    /**
     * The empty argument array is kept for the same parsing reason as in sendCancelTransfer. The
     * peer only acknowledges this message.
     */
    public void sendCancelPicturePairing() {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            jsonObject.put("methodName", "cancelPicturePairing");
            jsonObject.put("methodArguments", methodArguments);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendCancelPicturePairing() problem: " + e.toString());
        }
    }

    /**
     * The peer stores this index with setActualPictureIndex and then calls
     * receivedCompletePicturePairing on its engine.
     */
    public void sendCompletePicturePairing(int selectedPictureIndex) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodArgumentType", "INTEGER");
            jsonArrayItem.put("methodArgumentValue", selectedPictureIndex);

            methodArguments.put(jsonArrayItem);

            jsonObject.put("methodName", "completePicturePairing");
            jsonObject.put("methodArguments", methodArguments);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendCompletePicturePairing() problem: " + e.toString());
        }
    }

    /**
     * Called from joinGroup's thread once connectToDevice succeeds. The peer stores the index as
     * its expected picture index and shows its pairing screen.
     */
    public void sendStartPicturePairing(int selectedPictureIndex) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodArguments = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodArgumentType", "INTEGER");
            jsonArrayItem.put("methodArgumentValue", selectedPictureIndex);

            methodArguments.put(jsonArrayItem);

            jsonObject.put("methodName", "startPicturePairing");
            jsonObject.put("methodArguments", methodArguments);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendStartPicturePairing() problem: " + e.toString());
        }
    }

    /**
     * Builds a new object on each call, stamped with the current time in milliseconds. Creating
     * the object cannot throw, so on a JSONException the partly filled object is returned rather
     * than null. The manufacture, model and uuid keys are the ones didReceiveStartPicturePairing
     * reads on the other device.
     */
    private JSONObject getMyDevice() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("ipAddress", Utils.getMyIPAddress(JioSwitchApplication.getAppContext()));
            jsonObject.put("manufacture", JioReplicationEngine.getMyDevice().getManufacture());
            jsonObject.put("model", JioReplicationEngine.getMyDevice().getModel());
            jsonObject.put("uuid", JioReplicationEngine.getMyDevice().getUUID());
            jsonObject.put("deviceID", JioReplicationEngine.getMyDevice().getIMEI());
            jsonObject.put("os", JioReplicationEngine.getMyDevice().getOS());
            jsonObject.put("os.version", JioReplicationEngine.getMyDevice().getOSVersion());
            jsonObject.put("appplicationDomain", "com.switch.N.walk");
            jsonObject.put("timestamp", System.currentTimeMillis());
            jsonObject.put("AllJoynSupported", "YES");
        } catch (JSONException e) {
            LOG.e(TAG, "getMyDevice() problem: " + e.toString());
        }

        return jsonObject; 
    }

    /**
     * A reply carries methodReturn and no methodArguments. The receiver logs the missing
     * arguments, then its handler sees a non-null methodReturn and returns, so a reply is never
     * answered in turn.
     */
    private void sendVoidResponseFromMethodCall(String methodName) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONArray methodReturnValues = new JSONArray();

            JSONObject jsonArrayItem = new JSONObject();

            jsonArrayItem.put("methodReturnType", "VOID");
            jsonArrayItem.put("methodReturnValue", "VOID");

            methodReturnValues.put(jsonArrayItem);

            jsonObject.put("methodName", methodName);
            jsonObject.put("methodReturn", methodReturnValues);
            jsonObject.put("fromDevice", getMyDevice());

            String jsonString = jsonObject.toString();

            mTransactionServer.sendData(jsonString);

        } catch (JSONException e) {
            LOG.e(TAG, "sendVoidResponseFromMethodCall() problem: " + e.toString());
        }
    }

    /**
     * Counts additions, not distinct devices; see mConnectedDevices.
     */
    public int connectedDeviceCount() {
        return mConnectedDevices.size();
    }

    /**
     * Sends whatever actual index JioPicturePairManager currently holds, for example one stored
     * earlier by didReceiveCompletePicturePairing.
     */
    public void completePicturePairingFromDevice() {
        // retrieve the actual picture that was chosen
        JioPicturePairManager picturePairingManager = JioPicturePairManager.getInstance();

        int actualPictureIndex = picturePairingManager.getActualPictureIndex();

        sendCompletePicturePairing(actualPictureIndex);
    }

    /**
     * Returns the strings "TRUE" or "FALSE", which the DoesFileExist reply sends as its BOOLEAN
     * value.
     */
    private Object getBooleanString(boolean value) {
        return (value) ? "TRUE" : "FALSE";
    }

    /**
     * Returns the replication engine itself as the Context.
     */
    public Context getContext() {
        return this.mReplicationEngine;
    }

    public void setDeviceDiscoveryListener(JioAllJoynManager.DeviceDiscoveryListener listener) {
        this.mDeviceDiscoveryListener = listener;
    }

    public void unsetDeviceDiscoveryListener(JioAllJoynManager.DeviceDiscoveryListener listener) {
        if (this.mDeviceDiscoveryListener == listener) {
            this.mDeviceDiscoveryListener = null;
        }
    }

    /**
     * A device is forwarded only when the registered listener is a JioNearByDevicesActivity; any
     * other listener, or none, gets nothing. The device's advertised state is set to 1 before
     * devicePresenceUpdate is called.
     */
    public void deviceDiscovered(JioPeerDevice peerDevice) {
        if (this.mDeviceDiscoveryListener != null && this.mDeviceDiscoveryListener instanceof JioNearByDevicesActivity) {
            peerDevice.setAdvertisedState(1);
            this.mDeviceDiscoveryListener.devicePresenceUpdate(peerDevice);
        }
    }

}
