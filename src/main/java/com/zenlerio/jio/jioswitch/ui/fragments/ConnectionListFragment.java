/*
 * Lists scanned Wi-Fi networks as radio-button rows so the user can pick one and continue,
 * reporting both actions to the host activity. newInstance packs the active network's name and
 * state plus the scanned and saved network lists into arguments, onCreate unpacks them, and
 * onCreateView builds the list through WifiAdapter. Each row is matched against the saved
 * configurations to decide its label and whether it can be chosen. The chosen network id, its
 * radio button and the active name and state live in static fields, so they are shared by every
 * instance and outlive any single fragment.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.R;

import java.util.ArrayList;

public class ConnectionListFragment extends ListFragment {
	private static final String TAG = ConnectionListFragment.class.getSimpleName();
	private static final Logging LOG = Logging.getInstance();
	
	public static final String EXTRA_WIFI_NETWORKS_AVAILABLE = "com.zenlerio.jio.jioswitch.available_wifi_networks";
	public static final String EXTRA_WIFI_ACTIVE_NETWORK = "com.zenlerio.jio.jioswitch.active_network";
	public static final String EXTRA_WIFI_ACTIVE_NETWORK_STATE = "com.zenlerio.jio.jioswitch.active_network_state";
	public static final String EXTRA_WIFI_NETWORKS_CONFIGURED = "com.zenlerio.jio.jioswitch.configured_wifi_networks";

	/**
	 * Codes passed to getConnectionStateLabel; only CONNECTED, NOT_LOGGED_IN and REMEMBERED map to
	 * text, the others give an empty label.
	 */
	public static final int UNKNOWN = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final int REMEMBERED = 3;
	public static final int NOT_LOGGED_IN = 4;

	public interface OnButtonPressedListener {
		public void onNetworkSelected(int networkId);
		public void onContinue();
	}
	
	/**
	 * -1 means nothing is selected; any other value is a networkId taken from a saved
	 * configuration.
	 */
	private static int mSelectedNetworkId = -1; 
	private static String mActiveSSID;
	private static String mActiveState;
	/**
	 * Radio button of the current choice, kept so it can be unchecked when another row is picked.
	 */
	private static RadioButton mSelectedRadioButton;
	private ArrayList<ScanResult> mAvailableNetworkArrayList;
	private ArrayList<WifiConfiguration> mConfiguredNetworkArrayList;
	private Button mContinueButton;
	protected OnButtonPressedListener mCallback;

	
	/**
	 * When networkInfo is null the static name and state from an earlier instance are reused.
	 * Otherwise quotes are stripped from the extra info to give the name that isActiveNetwork
	 * compares with scan results, and a null state is stored as "-".
	 */
	public static ConnectionListFragment newInstance(NetworkInfo networkInfo, ArrayList<ScanResult> availableNetworks, ArrayList<WifiConfiguration> configuredNetworks){
		ConnectionListFragment connectionListFragment;
		String networkSSID = mActiveSSID;
		String networkState = mActiveState;
		
		LOG.i(TAG, "network info: "+networkInfo);
		if (networkInfo != null){
			networkSSID = removeQuotesFromName(networkInfo.getExtraInfo());
			NetworkInfo.State state = networkInfo.getState();
			networkState = (state == null)?"-":state.name();
			LOG.i(TAG, "newInstance: " + mSelectedNetworkId + ", " + mSelectedRadioButton + ", networkSSID=" + networkSSID + ", state=" + ((state == null)?"-":state.name()));
		}
		Bundle args = new Bundle();
		args.putString(EXTRA_WIFI_ACTIVE_NETWORK, networkSSID);
		args.putString(EXTRA_WIFI_ACTIVE_NETWORK_STATE, networkState);
		args.putParcelableArrayList(EXTRA_WIFI_NETWORKS_AVAILABLE, availableNetworks);
		args.putParcelableArrayList(EXTRA_WIFI_NETWORKS_CONFIGURED, configuredNetworks);
		connectionListFragment = new ConnectionListFragment();
		connectionListFragment.setArguments(args);
		return connectionListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// These writes go to static fields, so the most recently created instance decides the
		// active name and state for all of them.
		if(args != null){
			mActiveSSID = args.getString(EXTRA_WIFI_ACTIVE_NETWORK);
			mActiveState = args.getString(EXTRA_WIFI_ACTIVE_NETWORK_STATE);
			mAvailableNetworkArrayList = args.getParcelableArrayList(EXTRA_WIFI_NETWORKS_AVAILABLE);
			mConfiguredNetworkArrayList = args.getParcelableArrayList(EXTRA_WIFI_NETWORKS_CONFIGURED);
		}
		LOG.i(TAG, "onCreate() mConnectedSSID=" + mActiveSSID + ", mActiveState=" + mActiveState);
	}
	
	@Override
	public void onAttach(Activity activity) {
	  super.onAttach(activity);
	  
	  /* This makes sure that the container activity has implemented the callback interface.
	   * If not, it throws an exception
	   */
	  try {
		  mCallback = (OnButtonPressedListener) activity;
	  } catch (ClassCastException e) {
		  throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
	  }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_available_wifi_list, container, false);
		// An empty scan list shows only the progress bar; the list adapter and Continue button are
		// left unset in that case.
		if(mAvailableNetworkArrayList.size() == 0){
			ProgressBar pleaseWait = (ProgressBar) v.findViewById(R.id.progressBar);
			pleaseWait.setVisibility(View.VISIBLE);
		}
		else{
			ListView wifiListView = (ListView) v.findViewById(android.R.id.list);
			WifiAdapter mWifiListAdapter = new WifiAdapter(mAvailableNetworkArrayList);
			wifiListView.setAdapter(mWifiListAdapter);
			
			mContinueButton = (Button) v.findViewById(R.id.continueButton);
			if(mContinueButton != null){
				mContinueButton.setText(getResources().getString(R.string.button_continue));
				// Continue starts enabled only if a selection survives from before, which is
				// possible because mSelectedNetworkId is static.
				mContinueButton.setEnabled((mSelectedNetworkId != -1));
				mContinueButton.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						mCallback.onContinue();
					}
				});
			}
		}
		return v;
	}

	
	/**
	 * Binds each scan result to a row with its name, a status label, a signal icon and a radio
	 * button.
	 */
	private class WifiAdapter extends ArrayAdapter <ScanResult> {
		public WifiAdapter (ArrayList<ScanResult> wifiNetworks){
			super(getActivity(), 0, wifiNetworks);
		}
		
		private class ViewHolder {
			public RadioButton selectWifiRadioButton;
			public TextView wifiNameTextView;
			public TextView wifiConfigStatusTextView;
			public ImageView wifiSignalLevelImageView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.available_wifi_network_row, parent, false);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.wifiNameTextView = (TextView) convertView.findViewById(R.id.networkName);
				viewHolder.wifiConfigStatusTextView = (TextView) convertView.findViewById(R.id.configStatus);
				viewHolder.wifiSignalLevelImageView = (ImageView) convertView.findViewById(R.id.signalLevel); 
				viewHolder.selectWifiRadioButton = (RadioButton) convertView.findViewById(R.id.radioButton); 
				// The click reads the network from the button's tag, which is reset on every bind,
				// so a recycled row reports the network it shows now rather than the one it was
				// created for.
				viewHolder.selectWifiRadioButton.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						ScanResult selectedWifiNetwork = (ScanResult)v.getTag(); 
						int networkId = getNetworkId(selectedWifiNetwork.SSID, selectedWifiNetwork.BSSID);
						// Picking a different network unchecks the old button; clicking the same
						// one leaves it in whatever state the click gave it.
						if(networkId != mSelectedNetworkId){
							if(mSelectedRadioButton != null){
								mSelectedRadioButton.setChecked(false);
							}
						}
						mSelectedNetworkId = networkId;
						mSelectedRadioButton = viewHolder.selectWifiRadioButton;
						mCallback.onNetworkSelected(mSelectedNetworkId);
						// Continue follows the clicked button's checked state.
						mContinueButton.setEnabled(mSelectedRadioButton.isChecked());
					}
				});
				convertView.setTag(viewHolder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			ScanResult wifiNetwork = getItem(position);
			boolean enableRadioButton = false;
			String configStatus;
			// A saved configuration gives a networkId of 0 or more and makes the row selectable as
			// remembered; with none the row is labelled not logged in and its button disabled.
			int networkId = getNetworkId(wifiNetwork.SSID, wifiNetwork.BSSID);
			if(networkId >= 0){
				configStatus = getConnectionStateLabel(REMEMBERED);
				enableRadioButton = true;
			}
			else{
				configStatus = getConnectionStateLabel(NOT_LOGGED_IN);
			}
			
			// The active network overrides the saved or not-logged-in label with its state name.
			// It also becomes the selection when its row is bound and no network is selected yet.
			if( isActiveNetwork( wifiNetwork ) ){
				enableRadioButton = true;
				configStatus = mActiveState;
				if(mSelectedNetworkId == -1){
					mSelectedNetworkId = networkId;
					holder.selectWifiRadioButton.setChecked(true);
					mSelectedRadioButton = holder.selectWifiRadioButton;
				}
			}
			holder.wifiNameTextView.setText(wifiNetwork.SSID);
			holder.wifiConfigStatusTextView.setText(configStatus);
			holder.selectWifiRadioButton.setTag(wifiNetwork);
			holder.selectWifiRadioButton.setEnabled(enableRadioButton); // don't select this network if we don't have credentials for it

			// Recycled rows keep their old checked state, so every row not matching the selection
			// is unchecked explicitly.
			if(networkId == mSelectedNetworkId && mSelectedRadioButton != null){
				holder.selectWifiRadioButton.setChecked(true);
			}
			else{
				holder.selectWifiRadioButton.setChecked(false);
			}
			
			Drawable networkLevelImage = getNetworkLevelImage(wifiNetwork.level);
			if(networkLevelImage != null){
				holder.wifiSignalLevelImageView.setImageDrawable(networkLevelImage);
			}
			return convertView;
		}
	}

	/**
	 * Matches by name only; a null or empty active name marks no row active.
	 */
	private boolean isActiveNetwork(ScanResult network){
		boolean active = false;
		if(mActiveSSID != null && mActiveSSID.length() > 0){
			active = mActiveSSID.equals(network.SSID);
		}
		return active;
	}
	
	/**
	 * ScanResult.level is in dBm, so values nearer zero are stronger. For example -60 fails the
	 * first two tests and passes > -75, giving the low icon; -80 gets null, and the caller then
	 * leaves the image view as it was.
	 */
	private Drawable getNetworkLevelImage(int signalLevel){
		// figure out what level image to show
		int levelImage = -1;
		if( signalLevel > -25 ){
			levelImage = R.drawable.wifi_full_signal;
		}
		else if( signalLevel > -50 ){
			levelImage = R.drawable.wifi_med_signal;
		}
		else if( signalLevel > -75 ){
			levelImage = R.drawable.wifi_low_signal;
		}
		return (levelImage != -1)?getResources().getDrawable(levelImage): null;
	}
	
	/**
	 * Saved configurations hold the name wrapped in double quotes, so a scan name Home is compared
	 * as "Home" with quotes. A saved entry with no BSSID matches any access point of that name;
	 * the first match wins and -1 means none.
	 */
	private int getNetworkId(String ssid, String bssid){
		int networkId = -1;
		String difSsid = "\"" + ssid + "\"";
		for (WifiConfiguration currentConfiguredWifiNetwork : mConfiguredNetworkArrayList) {
			if (currentConfiguredWifiNetwork.SSID.equals(difSsid)) {
				if( currentConfiguredWifiNetwork.BSSID == null ||  currentConfiguredWifiNetwork.BSSID.equals(bssid) ){
					networkId = currentConfiguredWifiNetwork.networkId;
					break;
				}
			}
		}

		return networkId;
	}
	
	private String getConnectionStateLabel(int state){
		String label;
		switch(state){
		case CONNECTED:
			label = getResources().getString(R.string.network_connected);
			break;
			
		case NOT_LOGGED_IN:
			label = getResources().getString(R.string.network_not_logged_in);
			break;

		case REMEMBERED:
			label = getResources().getString(R.string.network_remembered);
			break;
			
		case CONNECTING:
		default:
			label = "";
			break;
		}
		return label;
	}

    /**
     * Removes every double quote in the name, not only the surrounding pair; null is returned
     * unchanged.
     */
    private static String removeQuotesFromName(String networkSSID){
    	String name = networkSSID;
    	if( name != null ){
    		name = name.replaceAll("\"", "");
    	}
    	return name;
    }
}
