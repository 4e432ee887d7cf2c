/*
 * Shows a list of apps, each row drawn from its numeric state, and sends the user's install,
 * download, retry, cancel and offer actions to the host activity through AppsListCallbacks. The
 * host builds the fragment with newInstance, whose Bundle fixes the app list and the connection
 * flags. The host then drives the rows with refreshView, updateDownloadProgress, showInstallButton
 * and the other public methods as downloads move along. Click handlers inside AppListAdapter
 * change the state of an AppObject in the shared mApps list, then either redraw through the
 * adapter or call the listener. Selected position, scroll offset, the downloading flag and the
 * current progress are static, so every instance of this fragment shares them.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.zenlerio.jio.jiocore.model.AppObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ListIterator;

public class AppsListFragment extends ListFragment {

	/**
	 * A single shared logger from FileLogger.getInstance(); the lifecycle trace messages go out at
	 * error level.
	 */
	private static final FileLogger logger = FileLogger.getInstance();
	
	/**
	 * Index of the row the user last acted on. Every click handler sets it from the row's tag, and
	 * onSaveInstanceState and onCreate save and restore it.
	 */
	private static int mSelectedPosition = -1;
	/**
	 * First visible row, saved in onStop and applied in onStart. Because it is static, a new
	 * instance of the fragment reopens at the same scroll offset.
	 */
	private static int mScrollPosition = 0;
	/**
	 * True while downloads run. It is set from the arguments in onCreate and by the download
	 * handlers, and cleared by onDownloadsCancelled and updateUiForDownloadsFinished. While it is
	 * true, checkboxes are hidden or disabled, category select buttons are hidden and the install
	 * button is disabled.
	 */
	private static boolean mIsDownloading = false;
	/**
	 * Latest progress passed to updateDownloadProgress. There is only one value, so every row that
	 * getView draws in state 3 shows this same number.
	 */
	private static int mCurrentProgress = 0;

	/**
	 * The Bundle keys written here must match the ones onCreate reads, and the is_connected key
	 * that refreshView reads again later.
	 */
	public static AppsListFragment newInstance(ArrayList<AppObject> apps, boolean transferredApps, boolean isJioSwitchAvailable, boolean isOnline, boolean isConnected, boolean isDownloading) {
		logger.error("AppsListFragment", "APP LIST: newInstance");
		Bundle args = new Bundle();
		args.putParcelableArrayList("com.zenlerio.jio.jioswitch.apps", apps);
		args.putBoolean("com.zenlerio.jio.jioswitch.which_app_list", transferredApps);
		args.putBoolean("com.zenlerio.jio.jioswitch.jio_switch_available", isJioSwitchAvailable);
		args.putBoolean("com.zenlerio.jio.jioswitch.on_box_network", isOnline);
		args.putBoolean("com.zenlerio.jio.jioswitch.is_connected", isConnected);
		args.putBoolean("com.zenlerio.jio.jioswitch.downloading", isDownloading);
		
		AppsListFragment fragment = new AppsListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Comes from the arguments. The adapter is built on this same list, so state changes made
	 * through mApps or through getItem affect the same objects.
	 */
	private ArrayList<AppObject> mApps;
	private boolean mIsTransferredAppsList;
	private AppListAdapter mAppListAdapter;
	private ProgressBar mProgressBar;
	private TextView mLoadingStatus;
	private TextFormatter mFontHelper;
	private boolean mIsOnBoxNetwork;
	private boolean mIsConnected;
	private TextView mGoOnlineReminder;

	private Button mInstallButton;
	private boolean mIsJioSwitchAvailable;

	/**
	 * Cached child views of one row, kept in the row's tag so that recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		public TextView categoryName;
		public Button selectButton;
		public ImageView icon;
		public ImageView cancelIcon;
		public TextView appName;
		public ProgressBar progressBar;
		public TextView statusText;
		public TextView offerTitle;
		public Button installButton;
		public Button retryButton;
		public CheckBox installCheckbox;
		public Button offerButton;
		public ProgressBar downloadingProgressBar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.error("AppsListFragment", "APP LIST: onCreate");
		setHasOptionsMenu(true);

		// Only the selected position comes from saved state. Every other field is read again from
		// the arguments.
		if (savedInstanceState != null) {
			mSelectedPosition = savedInstanceState.getInt("com.zenlerio.jio.jioswitch.selected_position");
		}

		Bundle args = getArguments();
		if (args != null) {
			mApps = args.getParcelableArrayList("com.zenlerio.jio.jioswitch.apps");
			mIsTransferredAppsList = args.getBoolean("com.zenlerio.jio.jioswitch.which_app_list");
			// This overwrites the static downloading flag with the value the host passed at
			// creation time.
			mIsDownloading = args.getBoolean("com.zenlerio.jio.jioswitch.downloading");
			mIsJioSwitchAvailable = args.getBoolean("com.zenlerio.jio.jioswitch.jio_switch_available");
			mIsOnBoxNetwork = args.getBoolean("com.zenlerio.jio.jioswitch.on_box_network");
			mIsConnected = args.getBoolean("com.zenlerio.jio.jioswitch.is_connected");
		}
		
		// Needs the activity, so it must run before onCreateView, which styles every text view and
		// button through mFontHelper.
		mFontHelper = TextFormatter.getInstance(getActivity());
		logger.error("AppsListFragment", "APP LIST: onCreate DONE");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("com.zenlerio.jio.jioswitch.selected_position",
				mSelectedPosition);
		logger.error("AppsListFragment", "onSaveInstanceState");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restores the static scroll offset saved in onStop. The list view exists by this point
		// because onCreateView has already run.
		getListView().setSelection(mScrollPosition);
		logger.error("AppsListFragment", "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();

		mScrollPosition = getListView().getFirstVisiblePosition();
		logger.error("AppsListFragment", "onStop");
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The host is read through getActivity() and not through the Context argument. If there is
		// no host, no listener is set and the callbacks stay null.
		Activity hostActivity = getActivity();

		if (hostActivity == null) { // the activity may not be available yet
			return;
		}

		try {
			// The host must implement AppsListCallbacks. A host that does not fails here with a
			// ClassCastException that names the host.
			listener = (AppsListCallbacks) hostActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(hostActivity.toString()
					+ " must implement OnButtonPressedListener");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.error("AppsListFragment", "onCreateView: mSelectedPosition=" + mSelectedPosition + ", mIsOnBoxNetwork=" + mIsOnBoxNetwork);
		View v = inflater.inflate(R.layout.fragment_apps_list, container, false);

		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.GONE);

		mLoadingStatus = mFontHelper.toTextView(v.findViewById(R.id.loadingStatus), TextFormatter.regularTypeface);
		mLoadingStatus.setVisibility(View.GONE);

		TextView headerTextView = mFontHelper.toTextView(v.findViewById(R.id.header), TextFormatter.regularTypeface);
		headerTextView.setText(mIsTransferredAppsList
				? R.string.transferred_apps_header : R.string.top_apps_header);

		ListView listView = (ListView) v.findViewById(android.R.id.list);

		// mApps is used without a null check, so the arguments must hold an app list.
		logger.error("AppsListFragment", "onCreateView: there are " + mApps.size() + " apps available");
		this.mAppListAdapter = new AppListAdapter(mApps);
		listView.setAdapter(mAppListAdapter);

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);    
		
		// An empty list shows one of these messages. Not being connected takes priority, then the
		// transferred-apps list, then the generic "no apps" text.
		if (mApps.size() == 0) {
			logger.debug("AppsListFragment", "onCreateView: mIsJioSwitchAvailable? " + mIsJioSwitchAvailable);
			logger.debug("AppsListFragment", "onCreateView: mIsTransferredAppsList? " + mIsTransferredAppsList);
			if (!mIsConnected) {
				String text = getHostActivity().getResources().getString(R.string.connect_to_jioswitch);
				mLoadingStatus.setText(text);
				mLoadingStatus.setVisibility(View.VISIBLE);
			} else if (mIsTransferredAppsList) {
				mLoadingStatus.setText("All transferred apps have already been installed");
				mLoadingStatus.setVisibility(View.VISIBLE);
			} else {
				StringBuilder message = new StringBuilder(getResources().getString(R.string.no_apps_available));
				logger.info("AppsListFragment", "onCreateView: showNoAppsAvailable: mIsOnBoxNetwork=" + mIsOnBoxNetwork);
				if (!mIsConnected) {
					message.append(getResources().getString(R.string.no_apps_offline));
				}

				mLoadingStatus.setText(message.toString());
			}
			mLoadingStatus.setVisibility(View.VISIBLE);
		}

		mGoOnlineReminder = mFontHelper.toTextView(v.findViewById(R.id.goOnlineReminder), TextFormatter.regularTypeface);
		// The reminder appears only when the stored preference is true, the device is on the box
		// network and at least one app is listed.
		boolean showOnlineMessage =
				JioSwitchApplication.getBooleanPreference("com.zenlerio.jio.jioswitch.show_online_reminder", false)
						&& mIsOnBoxNetwork && (mApps.size() > 0);

		logger.debug("AppsListFragment", "onCreateView: showOnlineReminderMessage? " + (showOnlineMessage? "YES" : "NO"));
		
		mGoOnlineReminder.setVisibility(showOnlineMessage ? View.VISIBLE : View.GONE);

		mInstallButton = mFontHelper.toButton(v.findViewById(R.id.installButton), TextFormatter.regularTypeface);
		// The bulk install button appears when not connected, when on the box network, or on the
		// transferred-apps list. Example: connected, off the box network, top-apps list gives
		// GONE, and each row then shows its own install button.
		if (!mIsConnected || mIsOnBoxNetwork || mIsTransferredAppsList) {
			mInstallButton.setVisibility(View.VISIBLE);
			mInstallButton.setEnabled(true);
			logger.debug("AppsListFragment", "onCreateView: mIsDownloading? " + (mIsDownloading? "YES" : "NO"));
			if (mIsDownloading) {
				logger.debug("AppsListFragment", "onCreateView: disable the done & install buttons while downloading");
				mInstallButton.setEnabled(false);
			} else {
				// The click listener is attached only when some app can be installed. A disabled
				// button enabled later without passing through here has no listener.
				boolean installable = this.anyAppsInstallable();
				logger.debug("AppsListFragment", "onCreateView: are any apps available for install? " + installable);
				if (installable) {
					logger.debug("AppsListFragment", "onCreateView: not all are installed so show the install button");
					mInstallButton.setOnClickListener(installAllClickListener);
				} else {
					logger.debug("AppsListFragment", "onCreateView: not downloading and no apps which can be installed");
					mInstallButton.setEnabled(false);
				}
			}
		} else {
			mInstallButton.setVisibility(View.GONE);
		}

		return v;
	}

	public void showOnlineReminderMessage(boolean visible) {
		logger.debug("AppsListFragment", "showOnlineReminderMessage(" + visible + ")");
		// Has no effect when not on the box network. This matches onCreateView, which only ever
		// shows the reminder in that case.
		if (mIsOnBoxNetwork) {
			int visibility = visible ?  View.VISIBLE : View.GONE;
			logger.debug("AppsListFragment", "showOnlineReminderMessage(" + visible + ") : " + visibility);
			mGoOnlineReminder.setVisibility(visibility);
		}
	}

	/**
	 * A protected hook for getting the host activity. onCreateView uses it for the "connect"
	 * message.
	 */
	protected Activity getHostActivity() {
		return getActivity();
	}

	/**
	 * When connected, an app counts if it is not ready. When not connected, it must also be
	 * active. The loop stops at the first app that counts, so an empty or null list gives false.
	 */
	private boolean anyAppsInstallable() {
		logger.debug("AppsListFragment", "anyAppsInstallable() are we on box wifi? " + mIsOnBoxNetwork);
		if (mApps == null) {
			return false;
		}
		boolean installable = false;
		for (AppObject appObj : mApps) {
			logger.debug("AppsListFragment", "anyAppsInstallable() appObj " + appObj.getPackageName() + " state: " + appObj.getState());
			if (mIsConnected) {
				installable = !appObj.isReady();
			} else {
				installable = appObj.isActive() && !appObj.isReady();
				logger.info("AppsListFragment", "isAvailableForInstall? " + appObj.isActive() + " && " + !appObj.isReady() + " = " + installable);
			}
			if (installable) break;
		}
		
		return installable;
	}
	
	private final View.OnClickListener installAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			listener.onInstallAllClicked();
		}
	};

	public void resetToStart() {
		// Acts only when the saved offset is not already 0, and clears it even if no list is
		// attached. Any exception from moving the list is logged and not rethrown.
		if (mScrollPosition > 0) {
			mScrollPosition = 0;
			
			logger.info("AppsListFragment", "resetToStart() mAppListAdapter: " + mAppListAdapter);
			if (mAppListAdapter != null) {
				ListView lv = getListView();
				try {
					lv.setSelection(mScrollPosition);
				} catch (Exception e) {
					logger.error("AppsListFragment", "can't set list to first visible position: " + e.toString());
				}
			}
		}
	}

	/**
	 * Set in onAttach. Every click handler and bulk action calls it without a null check.
	 */
	protected AppsListCallbacks listener;

	public interface AppsListCallbacks {
		void onInstallAllClicked();

		void onOfferClicked(int selectedPosition, AppObject appObject);

		void onDownloadRequested(AppObject appObject, long appSize, boolean isRetry);

		void onInstallApp(AppObject appObject);

		void onDownloadSelected(SparseArray<AppObject> appList, long fullSize);

		void onCancelDownload(AppObject appObject);
	}

	/**
	 * Redraws every row so that checkboxes and select buttons come back, then enables the bulk
	 * install button again.
	 */
	public void onDownloadsCancelled() {
		mIsDownloading = false;
		mAppListAdapter.notifyDataSetChanged();
		mInstallButton.setEnabled(true);
	}

	private void showToast(String aMessage) {
		Toast.makeText(getActivity(), aMessage, Toast.LENGTH_LONG).show();
	}

	private class AppListAdapter extends ArrayAdapter<AppObject> {

		/**
		 * One bit per non-negative category id, set when the whole category is selected.
		 * bindCategoryHeader reads it to choose between the select and deselect labels.
		 */
		private final BitSet mSelectedCategories = new BitSet();
		private boolean mUsePlaceholderIcons = false;
		private Drawable placeholderIcon;

		public AppListAdapter(ArrayList<AppObject> list) {
			super(getActivity(), 0, list);
			mSelectedCategories.clear();
			// When JioSwitchApplication.isAndroidNougatOrLater() returns true, every row shows the
			// placeholder drawable and loadIcon is never called.
			mUsePlaceholderIcons = JioSwitchApplication.isAndroidNougatOrLater();
			placeholderIcon = DrawableLoader.loadDrawable(getActivity(), R.xml.ic_app_placeholder);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final AppObject appObject = getItem(position);
			int appState = appObject.getState();
			
			// Listeners are attached only when a row is first inflated. They read the row position
			// from the view tags, which are set again on every bind.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.apps_list_row, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.categoryName = mFontHelper.toTextView(convertView.findViewById(R.id.categoryName), TextFormatter.regularTypeface);
				holder.categoryName.setVisibility(View.GONE);
				
				holder.selectButton = mFontHelper.toButton(convertView.findViewById(R.id.selectAction), TextFormatter.regularTypeface);

				holder.selectButton.setVisibility(View.GONE);
				holder.selectButton.setOnClickListener(selectButtonClickListener());
				
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.cancelIcon = (ImageView) convertView.findViewById(R.id.icon_cancel);
				holder.cancelIcon.setOnClickListener(cancelClickListener());
				holder.appName = mFontHelper.toTextView(convertView.findViewById(R.id.appName), TextFormatter.regularTypeface);

				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressBar);

				holder.statusText = (TextView) convertView
						.findViewById(R.id.appDownloadStatus);

				holder.offerTitle = mFontHelper.toTextView(convertView.findViewById(R.id.offerTitle), TextFormatter.regularTypeface);

				holder.installButton = mFontHelper.toButton(convertView.findViewById(R.id.installButton), TextFormatter.regularTypeface);

				holder.installButton.setOnClickListener(installClickListener());

				holder.retryButton = mFontHelper.toButton(convertView.findViewById(R.id.retryButton), TextFormatter.regularTypeface);
				holder.retryButton.setOnClickListener(retryClickListener());

				holder.installCheckbox = (CheckBox) convertView
						.findViewById(R.id.installCheckbox);
				holder.installCheckbox.setOnClickListener(checkboxClickListener());
				
				holder.offerButton = mFontHelper.toButton(convertView.findViewById(R.id.offerButton), TextFormatter.regularTypeface);

				holder.offerButton.setOnClickListener(offerClickListener());
				
				holder.downloadingProgressBar = (ProgressBar) convertView
						.findViewById(R.id.downloadingProgressBar);

				// The holder goes into the tag of the row root. showInstallButton and
				// updateDownloadProgress later read it back from the visible child views.
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (mUsePlaceholderIcons) {
				holder.icon.setImageDrawable(placeholderIcon);
			} else {
				loadIcon(holder, appObject);
			}
			bindCategoryHeader(holder, appObject, position);
			holder.appName.setText(appObject.getName());
			holder.appName.setSelected(true);
			holder.progressBar.setVisibility(View.GONE);
			holder.downloadingProgressBar.setVisibility(View.GONE);
			    
			logger.info("AppsListFragment", "APP LIST is there an offer for " + appObject.getName() + "? " + appObject.hasOffer());
			if (appObject.hasOffer()) {

				String appOfferTitle = appObject.getOffer().getOfferShortDesc();
				logger.info("AppsListFragment", "APP LIST appOfferTitle " + appOfferTitle);
				holder.offerTitle.setText(appOfferTitle);
				holder.offerTitle.setVisibility(View.VISIBLE);
			} else {
				holder.offerTitle.setVisibility(View.GONE);
			}
			// Rows are recycled, so every control gets the current position tag and is reset to
			// hidden first. The switch below then shows only what this state needs. A mandatory
			// app's checkbox stays disabled whatever the state.
			holder.installButton.setTag(position);
			holder.installButton.setVisibility(View.INVISIBLE);
			holder.cancelIcon.setTag(position);
			holder.cancelIcon.setVisibility(View.INVISIBLE);
			holder.retryButton.setTag(position);
			holder.retryButton.setVisibility(View.INVISIBLE);
			holder.installCheckbox.setTag(position);
			holder.installCheckbox.setChecked(false);
			holder.installCheckbox.setVisibility(View.INVISIBLE);
			holder.installCheckbox.setEnabled(!appObject.isMandatory());
			holder.offerButton.setTag(position);
			holder.offerButton.setVisibility(View.INVISIBLE);
			

			
			// Example: state 3 shows the stop icon, the downloading label and the shared progress.
			// States 6 and 7 show the offer or installed button. States 8 and 9 show retry. Any
			// unlisted value, such as 0 or -1, falls to default.
			switch (appState) {
				case 1:
					// A state-1 app gets an install button when connected, off the box network and
					// not on the transferred list. Otherwise it gets a checked checkbox, hidden
					// while downloading.
					if (mIsConnected && !mIsOnBoxNetwork && !mIsTransferredAppsList) {
						bindInstallOffer(holder, appObject);
					} else {
						holder.installCheckbox.setVisibility(mIsDownloading ? View.INVISIBLE : View.VISIBLE);
						holder.installCheckbox.setChecked(true);
						holder.statusText.setText("");
					}
					break;
				case 2:
					holder.progressBar.setProgress(0);
					holder.statusText.setText(R.string.appWaiting);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.installCheckbox.setVisibility(View.INVISIBLE);
					holder.cancelIcon.setVisibility(View.GONE);
					break;
				case 3:
					holder.installCheckbox.setVisibility(View.INVISIBLE);
					holder.cancelIcon.setVisibility(View.VISIBLE);
					holder.cancelIcon.setTag(position);
					holder.statusText.setText(R.string.appDownloading);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.cancelIcon.setVisibility(View.VISIBLE);
					holder.cancelIcon.setBackgroundResource(R.drawable.ic_stop);
					// A progress of 0 or less leaves the bar at whatever value it had, and case 2
					// sets that to 0.
					if (mCurrentProgress > 0) {
						holder.progressBar.setProgress(mCurrentProgress);
					}
					holder.downloadingProgressBar.setVisibility(View.VISIBLE);
					break;
				case 4:
				case 5:
					bindInstallOffer(holder, appObject);
					break;
				case 6:
					holder.cancelIcon.setVisibility(View.GONE);
					// falls through
				case 7:
					holder.offerButton.setVisibility(View.VISIBLE);
					String buttonText = (appObject.hasOffer() ? getResources().getString(R.string.app_offer_button) : getResources().getString(R.string.app_installed_label));
					holder.offerButton.setText(buttonText);
					// Enabled only for an app with an offer while connected and off the box
					// network. Otherwise the button is only a label.
					boolean enableOffer = appObject.hasOffer() && !mIsOnBoxNetwork && mIsConnected ? true : false;
					holder.offerButton.setEnabled(enableOffer);
					holder.statusText.setText("");
					break;
				case 8:
					holder.retryButton.setEnabled(true);
					holder.retryButton.setVisibility(View.VISIBLE);
					holder.cancelIcon.setVisibility(View.GONE);
					holder.statusText.setText("");
					break;
				case 9:
					holder.retryButton.setEnabled(true);
					holder.retryButton.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressBar.setProgress(0);
					holder.cancelIcon.setVisibility(View.GONE);
					holder.statusText.setText(R.string.appCancelled);
					break;
				default:
					// The checkbox was already set to unchecked above. Here it is disabled during
					// a download, on top of the mandatory rule.
					holder.installCheckbox.setVisibility(View.VISIBLE);
					holder.cancelIcon.setVisibility(View.GONE);
					if (mIsDownloading) {
						logger.error("AppsListFragment", "downloading, disable checkbox");
						holder.installCheckbox.setEnabled(false);
					}
					holder.statusText.setText("");
					break;
			}

			return convertView;
		}

		/**
		 * Shows the per-row install button with the redeem label when the app has an offer, and
		 * the plain install label when it does not. Used for states 4 and 5, and for state 1 in
		 * the online case.
		 */
		private void bindInstallOffer(ViewHolder holder, AppObject appObject) {
			logger.debug("AppsListFragment", "APP INSTALL app " + appObject.getName() + " downloaded/installing. Offer available? " + appObject.hasOffer());
			holder.installButton.setVisibility(View.VISIBLE);
			String s = (appObject.hasOffer() ? getResources().getString(R.string.app_install_to_redeem_button) : getResources().getString(R.string.app_install_button));
			holder.installButton.setText(s);
			holder.installButton.setEnabled(true);
			holder.statusText.setText("");
			holder.cancelIcon.setVisibility(View.GONE);
		}

		private boolean hasText(String aString) {
			// A literal "null" string counts as empty here, as well as null and "".
			return !TextUtils.isEmpty(aString) && !aString.equalsIgnoreCase("null");
		}

		private void loadIcon(final ViewHolder holder, final AppObject appObject) {
			ImageView imageView = holder.icon;
			Bitmap bitmap = appObject.getIcon();
			// A cached bitmap is used directly. Otherwise the logo is loaded from the network with
			// Glide.
			if (bitmap == null) {
				URL baseUrl = null;
				String url = null;
				try {
					// The base URL is the box address when on the box network or when not
					// connected, and the server URL when connected elsewhere. If building it
					// fails, the error is logged and baseUrl stays null.
					if (mIsConnected) {
						if (mIsOnBoxNetwork) {
							url = JioSwitchApplication.getBox();
						} else {
							url = JioSwitchApplication.getServerUrl();
						}
					} else {
						url =JioSwitchApplication.getBox();
					}
					baseUrl = new URL(url);
				} catch (Exception e) {
					logger.error("AppsListFragment",
							"problem creating URL from " + url + ": " + e.toString());
				}
				String iconUrl = null;
				try {
					if (appObject.getLogo() != null) {
						if (appObject.getLogo().startsWith("http")) {
							iconUrl = new URL(appObject.getLogo()).toExternalForm();
						} else {
							iconUrl = new URL(baseUrl, appObject.getLogo()).toExternalForm();
						}
						com.bumptech.glide.DrawableTypeRequest<?> request = com.bumptech.glide.Glide.with(getActivity()).load(iconUrl);
						// The image is decoded at 100 by 100 pixels. A MalformedURLException is
						// printed and leaves the icon as it was, and a null logo loads nothing.
						request.override(100, 100);
						request.into(imageView);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}

		private View.OnClickListener selectButtonClickListener() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					TextView button = (TextView) aView;
					// The button is disabled while the category is updated and enabled again after
					// the redraw.
					button.setEnabled(false);
					
					AppObject appObject = getItem((Integer) button.getTag());
					int categoryId = appObject.getCategoryId();
					String buttonText = (String) button.getText();
					// Select or deselect is decided by comparing the button's current text with
					// the two string resources, so the label set in bindCategoryHeader drives the
					// action.
					if (buttonText.equals(getResources().getString(R.string.app_select_button))) {
						if (categoryId >= 0) {
							mSelectedCategories.set(categoryId);
						}
						ListIterator<AppObject> li = mApps.listIterator();
						AppObject ao;
						while (li.hasNext()) {
							ao = li.next();
							if (ao.getCategoryId() == categoryId) {
								// Select only raises apps whose state is below 1, such as 0 or -1,
								// to 1. Apps further along keep their state.
								if (ao.getState() < 1) {
									ao.setState(1);
								}
							}
						}
					} else if (buttonText.equals(getResources().getString(R.string.app_deselect_button))) {
						if (categoryId >= 0) {
							mSelectedCategories.clear(categoryId);
						}
						ListIterator<AppObject> li = mApps.listIterator();
						AppObject ao;
						while (li.hasNext()) {
							ao = li.next();
							if (ao.getCategoryId() == categoryId) {
								// Deselect sets states 1 and below to -1. Apps with states 2 and
								// up are left alone, so downloads in progress are not touched.
								if (ao.getState() <= 1) {
									ao.setState(-1);
								}
							}
						}
					}
					
					// A full redraw is needed because the change can affect every row in the
					// category, including the header label.
					mAppListAdapter.notifyDataSetChanged();

					button.setEnabled(true);
				}
			};
		}

		private View.OnClickListener checkboxClickListener() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					CheckBox checkbox = (CheckBox) aView;
					mSelectedPosition = (Integer) checkbox.getTag();
					AppObject appObject = getItem(mSelectedPosition);
					int categoryId = appObject.getCategoryId();
					// Checking an app selects it and sets the category bit once every app in that
					// category is at state 1. Unchecking sets the state to 0 and clears the bit
					// unless appObject.isQueued() is true.
					if (checkbox.isChecked()) {
						appObject.setState(1);
						if (allSelectedInCategory(categoryId)) {
							mSelectedCategories.set(categoryId);
						}
					} else {
						appObject.setState(0);
						if ((categoryId >= 0) && !appObject.isQueued()) {
							mSelectedCategories.clear(categoryId);
						}
					}
					
					// Redraws only this row in place. The category header, if it sits on another
					// row, is updated on the next full redraw.
					refreshView(appObject);
				}
			};
		}

		private View.OnClickListener installClickListener() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					TextView textView = (TextView) aView;
					mSelectedPosition = (Integer) textView.getTag();
					AppObject appObject = getItem(mSelectedPosition);
					// A tracking URL with text, or state 4, leads to install: the state becomes 5
					// and onInstallApp is called. Otherwise a state-1 app with a file starts a
					// download at state 2 with isRetry false.
					if ((hasText(appObject.getTrackingUrl()) || (appObject.getState() == 4))) {
						appObject.setState(5);
						logger.error("app install callback ", appObject.getName());
						listener.onInstallApp(appObject);
					} else if ((appObject.getState() == 1) && !TextUtils.isEmpty(appObject.getFile())) {
						// The button is hidden and disabled right away, before the next bind,
						// which lets one tap request only one download.
						aView.setEnabled(false);
						aView.setVisibility(View.INVISIBLE);
						mSelectedPosition = (Integer) aView.getTag();
						appObject.setState(2);
						mIsDownloading = true;
						listener.onDownloadRequested(appObject, appObject.getFileSize(), false);
					}
				}
			};
		}

		private View.OnClickListener retryClickListener() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					TextView textView = (TextView) aView;
					textView.setEnabled(false);
					textView.setVisibility(View.INVISIBLE);
					mSelectedPosition = (Integer) textView.getTag();
					AppObject appObject = getItem(mSelectedPosition);
					// Retry moves the app back to state 2 and marks downloads as running, the same
					// as a first request, but passes isRetry as true.
					appObject.setState(2);
					mIsDownloading = true;
					listener.onDownloadRequested(appObject, appObject.getFileSize(), true /*for retry*/);
				}
			};
		}
		
		private View.OnClickListener offerClickListener() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					TextView textView = (TextView) aView;
					// The button stays disabled until a later bind enables it again for states 6
					// and 7.
					textView.setEnabled(false);
					mSelectedPosition = (Integer) textView.getTag();
					AppObject appObject = getItem(mSelectedPosition);
					listener.onOfferClicked(mSelectedPosition, appObject);
				}
			};
		}

		private void bindCategoryHeader(ViewHolder holder, AppObject appObject, int position) {
			int categoryId = appObject.getCategoryId();
			
			boolean showHeader = shouldShowCategoryHeader(position, appObject);
			// Negative category ids are never selected, which matches the check made before every
			// set or clear of a bit.
			boolean categorySelected = (categoryId >= 0 ? mSelectedCategories.get(categoryId) : false);
			if (showHeader) {
				holder.categoryName.setText(appObject.getCategoryName());
				holder.categoryName.setVisibility(View.VISIBLE);
				boolean allAppsDownloadedInCategory = allAppsDownloadedInCategory(categoryId);
				
				// The select button is hidden for category 1, during downloads, and when every app
				// in the category has reached state 4 or above.
				if ((categoryId == 1) || mIsDownloading || allAppsDownloadedInCategory) {
					holder.selectButton.setVisibility(View.GONE);
				} else {
					if (categorySelected) {
						holder.selectButton.setText(R.string.app_deselect_button);
						holder.selectButton.setTag(position);
					} else {
						holder.selectButton.setText(R.string.app_select_button);
						holder.selectButton.setTag(position);
					}
					holder.selectButton.setVisibility(View.VISIBLE);
				}
			} else {
				holder.categoryName.setVisibility(View.GONE);
				holder.selectButton.setVisibility(View.GONE);
			}
		}

		private boolean shouldShowCategoryHeader(int position, AppObject anAppObject) {
			int sortingSeq = anAppObject.getSortingSeq();
			int categoryId = anAppObject.getCategoryId();
			// A header appears on the app whose sorting sequence is 1, which is taken to start its
			// category. The transferred list and category 1 never show one.
			return !mIsTransferredAppsList && (sortingSeq == 1) && (categoryId != 1);
		}

		private boolean allSelectedInCategory(int categoryId) {
			// Gives false for a negative id, and true when no app in the category has a state
			// other than 1.
			if (categoryId < 0) return false;

			boolean allSelected = true;
			for (AppObject appObject : mApps) {
				if (appObject.getCategoryId() == categoryId && appObject.getState() != 1) {
					allSelected = false;
				}
			}

			return allSelected;
		}

		private boolean allAppsDownloadedInCategory(int categoryId) {
			boolean allDownloaded = true;
			for (AppObject appObject : mApps) {
				// Stops at the first app in the category below state 4. A category with no apps
				// counts as all downloaded.
				if ((appObject.getCategoryId() == categoryId) && (appObject.getState() < 4)) {
					allDownloaded = false;
					break;
				}
			}

			logger.debug("AppsListFragment", "allAppsDownloadedInCategory(" + categoryId + ") ? " + allDownloaded);

			return allDownloaded;
		}

		private View.OnClickListener cancelClickListener() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					mSelectedPosition = (Integer) ((ImageView) aView).getTag();
					AppObject app = getItem(mSelectedPosition);
					// The app is set to state 9 before the host is told, so a redraw shows it as
					// cancelled with retry.
					app.setState(9);
					listener.onCancelDownload(app);
				}
			};
		}
	}

	public void startSelectedDownloads() {
		// Disables the root of the button's view hierarchy, not just the button. It is enabled
		// again only when nothing is selected.
		View btnView = mInstallButton.getRootView();
		btnView.setEnabled(false);
		
		SparseArray<AppObject> selectedAppList = new SparseArray<AppObject>();
		long byteCount = 0;
		for (int i = 0; i < mApps.size(); i++) {
			AppObject app = mApps.get(i);
			// Sends apps in states 1, 4 and 8, keyed by their list index. Example: states
			// [1,0,4,8] with sizes 100, 50, 200, 300 give keys 0, 2, 3 and a total of 600 bytes.
			if ((app.getState() == 1)
					|| (app.getState() == 4)
					|| (app.getState() == 8)) {
				selectedAppList.append(i, app);
				byteCount += app.getFileSize();
			}
		}
		
		if (selectedAppList.size() > 0) {
			// Set before the callback, and followed by a full redraw, so the rows rebind in
			// download mode.
			mIsDownloading = true;
			listener.onDownloadSelected(selectedAppList, byteCount);
		} else {
			showToast("You must have at least one application selected or already downloaded");
			btnView.setEnabled(true);
		}
		
		mAppListAdapter.notifyDataSetChanged();
	}

	public void showInstallButton(AppObject appObject) {
		// Updates the visible row directly without changing the app's state. An app scrolled off
		// screen is left alone, and its next bind follows its state.
		int appPosition = indexOfApp(appObject);
		int appPositionOnScreen = getScreenPosition(appPosition);
		if (appPositionOnScreen >= 0) {
	        View appItemView = getListView().getChildAt(appPositionOnScreen);
	        if (appItemView != null) {
	            ViewHolder holder = (ViewHolder) appItemView.getTag();
				logger.debug("AppsListFragment", "APP INSTALL app " + appObject.getName() + " downloaded/installing. Offer available? " + appObject.hasOffer());
				holder.installButton.setVisibility(View.VISIBLE);
				int buttonTextId = (appObject.hasOffer() ? R.string.app_install_to_redeem_button : R.string.app_install_button);
				holder.installButton.setText(getResources().getString(buttonTextId));
				holder.installButton.setEnabled(true);
	            holder.statusText.setText("");
	            holder.cancelIcon.setVisibility(View.GONE);
	        }
		}
	}

	public void refreshView(AppObject appObject) {
		// Reads the connection flag from the arguments again, so any change the host makes to that
		// Bundle entry takes effect on this redraw.
		mIsConnected = getArguments().getBoolean("com.zenlerio.jio.jioswitch.is_connected");

		logger.error("AppsListFragment", "refreshView(" + appObject + ")");
		if (appObject != null) {
			int appPosition = indexOfApp(appObject);
			int appPositionOnScreen = getScreenPosition(appPosition);
			logger.error("AppsListFragment", "refreshView(" + appObject.getPackageName() + ") sort index=" + appObject.getSortingSeq()
					+ ", appPositionInList=" + appPosition + ", appPositionOnScreen=" + appPositionOnScreen
					+ ", mCurrentProgress=" + mCurrentProgress);
			if (appPositionOnScreen >= 0) {
		        View view = getListView().getChildAt(appPositionOnScreen);
				// Calling getView with the existing child view rebinds that row in place. Rows off
				// screen are skipped and bound when they scroll in.
				mAppListAdapter.getView(appPosition, view, getListView());
			}
		} else {
	        mAppListAdapter.notifyDataSetChanged();
		}
	}

	public void updateUiForDownloadsFinished() {
        logger.debug("AppsListFragment", "updateUIForDownloadsFinished - are there items still downloading?");
        mIsDownloading = false;
		// The bulk install button is enabled only when something can be installed. If nothing can,
		// it is not disabled here.
		boolean installable = this.anyAppsInstallable();
		if (installable) {
			mInstallButton.setEnabled(true);
		}
		
        if (mApps != null) {
            for(AppObject app : mApps) {
                // Apps left at states 2 or 3 go back to state 1, so they show as selected again
                // and not as waiting or downloading.
                if((app.getState() == 2) || (app.getState() == 3)) {
                    app.setState(1);
                }
            }
            mAppListAdapter.notifyDataSetChanged();
        }
	}

	public void updateDownloadProgress(AppObject appObject, int currentAppProgress) {
		int appPosition = indexOfApp(appObject);
		// The value is stored even when the row is off screen, so a later bind of a state-3 row
		// shows it.
		mCurrentProgress = currentAppProgress;
		
		int appPositionOnScreen = getScreenPosition(appPosition);
		if (appPositionOnScreen >= 0) {
	        View appItemView = getListView().getChildAt(appPositionOnScreen);
	        if (appItemView != null) {
	            ViewHolder holder = (ViewHolder) appItemView.getTag();
	            // A positive value only moves the bar. A value of 0 or less rebinds the row from
	            // its state, with a cancelled layout first for state 9.
	            if (currentAppProgress > 0) {
	                holder.cancelIcon.setVisibility(View.VISIBLE);
	                holder.retryButton.setVisibility(View.GONE);
	                holder.progressBar.setProgress(currentAppProgress);
	                holder.statusText.setText(R.string.appDownloading);
	            } else if (appObject.getState() == 9) {
	                holder.progressBar.setProgress(0);
	                holder.statusText.setText(R.string.appCancelled);
	                holder.retryButton.setVisibility(View.VISIBLE);
	                holder.cancelIcon.setVisibility(View.GONE);
					mAppListAdapter.getView(appPosition, appItemView, getListView());
	            } else {
					mAppListAdapter.getView(appPosition, appItemView, getListView());
				}
	        }
		}
	}

	// Get position of item that is not necessarily on the view
	private int indexOfApp(AppObject appObject) {
		// Matches by package name and returns the index of the first match. A null app gives -1.
		if (appObject == null) return -1;
		
		int index = -1;
		for (AppObject obj : mApps) {
			index++;
			if (appObject.getPackageName().equals(obj.getPackageName())) break;
		}
		
		return index;
	}

	private int getScreenPosition(int appPosition) {
	    final int firstListItemPosition = getListView().getFirstVisiblePosition();
	    final int lasttListItemPosition = getListView().getLastVisiblePosition();

	    // Converts a list index to a child index among the visible rows. Example: visible rows 10
	    // to 16 and index 12 give child 2, while index 20 gives -1.
	    if ((appPosition < firstListItemPosition) || (appPosition > lasttListItemPosition) ) {
	        return -1;
	    } else {
	        return appPosition - firstListItemPosition;
	    }
	}
	
	public void resetDownload(AppObject appObject) {
		// Passing -1 goes through the non-positive branch, so the row is redrawn from the app's
		// current state.
		updateDownloadProgress(appObject, -1);
    }

	public void markDownloadStarted(AppObject appObject) {
		// Passing 0 also rebinds the row from its state without moving the progress bar.
		updateDownloadProgress(appObject, 0);
    }

    public void showRetryMessage(AppObject appObject) {
    	logger.debug("AppsListFragment", "showRetryMessage(" + appObject.getPackageName() + ")");
		// State 8 makes the bind show an enabled retry button and hide the cancel icon.
		appObject.setState(8);
		refreshView(appObject);
	}
}
