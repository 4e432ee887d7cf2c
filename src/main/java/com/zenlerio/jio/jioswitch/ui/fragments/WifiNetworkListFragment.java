/*
 * Lists scanned Wi-Fi networks with a state label and signal icon for each, and passes a tapped
 * network to the host activity. newInstance() packs the active connection, the scan results, a
 * device name and a previously selected network into the arguments, and onCreate() unpacks them.
 * onCreateView() either shows the list through WifiNetworkAdapter or, with no networks, only a
 * progress bar. The adapter compares each row with the selected and active networks to pick its
 * label, and the host, which must implement OnNetworkSelectedListener, receives each tapped row's
 * network.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.ListFragment;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.WifiNetwork;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;

public class WifiNetworkListFragment extends ListFragment {
  private static final FileLogger logger = FileLogger.getInstance();


  /**
   * Connection present when the fragment was created; while null, no row counts as connected or
   * active.
   */
  private WifiInfo activeNetwork;
  /**
   * Scan results shown by the list; null or empty shows only the progress bar.
   */
  private ArrayList<WifiNetwork> availableNetworks;
  /**
   * Only tested for null: when it is present, the subtitle shows the tip text.
   */
  private String deviceName;

  private Button continueButton;

  /**
   * Network chosen earlier, if any; rows with the same SSID count as selected.
   */
  private WifiNetwork selectedNetwork;

  private TextFormatter viewUtils;

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setHasOptionsMenu(true);

    Bundle bundle = getArguments();
    // Without arguments all four fields stay null.
    if (bundle != null) 
    {

      if (bundle.containsKey("com.zenlerio.jio.jioswitch.active_network")){
    	  this.activeNetwork = bundle.getParcelable("com.zenlerio.jio.jioswitch.active_network");
      }
      if (bundle.containsKey("com.zenlerio.jio.jioswitch.available_wifi_networks")){
        this.availableNetworks = bundle.getParcelableArrayList("com.zenlerio.jio.jioswitch.available_wifi_networks");
      }
      // These two keys are read without a containsKey check, and an absent key yields null.
      this.deviceName = bundle.getString("com.zenlerio.jio.jioswitch.device_name");
      this.selectedNetwork = bundle.getParcelable("com.zenlerio.jio.jioswitch.selected_network");
    }
    viewUtils = TextFormatter.getInstance(getActivity());
  }

  /**
   * Maps a state code to a row label: 1 and 2 describe the active network's supplicant state, 3 is
   * remembered, 4 is not logged in, and any other code gives an empty string. Codes 1 and 2
   * dereference activeNetwork, so callers pass them only when it is non-null.
   */
  private String getConnectionStateLabel(int wifiConnectionState) {
    String statusLabel = "";
    switch (wifiConnectionState) {
    case 1:
    case 2:
      NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(this.activeNetwork.getSupplicantState());
      logger.debug("WifiListFragment", "getConnectionStateLabel(" + wifiConnectionState + ") supplicant state: " + this.activeNetwork.getSupplicantState() + ", detailed state=" + state);
      if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
        statusLabel = getResources().getString(R.string.network_getting_ip);
      else {
        // Any other state becomes its enum name with spaces, e.g. VERIFYING_POOR_LINK shows as
        // "VERIFYING POOR LINK".
        statusLabel = state.name().replace('_', ' ');
      }
      break;
    case 3:
      statusLabel = getResources().getString(R.string.network_remembered);
      break;
    case 4:
      statusLabel = getResources().getString(R.string.network_not_logged_in);
    }

    return statusLabel;
  }

  private Drawable getSignalIcon(int signalScale)
  {
    // The level is the scan's dBm, graded as in ConnectionListFragment: above -25 full, above -50
    // medium, above -75 low, and no icon for a weaker signal.
    if (signalScale > -25)
      return getResources().getDrawable(R.drawable.wifi_full_signal);
    if (signalScale > -50)
      return getResources().getDrawable(R.drawable.wifi_med_signal);
    if (signalScale > -75)
      return getResources().getDrawable(R.drawable.wifi_low_signal);
    // Each test is strict, so -75 returns null while -74 gets the low icon, and -40 gets the
    // medium one.
    return null;
  }

  /**
   * Null values are left out of the bundle rather than stored, so onCreate() finds those keys absent.
   */
  public static WifiNetworkListFragment newInstance(WifiInfo currentNetwork, ArrayList<WifiNetwork> availableWifiNetworks, String deviceName, WifiNetwork selectedNetwork)
  {
    logger.info("WifiListFragment", "newInstance: current network info: " + currentNetwork);
    logger.info("WifiListFragment", "newInstance: availableNetworks: " + availableWifiNetworks);
    logger.info("WifiListFragment", "newInstance: deviceName: " + deviceName);
    logger.info("WifiListFragment", "newInstance: selectedNetwork: " + selectedNetwork);

    Bundle args = new Bundle();
    if (currentNetwork != null) {
      args.putParcelable("com.zenlerio.jio.jioswitch.active_network", currentNetwork);
    }

    if (availableWifiNetworks != null) {
      args.putParcelableArrayList("com.zenlerio.jio.jioswitch.available_wifi_networks", availableWifiNetworks);
    }

    if (deviceName != null) {
      args.putString("com.zenlerio.jio.jioswitch.device_name", deviceName);
    }

    if (selectedNetwork != null) {
      args.putParcelable("com.zenlerio.jio.jioswitch.selected_network", selectedNetwork);
    }

    WifiNetworkListFragment fragment = new WifiNetworkListFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * WifiInfo.getSSID() wraps a UTF-8 name in double quotes, so "\"Home\"" becomes Home for
   * comparison with scan SSIDs. Every quote is removed, including any inside the name.
   */
  private static String stripQuotes(String str) {
    if (str == null) {
      return null;
    }

    return str.replaceAll("\"", "");
  }

  /**
   * Set in onAttach() from the host; the adapter's row clicks report to it.
   */
  protected OnNetworkSelectedListener listener;

  @Override
  public void onAttach(Context context)
  {
	  super.onAttach(context);
	androidx.fragment.app.FragmentActivity activity = getActivity();
    // With no activity attached, the cast is skipped and the listener stays unset.
    if (activity == null) {
      return;
    }
    try {
      this.listener = ((OnNetworkSelectedListener)activity);
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnButtonPressedListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated with attachToRoot false, because the fragment manager adds the returned view
    // itself.
    View v = inflater.inflate(R.layout.fragment_available_wifi_list, container, false);
    TextView subtitle = v.findViewById(R.id.subtitle);
    subtitle = viewUtils.toTextView(subtitle, TextFormatter.regularTypeface);
    // The device name's text is never shown; it only switches the subtitle to the tip.
    if (this.deviceName != null) {
      logger.debug("WifiListFragment", "onCreateView: mDeviceName=" + this.deviceName);
      subtitle.setText(R.string.tpt_wifi_tip);
    }
    logger.debug("WifiListFragment", "onCreateView: mAvailableNetworkArrayList: " + this.availableNetworks);

    ProgressBar progressBar = v.findViewById(R.id.progressBar);
    // Null and empty lists are handled alike: the progress bar stays visible and no adapter is
    // set.
    if ((this.availableNetworks != null) && (this.availableNetworks.size() != 0)) {
      progressBar.setVisibility(View.GONE);
      final ListView listView = (ListView)v.findViewById(android.R.id.list);
      listView.setAdapter(new WifiNetworkAdapter(this.availableNetworks));
      this.continueButton = v.findViewById(R.id.continueButton);
      this.continueButton = viewUtils.toButton(this.continueButton, TextFormatter.regularTypeface);
      // The text is set only when toButton() returns a button.
      if (this.continueButton != null) {
        this.continueButton.setText(getResources().getString(R.string.button_continue));
      }
    } else {
      progressBar.setVisibility(View.VISIBLE);
    }

    return v;
  }

  public static abstract interface OnNetworkSelectedListener
  {
    public abstract void onNetworkSelected(WifiNetwork network);
  }

  /**
   * Binds each WifiNetwork to a recycled row, rebuilding the row's label and icon on every bind
   * from the fragment's selected and active networks.
   */
  private class WifiNetworkAdapter extends ArrayAdapter<WifiNetwork>
  {
    public WifiNetworkAdapter(ArrayList<WifiNetwork> objects) {  
      // Resource id 0 is never used for inflation, because getView() inflates its own row layout.
      super(getActivity(), 0, objects);
    }

    /**
     * With no selected network in the arguments, nothing is selected. Otherwise the comparison is
     * left to WifiNetwork.isSameSsid.
     */
    private boolean isSelected(WifiNetwork requestedWifiNetwork) {
      if (WifiNetworkListFragment.this.selectedNetwork == null)
        return false;

      WifiNetworkListFragment.logger.debug("WifiListFragment", "isSelected? " + WifiNetworkListFragment.this.selectedNetwork.isSameSsid(requestedWifiNetwork));

      return WifiNetworkListFragment.this.selectedNetwork.isSameSsid(requestedWifiNetwork);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A new row gets its holder and a click listener once; recycled rows reuse both.
      if (convertView == null) {
        WifiNetworkListFragment.logger.error("WifiListFragment", "getView: " + position + " create new view");
        convertView = getActivity().getLayoutInflater().inflate(R.layout.available_wifi_network_row, parent, false);

        WifiNetworkViewHolder viewHolder = new WifiNetworkViewHolder();
        viewHolder.networkNameView = ((TextView)convertView.findViewById(R.id.networkName));
        viewHolder.networkNameView = WifiNetworkListFragment.this.viewUtils.toTextView(viewHolder.networkNameView, TextFormatter.regularTypeface);

        viewHolder.configStatusView = ((TextView)convertView.findViewById(R.id.configStatus));
        viewHolder.configStatusView = WifiNetworkListFragment.this.viewUtils.toTextView(viewHolder.configStatusView, TextFormatter.regularTypeface);

        viewHolder.signalView = ((ImageView)convertView.findViewById(R.id.signalLevel));
        convertView.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// The holder comes from the clicked row's tag, so the listener needs no captured
    			// position and stays correct after the row is recycled.
    			WifiNetworkViewHolder viewHolder = (WifiNetworkViewHolder) v.getTag();
    			WifiNetworkAdapter.this.handleClick(viewHolder.networkNameView);
    		}
          	});

        convertView.setTag(viewHolder);
      }

      WifiNetwork wifiNetwork = (WifiNetwork)getItem(position);

      WifiNetworkListFragment.logger.error("WifiListFragment", "getView " + position + ", network=" + wifiNetwork.getSsid());
      boolean selected = isSelected(wifiNetwork);
      boolean connected = isConnected(wifiNetwork);

      WifiNetworkListFragment.logger.info("WifiListFragment", "getView " + position + " selected? " + selected + ", connected? " + connected);

      // Stores the result on the item itself, so the connected flag is refreshed on each bind.
      wifiNetwork.setConnected(connected);

      WifiNetworkViewHolder viewHolder = (WifiNetworkViewHolder)convertView.getTag();
      viewHolder.networkNameView.setText(wifiNetwork.getSsid());
      // The name view's tag is reset to the current item on each bind, and handleClick() reports
      // that tag.
      viewHolder.networkNameView.setTag(wifiNetwork);

      // Label priority: connected overrides known, and known overrides the not-logged-in default.
      // A known network shows the active state (1) only when it is the selected one and there is
      // an active network, otherwise remembered (3).
      String configurationStatus = WifiNetworkListFragment.this.getConnectionStateLabel(4);
      if (wifiNetwork.hasNetworkId()) {
         configurationStatus = WifiNetworkListFragment.this.getConnectionStateLabel((selected && WifiNetworkListFragment.this.activeNetwork != null) ? 1 : 3);

        WifiNetworkListFragment.logger.debug("WifiListFragment", "getView " + position + " network is known, status=" + configurationStatus);
      }

      if (connected) {
        // Code 2 is reached only when isConnected() found a non-null activeNetwork. It shows the
        // supplicant label even for an unknown network, e.g. OBTAINING_IPADDR shows
        // network_getting_ip.
        configurationStatus = WifiNetworkListFragment.this.getConnectionStateLabel(2);
      }

      viewHolder.configStatusView.setText(configurationStatus);

      Drawable signalIcon = WifiNetworkListFragment.this.getSignalIcon(wifiNetwork.getLevel());
      WifiNetworkListFragment.this.getSignalIcon(wifiNetwork.getLevel());

      // Hiding the view for signals at -75 or weaker also clears any icon left from the row's
      // previous item.
      if (signalIcon != null) {
        viewHolder.signalView.setVisibility(View.VISIBLE);
        viewHolder.signalView.setImageDrawable(signalIcon);
      } else {
        viewHolder.signalView.setVisibility(View.GONE);
      }

      return convertView;
    }

    /**
     * Only reports the tapped network; the fragment neither changes its own selection nor redraws
     * the list.
     */
    private void handleClick(TextView v) {
      WifiNetwork selectedWifiNetwork = (WifiNetwork)v.getTag();

      WifiNetworkListFragment.logger.error("WifiListFragment", "handleClick: " + v + ", selectedWifiNetwork=" + selectedWifiNetwork);

      listener.onNetworkSelected(selectedWifiNetwork);

      WifiNetworkListFragment.logger.error("WifiListFragment", "handleClick: isDeviceHotspot? " + selectedWifiNetwork.isHotspot());
    }

    private boolean isConnected(WifiNetwork wifiNetwork) {
      if (WifiNetworkListFragment.this.activeNetwork == null) {
        return false;
      }

      WifiNetworkListFragment.logger.info("WifiListFragment", "isConnected: mActiveNetwork SSID=" + WifiNetworkListFragment.this.activeNetwork.getSSID());

      String ssid = wifiNetwork.getSsid();

      String activeNetworkSsid = WifiNetworkListFragment.stripQuotes(WifiNetworkListFragment.this.activeNetwork.getSSID());
      boolean isConnected = false;
      // The match is exact and case-sensitive after quote stripping, and a null scan SSID never
      // matches.
      if ((activeNetworkSsid != null) && (activeNetworkSsid.equals(ssid))) {
        isConnected = true;
      }

      WifiNetworkListFragment.logger.info("WifiListFragment", "isConnected: " + ssid + "? " + isConnected);
      return isConnected;
    }

    /**
     * Caches one row's three views so that each bind avoids repeated findViewById() calls.
     */
    private class WifiNetworkViewHolder {
      public TextView networkNameView;
      public TextView configStatusView;
      public ImageView signalView;

      private WifiNetworkViewHolder() {
      }
    }
  }
}
