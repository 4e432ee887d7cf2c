/*
 * Base activity for the peer-to-peer transfer screens, sharing a static catalogue of data classes
 * and their managers between screens. initLocalDataClasses runs first: it builds the catalogue
 * from JioClassDefinitions, makes one JioDataManager per type and, on the sender, fills in item
 * and byte counts asynchronously. The update methods then narrow it using remote support, user
 * selection and the JSON lists exchanged with the peer, and keep the running totals. UI work,
 * including the hand-off to the next screen, is posted to mUIHandler. The delegate callbacks are
 * empty so that subclasses override only what they need.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.WindowManager;

import com.zenlerio.jio.jiocore.JioClassDefinitions;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.JioReplicationClientDelegate;
import com.zenlerio.jio.jiocore.managers.DataManagerInterface;
import com.zenlerio.jio.jiocore.managers.JioAccountManager;
import com.zenlerio.jio.jiocore.managers.JioAppManager;
import com.zenlerio.jio.jiocore.managers.JioAudioManager;
import com.zenlerio.jio.jiocore.managers.JioCalendarManager;
import com.zenlerio.jio.jiocore.managers.JioCallLogManager;
import com.zenlerio.jio.jiocore.managers.JioContactManager;
import com.zenlerio.jio.jiocore.managers.JioDataManager;
import com.zenlerio.jio.jiocore.managers.JioDocumentManager;
import com.zenlerio.jio.jiocore.managers.JioMessageManager;
import com.zenlerio.jio.jiocore.managers.JioPhotoManager;
import com.zenlerio.jio.jiocore.managers.JioReminderManager;
import com.zenlerio.jio.jiocore.managers.JioSettingManager;
import com.zenlerio.jio.jiocore.managers.JioVideoManager;
import com.zenlerio.jio.jiocore.objects.JioClassDefinitionObject;
import com.zenlerio.jio.jiocore.objects.JioProgressSetupObject;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jiocore.utils.SnwTransferLog;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.DataClassInfo;
import com.zenlerio.jio.jioswitch.ui.elements.JioCheckBox;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassListFragment;
import com.zenlerio.jio.jioswitch.ui.fragments.DataClassTransferFragment;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so each concrete screen extends it. Subclasses call initLocalDataClasses before any
 * method that reads sDataClasses, sTransferManagers or sSelectedManagers, because those stay null
 * until it runs.
 */
