/*
 * Runs UDP peer discovery on a background thread. Each cycle broadcasts this device's JSON
 * description to the subnet on the shared UDP port, then waits up to three seconds for a datagram
 * from another device. A message is kept only if it carries the application domain, does not come
 * from this device's IP and is not marked as an AllJoyn peer. The resulting JioPeerDevice is
 * stored by group name and passed to JioDiscoveryService. startServer and stopServer drive the
 * loop, and a Wi-Fi receiver rebuilds the address and message after network changes.
 */
package com.zenlerio.jio.jiocore.discoveryservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastServer implements Runnable{

	private final static String TAG = "BroadcastServer";
	private final static Logging LOG = Logging.getInstance();
	/**
	 * In milliseconds; used both as the socket receive timeout and as the pause after each handled
	 * message.
	 */
	private final static int MSG_BROADCAST_DELAY = 3000;

	/**
	 * Checked only between a broadcast and a listen, so a stop takes effect once the current
	 * receive or wait ends.
	 */
	private boolean mDiscovering = false;
	private Thread  server;
	private String  mJsonMsg;
	private String  mDeviceIpAddr;
	private InetAddress 			    mBroadcastAddr;
	private JioDiscoveryService 		mDiscoveryService;
	private JioPeerDevice 				mMyDevice;
	private ConnectionChangeReceiver	wifiWatcher = null;
	/**
	 * Keyed by group name; holds the first peer seen for each group.
	 */
	private HashMap<String, JioPeerDevice> 	mFoundPeers;

	public BroadcastServer(JioDiscoveryService discoveryService, JioPeerDevice myDeviceInfo){
		mDiscoveryService = discoveryService;
		mMyDevice = myDeviceInfo;
		// Must run before createJsonPackStr, because the message embeds mDeviceIpAddr.
		determineBroadcastAddress();
		mJsonMsg = createJsonPackStr();
		LOG.d(TAG, mJsonMsg);
		mFoundPeers = new HashMap<String, JioPeerDevice>();
	}

	/**
	 * Returns null when no peer with that group name has been found.
	 */
	public JioPeerDevice getPeerDevice(String groupName){
		return mFoundPeers.get(groupName);
	}

	/**
	 * Returns the peer devices found so far by discovery.
	 * @return an arraylist of the discovered peer devices.
	 */
	public ArrayList<JioPeerDevice> listAvailableGroups(){
		LOG.i(TAG,"listAvailableGroups() " + mFoundPeers);
		// A new list built from the map's current values, so later discoveries do not appear in
		// it.
		return new ArrayList<JioPeerDevice>( mFoundPeers.values());
	}

	/**
	 * On IOException mBroadcastAddr keeps its previous value, which is null at first, and
	 * broadcastMessage then skips sending.
	 */
	private void determineBroadcastAddress() {
		mDeviceIpAddr = Utils.getMyIPAddress(JioSwitchApplication.getAppContext());
		try {
			mBroadcastAddr = Utils.getBroadcastAddress(JioSwitchApplication.getAppContext());
		} catch (IOException e) {
			LOG.e(TAG,"determineBroadcastAddress() " + e.toString());
		}
	}

	@Override
	public void run() {
		DatagramSocket mDatagramSocket = null;
		try {
            // Bound to the same port the broadcasts are sent to, so this device also hears its own
            // message; the IP check in requestFromNonAllJoynPeer drops it.
            mDatagramSocket = new DatagramSocket(Constants.UDP_SERVER_PORT);
            mDatagramSocket.setBroadcast(true);
            // A receive that gets nothing for 3000 ms throws, is caught in listenForMessage, and
            // the loop goes on to broadcast again.
            mDatagramSocket.setSoTimeout(MSG_BROADCAST_DELAY);
            mDiscovering = true;
			while (mDiscovering) {
				broadcastMessage(mDatagramSocket);
				listenForMessage(mDatagramSocket);
			}
			// Reached only after stopServer clears the flag. If the socket cannot be created, run
			// logs and ends without looping.
			LOG.i(TAG, "discovery completed");
		} catch (IOException ioe) {
			LOG.e(TAG, "Could not send discovery request", ioe);
		} finally {
			if (mDatagramSocket != null) {
				mDatagramSocket.disconnect();
				mDatagramSocket.close();
			}
		}
	}

	private void broadcastMessage(DatagramSocket mDatagramSocket){
		// Connectivity is re-checked on every cycle; only an active Wi-Fi network allows a send.
		ConnectivityManager connectivityManager = (ConnectivityManager) mDiscoveryService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean internetConnectionAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
        boolean wifiConnected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        if(internetConnectionAvailable && wifiConnected && mBroadcastAddr != null){
    		LOG.d(TAG,"broadcasting json msg: " + mJsonMsg);
    		LOG.d(TAG,"broadcast size: " + mJsonMsg.length());
    		DatagramPacket sendPack = new DatagramPacket(mJsonMsg.getBytes(), mJsonMsg.length(), mBroadcastAddr ,Constants.UDP_SERVER_PORT);
    		try {
    			// A failed send is ignored and the cycle continues to the listen step.
    			mDatagramSocket.send(sendPack);
    		} catch (IOException e) {
    		}
    	}
        else {
        	LOG.d(TAG, "broadcast aborted. We are not connected to WiFi");
        }
	}

	private void listenForMessage(DatagramSocket mDatagramSocket) {
		// Datagrams longer than 1024 bytes are cut to the buffer size, and the shortened text then
		// fails JSON parsing.
		byte[] receiveBuf = new byte[1024];
		String receivedDataString;
		LOG.d(TAG, "Waiting to received messages");
		try {
			DatagramPacket recvPacket = new DatagramPacket(receiveBuf, receiveBuf.length);
			mDatagramSocket.receive(recvPacket);
			receivedDataString = new String(recvPacket.getData(),0,recvPacket.getLength());

            if(receivedDataString != null) {
                JSONObject jsonObj = new JSONObject(receivedDataString);
                if(requestFromNonAllJoynPeer(jsonObj)){
                	JioPeerDevice peerDevice = new JioPeerDevice(jsonObj);
                	// This return skips the wait below, so the next broadcast follows at once.
                	if(peerDevice.isSupportsAllJoyn()) return;

                	String groupName = peerDevice.getGroupName();
                	// A later peer with an already known group name does not replace the stored
                	// one, but it is still reported to the discovery service.
                	if(!mFoundPeers.containsKey(groupName)) {
                		LOG.i(TAG, "found groupName: " + groupName + " with peer " + peerDevice);
                		mFoundPeers.put(groupName, peerDevice);
                	}
                	this.mDiscoveryService.deviceDiscovered(peerDevice);
                }
                synchronized(this){
					try {
						LOG.i(TAG, "waiting..");
						// Nothing in this class calls notify, so this is a pause of up to 3000 ms;
						// the interrupt from stopServer ends it early.
						wait(MSG_BROADCAST_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
            }
		} catch (Exception e) { LOG.e(TAG, "Receive exception: " + e.toString()); }
	}

	private boolean requestFromNonAllJoynPeer(JSONObject control){
		boolean result = false;
		if(control != null){
			LOG.i(TAG, "requestFromNonAllJoynPeer(" + control + ")" );

			// A missing key makes valueMatches false: a message without an IP counts as not from
			// this device, and one without the domain key is rejected.
			boolean isSelf = valueMatches(control, Constants.DEVICE_KEY_IP_ADDRESS, this.mDeviceIpAddr);
			boolean isAllJoynPeer = valueMatches(control, Constants.SUPPORTS_ALLJOYN, "YES");
			boolean isProperDomain = valueMatches(control, Constants.APP_DOMAIN_KEY, Constants.APP_DOMAIN_VALUE);

			if(!isSelf && !isAllJoynPeer && isProperDomain){
				result = true;
			}
		}
		return result;
	}

	public void startServer(){
		registerWifiWatcher();
		mDiscovering = true;
		// Each call creates and starts a new thread running this object's loop.
		server = new Thread(this);
		server.start();
	}

	/**
	 * Must follow startServer, because server is null before then.
	 */
	public void stopServer(){
		this.unregisterWifiWatcher();
		mDiscovering = false;
		server.interrupt();
	}

	private void notifyToUi(String messageStr){
		LOG.i(TAG, "notifyToUi(" + messageStr + ")");
		mDiscoveryService.handleBroadcastMessageReceived(messageStr);
	}

	/**
	 * Built once per call, so the timestamp stays at build time until updateMyIpAddress rebuilds
	 * the message. Returns null if a put fails.
	 */
	private String createJsonPackStr(){
		JSONObject jsonObj;
		String jsonMsgString = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put(Constants.DEVICE_KEY_IP_ADDRESS,  this.mDeviceIpAddr);
			jsonObj.put(Constants.DEVICE_KEY_MANUFACTURE, mMyDevice.getManufacture());
			jsonObj.put(Constants.DEVICE_KEY_MODEL,       mMyDevice.getModel());
			jsonObj.put(Constants.DEVICE_KEY_UUID, 		  mMyDevice.getUUID());
			jsonObj.put(Constants.DEVICE_KEY_ID, 		  mMyDevice.getIMEI());
			jsonObj.put(Constants.DEVICE_KEY_OS,   		  mMyDevice.getOS());
			jsonObj.put(Constants.DEVICE_KEY_OS_VERSION,  mMyDevice.getOSVersion());
			jsonObj.put(Constants.APP_DOMAIN_KEY, 		  Constants.APP_DOMAIN_VALUE);
			jsonObj.put(Constants.TIMESTAMP_KEY, 		  System.currentTimeMillis());
			jsonObj.put(Constants.SUPPORTS_ALLJOYN, 	  "TRUE");
			jsonMsgString = jsonObj.toString();

			// These two characters are sent as part of every datagram, after the JSON text.
			jsonMsgString += "\n\r";

		} catch (JSONException e) {
			LOG.e(TAG,"createJsonPackStr() " + e.toString());
		}
		return jsonMsgString;
	}

	private void registerWifiWatcher(){
		// The same receiver object is reused when the server is started again.
		if(this.wifiWatcher == null){
			wifiWatcher = new ConnectionChangeReceiver();
		}

		IntentFilter wifiIntentFilter = new IntentFilter();
		wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

		mDiscoveryService.getContext().registerReceiver(wifiWatcher, wifiIntentFilter);
	}

	private void unregisterWifiWatcher(){
		try {
			// Errors, such as unregistering a receiver that is not registered, are ignored.
			mDiscoveryService.getContext().unregisterReceiver(wifiWatcher);
		} catch (Exception e) {}
	}

	/**
	 * Called from the Wi-Fi receiver's thread; the server thread picks up the new address and
	 * message on its next broadcast.
	 */
	public void updateMyIpAddress(){
		determineBroadcastAddress();
		mJsonMsg = createJsonPackStr();
	}
	/**
	 * Returns false when any argument is null or getString throws because the key is absent. The
	 * log line runs only when the key exists.
	 */
	private boolean valueMatches(JSONObject control, String name, String value){
		boolean match = false;
		if(name != null && control != null && value != null){
			try {
				if(value.equals(control.getString(name))) {
					match = true;
				}
				LOG.i(TAG, "valueMatches? value=" + value + ", in json value=" + control.getString(name));
			}catch(JSONException e){};
		}
		return match;
    }

	private class ConnectionChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final Runnable r = new Runnable() {
			    public void run() {
			    	LOG.d(TAG, "Inside Broadcast Reciever");
					WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if(wifi.isWifiEnabled()){
						LOG.d(TAG, "Wifi is enabled");
						// refresh our IP and broadcast address after a Wifi change
						updateMyIpAddress();
					}else{
						LOG.d(TAG, "You are NOT connected");
					}
			    }
			};
			Thread t = new Thread(r);
			t.start();
		}
	}
}
