/*
 * Wraps an app record held as key-value data in JioTransferObject. It mixes server fields such as
 * appName or appSHA256 with local key.app.* fields that record state, offer, icon and ids. Most
 * getters read one key with a default, and the state number drives isQueued, isActive, isReady,
 * isInstalled, isFailed and the order in compareTo. setState keeps mandatory apps at 1 or above
 * and flags any change in stateChanged. The icon is decoded lazily from Base64 and cached, while
 * offers are stored as JSON text and reparsed on each read.
 */
package com.zenlerio.jio.jiocore.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Base64;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.support.FileLogger;

public class AppObject extends JioTransferObject implements Comparable<AppObject> {
    /**
     * Shared logger used by setState and isSupported.
     */
    private static final FileLogger logger2 = FileLogger.getInstance();
	/**
	 * Rebuilds apps from a Parcel through the protected Parcel constructor, which only calls
	 * super, so the icon cache starts null and stateChanged starts false.
	 */
	public static final Parcelable.Creator<AppObject> CREATOR = new Parcelable.Creator<AppObject>() {

		@Override
		public AppObject[] newArray(int size) {
			return new AppObject[size];
		}

		@Override
		public AppObject createFromParcel(Parcel in) {
			return new AppObject(in);
		}
	};

	/**
	 * Matched without regard to case against appOSName in isSupported.
	 */
	public static final String PLATFORM_ANDROID = "android";

	/**
	 * Set to true by setState when the stored state changes; nothing in this class sets it back to
	 * false.
	 */
	private boolean stateChanged = false;

	/**
	 * Decoded icon cache filled by getIcon or setIcon; it is kept apart from the underlying
	 * key-value data.
	 */
	private Bitmap icon;

	protected AppObject(Parcel parcel) {
		super(parcel);
	}

	public AppObject() {
		super(null, 11);
	}

    public AppObject(JSONObject json) {
        super(json, 11);
    }

    /**
     * Reads the local key.app.appid written by setAppId, defaulting to 0, unlike getId, which
     * reads the server appId with -1 that isPartner tests.
     */
    public int getAppId() {
		return getInt("key.app.appid", 0);
	}

    public int getId() {
        return getInt("appId", -1);
    }

	/**
	 * Decodes HTML text, so "R&amp;D" becomes "R&D"; a missing name stays null.
	 */
	public String getName() {
        String name = getString("appName");
        if (name != null) {
            name = Html.fromHtml(name).toString();
        }
		return name;
	}

	public String getPackageName() {
		return getString("appPackage");
	}

	/**
	 * Falls back to the package name plus .apk, so package x.y gives x.y.apk.
	 */
	public String getFileName() {
		String fname = getString("key.app.filename");
		if (fname == null) {
			fname = getPackageName() + ".apk";
		}
		return fname;
	}

	public String getFilePath() {
		return getString("media.filepath");
	}

	public long getFileSize() {
		return getLong("appFileSize", 0);
	}

    public String getSha256() {
        return getString("appSHA256");
    }

	public String getFile() {
		return getString("appFile");
	}

    public String getLogo() {
        return getString("appLogo");
    }

    public String getTrackingUrl() { return getString("trackingUrl"); }

    /**
     * Returns the Base64 icon text through removeValue, the same call applyNougatFixes uses to
     * drop it.
     */
    public String getIconBase64() {
        return removeValue("key.app.icon");
    }

	/**
	 * Decodes only while the cache is empty; an absent or empty string leaves it null, so decoding
	 * is tried again on the next call, and a bitmap set through setIcon wins over the stored text.
	 */
	public Bitmap getIcon() {
		if (icon == null) {
			String iconString = getString("key.app.icon");
			if (iconString != null && iconString.length() > 0) {
				// Base64.NO_WRAP expects input without line breaks.
				byte[] b = Base64.decode(iconString, Base64.NO_WRAP);
				icon = BitmapFactory.decodeByteArray(b, 0, b.length);
			}
		}
		return icon;
	}

	public int getSortingSeq() {
		// defaults to -1 when the value is not available
		return getInt("appSortingSeq", -1);
	}

    /**
     * sortingSeq is the first key compareTo uses inside a group; appSortingSeq from getSortingSeq
     * only breaks ties.
     */
    public int getSortingSeq2() {
		return getInt("sortingSeq", -1);
	}