public abstract class JioBasePeerTransferActivity extends JioBaseActivity
        implements DataManagerInterface, JioReplicationClientDelegate {
    private final static Logging LOG = Logging.getInstance();
    private static final String TAG = "JioBasePeerTransferActivity";
    
    /**
     * Named boolean pairs used as readable arguments, for example
     * updateDataClassSelectionInfo(type, NOT_SELECTED).
     */
    public static final boolean SENDER = true, RECEIVER = false;
    
    public static final boolean SUPPORTED = true, NOT_SUPPORTED = false;
    
    public static final boolean LIGHT = true, HEAVY = false;

    public static final boolean SELECTED = true, NOT_SELECTED = false;
    
    /**
     * Static, so one instance of each is shared by every activity in the process and lasts across
     * screen changes. All three are keyed by data type, and the two maps keep insertion order,
     * which is the order of the class definitions.
     */
    public static BitSet sSelectedManagers;
    public static LinkedHashMap<Integer, DataClassInfo> sDataClasses;
    public static LinkedHashMap<Integer, JioDataManager> sTransferManagers;

    /**
     * Running totals over the classes that will be sent. updateSupportedLocalDataClasses adds to
     * them without resetting them, while updateSelectedSupportedLocalDataClasses resets them to
     * zero first.
     */
    protected long mTotalBytesToTransfer = 0;
    protected int mTotalItemsToTransfer = 0;
    /**
     * Package of the SMS app that was default before setDefaultMessagingApp took over;
     * resetDefaultMessagingApp hands the role back to it.
     */
    protected String mDefaultSmsApp;
    protected int[] mSelectedDataTypes;
    
    /**
     * Distinct request codes 1 to 5, split by list or transfer and by light, heavy or apps.
     */
    public final static int REQUEST_LIST_LIGHT = 1;
    public final static int REQUEST_TRANSFER_LIGHT = 2;
    public final static int REQUEST_LIST_HEAVY = 3;
    public final static int REQUEST_TRANSFER_HEAVY = 4;
    public final static int REQUEST_LIST_APPS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // Keeps the display on while this screen is shown, so the screen doesn't time out during a
        // long transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // mPeerDevice is inherited from JioBaseActivity. Here it is filled from the launching
        // intent, and the goto methods pass it on to the next screen.
        mPeerDevice = getIntent().getParcelableExtra(JioUIConstants.EXTRA_TARGET_DEVICE);
    }
    
    protected void gotoTransferredAppsList() {
        LOG.d(TAG, "gotoTransferredAppsList()");
        gotoAppsList(1);
    }
    
    protected void gotoRecommendedAppsList() {
        LOG.d(TAG, "gotoRecommendedAppsList()");
        gotoAppsList(JioUIConstants.RECOMMENDED_APPS);
    }
    
    /**
     * Opens JioAppsListActivity for the given list type, passing along the peer device, and then
     * closes this screen.
     */
    protected void gotoAppsList(int appsListType) {
        final Intent intent = new Intent(this, JioAppsListActivity.class);
        intent.putExtra(JioUIConstants.EXTRA_TARGET_DEVICE, mPeerDevice);
        intent.putExtra("com.zenlerio.jio.jioswitch.which_app_list", appsListType);
        intent.putExtra("com.zenlerio.jio.jioswitch.finishing", true);
        // The start, clearListeners and finish steps all run together in one posted Runnable on
        // mUIHandler. This screen stops receiving callbacks only once the next one has been
        // launched.
        mUIHandler.post(new Runnable() {
            @Override
			public void run() {
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                clearListeners();
                finish();
            }
        });
    }
    
    /**
     * Hands over to SenderTransferHeavyClassesActivity as the sending side. The caller's status
     * string becomes a boolean extra key set to true, and the next screen learns the outcome from
     * which key is present.
     */
    protected void gotoSenderTransferEnd(String status) {
    	Bundle b = new Bundle();
    	b.putInt(JioUIConstants.EXTRA_TRANSFER_TYPE, JioUIConstants.TRANSFER_TYPE_SENDING);
    	b.putParcelable(JioUIConstants.EXTRA_TARGET_DEVICE, mPeerDevice);
    	b.putBoolean(status, true);
        final Intent intent = new Intent(this, SenderTransferHeavyClassesActivity.class);
        intent.putExtras(b);
        mUIHandler.post(new Runnable() {
            @Override
			public void run() {
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                clearListeners();
                finish();
            }
        });
    }

    /**
     * Reads which data classes are locally supported on the current transfer
     * configuration and updates them into sDataClasses.
     * 
     * @param lightClasses
     *            Whether to list data classes to transfer or heavy data classes
     *            after light classes.
     */
    public void initLocalDataClasses(final boolean lightClasses, final boolean isSender) {
        // Builds a fresh definition list for this mode, light or heavy, and this role, sender or
        // receiver. A later JioClassDefinitions.getInstance() in updateSupportedLocalDataClasses
        // reads that same configuration.
        JioClassDefinitions classList = JioClassDefinitions.newInstance(lightClasses, isSender);

        JioDataManager manager = null;
        JioClassDefinitionObject def = null;
        int dataCount = classList.getLocalDataClassesCount();

        // Clears all three static collections, or creates them on the first call, so classes from
        // an earlier pass (for example the light pass before the heavy one) don't linger.
        initDataClassesArrayList(dataCount);
        initDataManagerArrayList();

        for (int i = 0; i < dataCount; i++) {
            def = classList.getLocalDataClassDefinitionForIndex(i);

            final String title = def.title();
            final int type = def.dataType();
            final boolean isSupported = def.isSupported();

            // Also registers the new manager with JioReplicationClient as a transfer listener.
            manager = this.instantiateManager(type);

            //Sender device updates the initial item counts so it can display as a loading circle while updating
            //receiver does not do that because receiver receives it later from sender and managers are initialized on sender.
            if(isSender){
            	// Only the sender counts its own data. The listener is called back with a dataType
            	// and a total, once for items and once for bytes, and each callback is re-posted
            	// to the UI thread before it touches sDataClasses or the fragment.
            	manager.initItemCountAsync(new JioDataManager.DataManagerListener() {
					@Override
					public void initialiseClassCount( final int dataType, final int total) {
						mUIHandler.post(new Runnable() {
			                @Override
			                public void run() {
			                	// Each callback resets the progress to 0, stores the total and
			                	// asks the list fragment to redraw that row. Types with no entry
			                	// in sDataClasses are skipped.
			                	DataClassInfo dci = sDataClasses.get(dataType);
			                    if (dci != null) {
			                        dci.setItemProgress(0);
			                        dci.setItemTotal(total);
			                        //list sent on main thread, but can be called while
			                        // still adding to the ArrayList on async thread
			                        DataClassListFragment fragment = (DataClassListFragment) getSupportFragmentManager()
            										.findFragmentById(R.id.fragment_container);
			                        if (fragment != null) {
			                           fragment.initItem(dataType);
			                        }
			                    }
							}
						});
					}
					@Override
					public void initialiseByteCount(final int dataType, final long total) {
						mUIHandler.post(new Runnable() {
			                @Override
			                public void run() {
			                	DataClassInfo dci = sDataClasses.get(dataType);
			                	if (dci != null) {
			                		dci.setByteProgress(0);
			                        dci.setByteTotal(total);
			                        //list sent on main thread, but can be called while
			                        // still adding to the ArrayList on async thread
			                        DataClassListFragment fragment = (DataClassListFragment) getSupportFragmentManager()
            										.findFragmentById(R.id.fragment_container);
			                        if (fragment != null) {
			                        	fragment.initItem(dataType);
			                        }
			                	}
							}
						});
					}
            	});
				
            }

            // Every local class starts out registered and selected.
            // updateSelectedSupportedLocalDataClasses later clears the bit for classes that are
            // unselected, unsupported or empty.
            sTransferManagers.put(type, manager);
            sSelectedManagers.set(type, true);

            DataClassInfo dataClassInfo = new DataClassInfo(title, type,
            		isSupported, lightClasses, true);

            sDataClasses.put(type, dataClassInfo);
        }

    }

    /**
     * Sized to dataCount on creation. On later calls the same map is cleared and reused, so other
     * holders of the reference see the new contents.
     */
    private void initDataClassesArrayList(int dataCount) {
        if (sDataClasses == null) {
            sDataClasses = new LinkedHashMap<Integer, DataClassInfo>(dataCount);
        } else {
            sDataClasses.clear();
        }
    }

    /**
     * The BitSet is created or cleared together with the manager map, so the selection bits always
     * match the current set of managers.
     */
    private void initDataManagerArrayList() {
        if (sTransferManagers == null) {
            sTransferManagers = new LinkedHashMap<Integer, JioDataManager>();
            sSelectedManagers = new BitSet();
        } else {
            sTransferManagers.clear();
            sSelectedManagers.clear();
        }
    }
    
	/**
	 * Drops a data type from all three static collections and from the given display list, and
	 * returns that same list.
	 */
	protected ArrayList<DataClassInfo> removeDataType(ArrayList<DataClassInfo> arrayList, int dataType) {
		sTransferManagers.remove(dataType);
		sSelectedManagers.set(dataType, false);
		sDataClasses.remove(dataType);
        int indexCounter = 0;
        // Loops over a shallow copy so that removing from arrayList doesn't break the iteration.
        // The position in the copy is the index that gets removed from the original.
        ArrayList<DataClassInfo> cloneOfArray = (ArrayList<DataClassInfo>) arrayList
                .clone();
        for (DataClassInfo eachDataClass : cloneOfArray) {
            if (eachDataClass.getDataType() == dataType) {
                arrayList.remove(indexCounter);
            }
            indexCounter++;
        }
        // release the unused capacity of the list
        arrayList.trimToSize();
		return arrayList;
	}

	/**
     * Updates all classes that may be transferred during this session,
     * i.e. both the supported classes to be transferred both by the current peer,
     * and by the other peer if possible to determine yet.
     */
    protected void updateSupportedLocalDataClasses() {
    	// Uses the configuration set up by the latest JioClassDefinitions.newInstance call in
    	// initLocalDataClasses.
    	JioClassDefinitions classList = JioClassDefinitions.getInstance();
    	LOG.i(TAG, "updateSupportedLocalDataClasses");
    	
    	for (DataClassInfo dci : sDataClasses.values()) {
    		boolean supported = dci.isTransferSupported();
    		// apps
    		if (dci.getDataType() == 11) {
				boolean isAndroidPeer = JioClassDefinitions.getInstance().isPeerAndroid();
				if (isAndroidPeer) {
					boolean isConfiguredLightClasses = JioClassDefinitions.getInstance().isConfiguredWithLightClasses();
					if (isConfiguredLightClasses) {
						supported = false;
					} else {
						supported = true;
					}
					dci.setTransferSupported(supported);
					sDataClasses.put(11, dci);
				}
			}
    		// A class counts towards the totals only if it is supported both locally and by the
    		// peer. Classes the peer can't take are marked unsupported in place. For example,
    		// contacts with 120 items and 40,000 bytes, supported on both sides, add 120 and
    		// 40,000 to the totals.
    		if (supported) {
    			supported = classList.isSupportedRemotely(dci);
		    	if (supported) {
		    		mTotalItemsToTransfer += dci.getItemTotal();
    				mTotalBytesToTransfer += dci.getByteTotal();
		    	} else {
		    		dci.setTransferSupported(false);
		    		sDataClasses.put(dci.getDataType(), dci);
		    	}
	    	}
    	}
    	LOG.i(TAG, "updateSupportedLocalDataClasses sDataClasses:"+sDataClasses);
    }
    
    /**
     * Updates all selected, supported classes
     */
    protected void updateSelectedSupportedLocalDataClasses() {
    	// Recomputes the totals from scratch. A class contributes only if it is selected,
    	// supported and has at least one item, and its bit in sSelectedManagers is set to match.
    	mTotalItemsToTransfer = 0;
    	mTotalBytesToTransfer = 0;
    	LOG.i(TAG, "updateSelectedSupportedLocalDataClasses sDataClasses:"+sDataClasses);
    	
    	for (DataClassInfo dci : sDataClasses.values()) {
    		// check total classes now
    		if (dci.isSelected() && dci.isTransferSupported() && dci.getItemTotal() > 0) {
				mTotalItemsToTransfer += dci.getItemTotal();
				mTotalBytesToTransfer += dci.getByteTotal();
				sSelectedManagers.set(dci.getDataType(), true);
			} else {
				sSelectedManagers.set(dci.getDataType(), false);
			}
    	}
    	LOG.i(TAG, "updateSelectedSupportedLocalDataClasses sDataClasses:"+sDataClasses);
    	LOG.i(TAG, "updateSelectedSupportedLocalDataClasses sSelectedManagers:"+sSelectedManagers);
    }

    /**
     * Takes the peer's JSON list of classes that will be skipped. Each entry is deselected locally
     * and recorded in SnwTransferLog, and a single comment lists the skipped labels. A null list
     * counts as empty.
     */
    protected void updateNotTransferringLocalDataClasses(JSONArray listOfDataClassesNotTransferring) {
    	// Number of data classes that will not be transferred
        int numDataClasses = 0;
        if (listOfDataClassesNotTransferring != null) {
        	numDataClasses = listOfDataClassesNotTransferring.length();
        }

        // Construct a message about skipped data classes
        // and deselect them
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < numDataClasses; i++) {
            // The separator is added before each entry after the first. Labels "Contacts" and
            // "Photos" become "Contacts, Photos".
            if (i > 0) {
                s.append(", ");
            }
            try {
				JSONObject dataClass = listOfDataClassesNotTransferring.getJSONObject(i);
				String dataClassName = dataClass.getString("class.data.label");
				s.append(dataClassName);
				
                int dataClassType = dataClass.getInt("class.data.type");
                // Deselecting here means the next updateSelectedSupportedLocalDataClasses leaves
                // this type out of the totals and clears its selection bit.
                updateDataClassSelectionInfo(dataClassType, NOT_SELECTED);
                
				int dataCount = dataClass.getInt("data.count");
				SnwTransferLog.getInstance().addSrcDataClass(dataClassType, dataCount);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
		// Log the data classes that will not be transferred
		if (s.length() > 0) {
			String comment = getResources().getString(R.string.log_comment_skipped, s.toString());
			SnwTransferLog.getInstance().addComment(comment);
		}

    }
    
	/**
	 * Takes the peer's JSON list of classes to be sent and copies each expected count and byte
	 * size into both the DataClassInfo and the manager. An entry that fails to parse is printed
	 * and skipped, and the rest are still processed.
	 */
	protected void updateTotalsExpectedLocalDataClasses(JSONArray listOfDataClassesToTransfer) {
    	// Extract a list of which data classes will be transferred
    	// and update transfer totals 
    	int numDataClasses = 0;
    	if (listOfDataClassesToTransfer != null) {
    		numDataClasses = listOfDataClassesToTransfer.length();
    	}
		for (int i = 0; i < numDataClasses; i++) {
			try {
				JSONObject dataClass = listOfDataClassesToTransfer.getJSONObject(i);

				int dataClassType = dataClass.getInt("class.data.type");
				int dataCount = dataClass.getInt("data.count");
				// "data.bytes" is optional; when it is missing, the inner catch leaves it at 0
				// while the count is still applied.
				long dataBytes = 0;
				try {
					dataBytes = dataClass.getLong("data.bytes");
				} catch (JSONException e) { }
				SnwTransferLog.getInstance().addSrcDataClass(dataClassType, dataCount);

				// Both the display info and the manager get the same totals, so progress shown on
				// screen and progress tracked by the manager share one denominator.
				updateDataClassInfo(dataClassType, dataCount, dataBytes);
				updateTransferManager(dataClassType, dataCount, dataBytes);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the expected totals straight into the manager's public fields. Types without a
	 * manager are ignored.
	 */
	private void updateTransferManager(int dataClassType, int totalCountExpected, long totalBytesExpected) {
		JioDataManager dataManager = sTransferManagers.get(dataClassType); 
		if (dataManager != null) {
			dataManager.mClassItemsTotal = totalCountExpected;
			dataManager.mBytesTotal = totalBytesExpected;
			// Putting back an existing key keeps its place in the LinkedHashMap's order.
			sTransferManagers.put(dataClassType, dataManager);
		}
	}

	private void updateDataClassInfo(int dataClassType, int totalCountExpected, long totalBytesExpected) {
    	DataClassInfo dci = sDataClasses.get(dataClassType);
    	if (dci != null) {
        	dci.setItemTotal(totalCountExpected);
    		dci.setByteTotal(totalBytesExpected);
    		sDataClasses.put(dataClassType, dci);
		} else {
			LOG.e(TAG, "updateDataClassInfo() no local class to match type:"+dataClassType);
		}
	}
	    
    private void updateDataClassSelectionInfo(int dataClassType, boolean isSelected) {
    	DataClassInfo dci = sDataClasses.get(dataClassType);
    	if (dci != null) {
        	dci.setSelected(isSelected);
    		sDataClasses.put(dataClassType, dci);
		} else {
			LOG.e(TAG, "updateDataClassSelectionInfo() no local class to match type:"+dataClassType);
		}
	}	

    
    /**
     * Returns a new list of the classes whose supported flag and light flag both match the
     * arguments, in catalogue order. The list is empty if none match.
     */
    public ArrayList<DataClassInfo> getDataClasses(boolean isSupported, boolean isLight) {
        ArrayList<DataClassInfo> classes = new ArrayList<DataClassInfo>();
        for (DataClassInfo dataClass : sDataClasses.values()) {
            if (isUsableDataClass(dataClass, isSupported, isLight)) {
                classes.add(dataClass);
            }
        }
        return classes;
    }
    
    private boolean isUsableDataClass(DataClassInfo dataClass, boolean isSupported, boolean isLight) {
        return dataClass.isTransferSupported() == isSupported 
            && dataClass.isLight() == isLight;
    }

    
    /**
     * Maps each data-type code to its manager class; cases 6 and 20 both create a
     * JioCalendarManager.
     */
    private JioDataManager instantiateManager(int dataClassType) {
        JioDataManager manager = null;
        switch (dataClassType) {
        case 1:
            manager = new JioAccountManager();
            break;
        case 3:
            manager = new JioContactManager();
            break;
        case 5:
            manager = new JioReminderManager();
            break;
        case 6:
            manager = new JioCalendarManager();
            break;
        case 7:
            manager = new JioDocumentManager();
            break;
        case 8:
            manager = new JioMessageManager();
            break;
        case 9:
            manager = new JioCallLogManager();
            break;
        case 10:
            manager = new JioSettingManager();
            break;
        case 11:
        	manager = new JioAppManager();
        	break;
        case 12:
            manager = new JioAudioManager();
            break;
        case 13:
            manager = new JioPhotoManager();
            break;
        case 14:
            manager = new JioVideoManager();
            break;
        case 20:
            manager = new JioCalendarManager();
        	break;
        default:
            break;
        }

        // Each manager is registered, so the replication client can deliver transfer events to it.
        JioReplicationClient.getInstance().addTransferListener(manager);

        return manager;
    }
    
    /**
     * No-op defaults for the delegate callbacks; subclasses override the ones their screen reacts
     * to.
     */
    @Override
    public void transferClassStatus(int dataType, String className) {}

    @Override
    public void transferClassProgress(int totalClass, int currentClass) {}

    @Override
    public void transferByteProgress(int totalBytes, long currentBytes) {}

    @Override
    public void transferCompleteforFile(int totalItems, long totalBytes) {}

    @Override
    public void transferCompleteForDataClass(int totalClass, int totalItems) {}

    @Override
    public void didReceivePrepareToReceive(JioProgressSetupObject info) {}

    @Override
    public void didReceiveExchangeClassDefinitions() {}

    @Override
    public void didReceiveShowScreen(int screenId) {}

    @Override
    public void handleTransferRestart() {}

    @Override
    public void didReceiveTransferCancel() {}

    @Override
    public void didReceiveTransferComplete() {}

    /**
     * No-op by default; list screens override it to react to class checkboxes.
     */
    public void onCheckboxClicked(JioCheckBox checkbox) {}

	/**
	 * Posts to the UI thread and casts the container fragment to DataClassTransferFragment. The
	 * screen must be showing the transfer fragment when this is called.
	 */
	protected void markClassAsComplete(final int dataClassType) {
		mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                DataClassTransferFragment fragment = (DataClassTransferFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
                if (fragment != null) {
                	fragment.showItemComplete(dataClassType);
                }
            }
        });
	}
	
	
    /**
     * On KitKat onwards, only one app can be the default SMS app.
     */
	@SuppressLint({"NewApi", "InlinedApi"})
    protected void setDefaultMessagingApp() {
        // Applies from API 19 up; on older versions nothing happens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String msgPkg = Telephony.Sms.getDefaultSmsPackage(this);
            final boolean isDefault = getPackageName().equals(msgPkg);
            if (!isDefault) {
                // Saves the current default before asking the system to switch, so
                // resetDefaultMessagingApp can restore it. Nothing happens if this app is already
                // the default.
                mDefaultSmsApp = msgPkg;
    
                // Need to set itself as the default SMS application first
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivity(intent);
            }
        }
    }
    

    /**
     * On KitKat onwards, only one app can be the default SMS app.
     */
	@SuppressLint({"NewApi", "InlinedApi"})
    protected void resetDefaultMessagingApp() {
        // Depends on mDefaultSmsApp having been saved by setDefaultMessagingApp in this same
        // activity instance. The request is made only while this app still holds the default role.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String msgPkg = Telephony.Sms.getDefaultSmsPackage(this);
            final boolean isDefault = getPackageName().equals(msgPkg);
            LOG.e(TAG, "didReceiveShowScreen() is this the default sms package? " + msgPkg + " = " + getPackageName() + " ? " + isDefault);
            if (isDefault) { 
            	//Reset to default messaging app
            	LOG.i(TAG, "didReceiveShowScreen() old default messaging app was " + mDefaultSmsApp);
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mDefaultSmsApp);
                startActivity(intent);
            }
        }
    }
}