	public boolean isQueued() {
		return getState() == 1;
	}

	public boolean isMandatory() {
		return getBoolean("mandatory", false);
	}

	/**
	 * When key.app.state is absent the state is 1 if the app is mandatory or selected, else 0;
	 * since selected defaults to true, a fresh app reads as queued.
	 */
	public int getState() {
		return getInt("key.app.state",
				isMandatory() || isSelected() ? 1 : 0);
	}

	public String getInstaller() {
		return getString("key.app.installer");
	}

	public boolean isInstalled() {
		return getState() == 7;
	}

	public boolean isDeleted() {
		return getBoolean("deleted", false);
	}

	/**
	 * States 8 and 9 are excluded, so 4 to 7 and anything from 10 up count as active; isReady
	 * applies the same rule starting from 6.
	 */
	public boolean isActive() {
		return getState() >= 4 && getState() != 8 && getState() != 9;
	}

	public boolean isFailed() {
		return getState() == 8;
	}

	public boolean isReady() {
		return getState() >= 6 && getState() != 8 && getState() != 9;
	}

	public boolean isAutoActivated() {
		return getBoolean("autoActivated", false);
	}

	/**
	 * Partner apps come from the server's or the box's list, which numbers them (appId).
	 */
	public boolean isPartner() {
		return getId() != -1;
	}

	public int getAppType() {
		return getInt("appType", -1);
	}

	public int getListType() {
		return getInt("listType", -1);
	}

	public String getParentId() {
		return getString("parentId");
	}

	public boolean isApiAssisted() {
		return getBoolean("apiAssisted", false);
	}

    public boolean isStateChanged() {
        return stateChanged;
    }

	/**
	 * Parses the stored offer JSON on each call, so stored text that fails to parse counts as no
	 * offer.
	 */
	public boolean hasOffer() {
		return getOffer() != null;
	}

	public int getOfflineState() {
		return getInt("key.app.offline.state", -1);
	}

	/**
	 * Only the stored value 1 counts as a Play Store install; unset reads as -1.
	 */
	public boolean isPlayStoreInstall() {
		return getInt("key.app.playstore.install", -1) == 1;
	}

    public int getCapId() {
        return getInt("capId", -1);
    }

    public int getCategoryId() {
        return getInt("categoryId",-1);
    }

    public String getCategoryName() {
        return getString("categoryName");
    }

	/**
	 * Defaults to true when the key is absent, which feeds the default of getState.
	 */
	public boolean isSelected() {
		return getBoolean("selected", true);
	}

	/**
	 * retrieve the offer details in case this app comes with an offer attached
	 * can be null if no offer is available
	 * 
	 * @return OfferObject or null
	 */
	public OfferObject getOffer() {
		OfferObject ret = null;
		String json = getString("key.app.offer");
		if (json != null) {
			try {
				// Builds a new OfferObject on every call; a parse failure prints the stack trace
				// and leaves null.
				ret = new OfferObject(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public void setAppId(int id) {
		putInt("key.app.appid", id);
	}

	public void setOfflineState(int state) {
		putInt("key.app.offline.state", state);
	}

	public void setPlayStoreInstall(int value) {
		putInt("key.app.playstore.install", value);
	}

	/**
	 * A mandatory app is raised to at least 1, so setState(0) on it stores 1. The value is stored
	 * as text under key.app.state, the key getState reads back.
	 */
	public void setState(int latestState) {
		int oldState = getState();
		if (this.isMandatory() && latestState < 1) {
			latestState = 1;
		}
		// if new state!=old state.
		if (latestState != oldState)
			this.stateChanged = true;
		putString("key.app.state", String.valueOf(latestState));

		logger2.info("JioAppObject", this.getPackageName() + " was " + oldState + ", have set current app state to "
				+ latestState);
	}

	@Override
	public int compareTo(AppObject another) {
		// Orders by state group first. Inside a group, apps whose states are both at least 6 order
		// by offer and then state, and after that by sortingSeq, appSortingSeq or name.
		int myState = getState();
        int myLocalSorting = this.getSortingSeq2();
        int myPcAppSorting = this.getSortingSeq();

		int oState = another.getState();
        int oLocalSorting = another.getSortingSeq2();
        int oPcAppSorting = another.getSortingSeq();

		int result = 0;

		// state 8 sorts together with state 1, in every comparison. Across groups the result is
		// the state difference, so 8 against 3 gives 1 - 3 = -2.
		if (myState == 8)
			myState = 1;
		if (oState == 8)
			oState = 1;
		if (!isSameStateGroup(myState, oState)) {
			// Apps in different groups order by state, so 2 against 6 gives -4 and the lower state
			// comes first.
			result = myState - oState;
		} else {
			if (myState >= 6 && oState >= 6) {
				// An app with an offer sorts before one without: this with an offer against
				// another without gives 0 - 1 = -1.
				result = ((another.hasOffer() ? 1 : 0) - (this.hasOffer() ? 1 : 0));
				if (result == 0)
					result = myState - oState;
			}
            if(result==0){
                // When neither app has a sortingSeq the names decide, compared with case-sensitive
                // String.compareTo.
                if(myLocalSorting==-1 && oLocalSorting==-1) {
                    result = this.getName().compareTo(another.getName());
                } else if (myLocalSorting == oLocalSorting) {
                    // Equal sortingSeq falls back to the appSortingSeq difference, so 5 against 2
                    // gives 3 and this app comes after.
                    result = myPcAppSorting - oPcAppSorting;
                } else {
                    // An unset -1 sorts before any set value, so -1 against 3 gives -4.
                    result = myLocalSorting - oLocalSorting;
                }
            }
		}
		return result;
	}

	// equal states, both below 4, or both at least 6
	private boolean isSameStateGroup(int stateA, int stateB) {
		// States 4 and 5 group only with themselves, so in compareTo 4 against 5 is decided by 4 -
		// 5 = -1.
		if (stateA == stateB)
			return true;
		else if ((stateA < 4 && stateB < 4)
				|| (stateA >= 6 && stateB >= 6))
			return true;
		else
			return false;
	}

	/**
	 * From Nougat on, the app lists show placeholder icons, so the embedded icon of a received
	 * app is dropped before the app is kept.
	 */
	public void applyNougatFixes() {
		// The cache is cleared too because getIcon returns any cached bitmap without looking at
		// the stored text.
		removeValue("key.app.icon");
		icon = null;
	}

	public void setMediaFilePath(String filePath) {
		putString("media.filepath", filePath);

	}

	/**
	 * Replaces only the cache; the stored Base64 text is left as it is.
	 */
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	@Override
	public String toString(){
		// Returns the JSON text from toJsonString.
		return toJsonString();
	}

    // compares the two apps based on their update date
    public boolean isNewerThan(AppObject that) {
        // True only when this updateDate is strictly after the other one; equal dates give false.
        Date thatDate = that.getDate("updateDate");
        return this.getDate("updateDate").after(thatDate);
    }

	/**
	 * check if the app can be run on this device (OS version)
	 */
	public boolean isSupported() {
        // A missing OS name means unsupported, and any platform other than android also returns
        // false.
        String platform = getString("appOSName");
        if (platform == null) {
            logger2.info("JioAppObject", "isSupported() we don't know the OS name - so no");
            return false;
		}
        if (platform.equalsIgnoreCase(PLATFORM_ANDROID)) {
            String strVersion = getString("majorVersion");
            if (strVersion == null) {
                logger2.info("JioAppObject", "isSupported() we don't know the SDK min version (majorVersion) - so assume yes");
                return true;
            }
            int version = -1;
            try {
                // A majorVersion that is not a number leaves version at -1, which never exceeds
                // SDK_INT, so the app counts as supported.
                version = Integer.parseInt(strVersion);
            } catch (NumberFormatException e) {
            }
            // A version above the device SDK, such as 30 on SDK 28, falls through to false.
            if (version <= Build.VERSION.SDK_INT) {
                return true;
            }
        } else {
            return false;
        }
        return false;
	}

	public void setOffer(OfferObject offer) {
		String offerString = null;
		if (offer != null) {
			offerString = offer.toJsonString();
		}
		// A null offer passes null to putObject, while any other offer is stored as its JSON text,
		// which getOffer parses back.
		putObject("key.app.offer", offerString);
	}

}
