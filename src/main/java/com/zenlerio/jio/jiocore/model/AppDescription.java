/*
 * Describes one app for transfer: label, package name, installer, APK path, size, target SDK, and
 * the launcher icon as Base64 PNG text. Both public constructors read these values from
 * PackageManager and encode the icon once through encodeIconAsBase64. An instance moves between
 * components as a Parcel, whose writeToParcel and Parcel constructor must keep the same field
 * order. It moves between devices as the JSON object built by toJsonObject. Instances sort by app
 * name.
 */
package com.zenlerio.jio.jiocore.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.support.FileLogger;

public class AppDescription implements Comparable<AppDescription>, Serializable, Parcelable {
    private static final transient FileLogger logger = FileLogger.getInstance();

    /**
     * Stored as PackageManager loads it, possibly null, and parceled as plain text.
     */
    private CharSequence description;
    private int targetSdk;
    /**
     * Base64 PNG text from encodeIconAsBase64, or null if the encoding failed.
     */
    private String icon;
    private String appName;
    private String packageName;
    private boolean checked;
    private boolean installed;
    private boolean system;
    private boolean updated;
    private boolean selected;
    private String installer;
    private String sourceDir;
    private long size;

    public String getSourceDir() {
	return this.sourceDir;
    }

    public long getSize() {
	return this.size;
    }

    public String getIcon() {
	return this.icon;
    }

    public String getAppName() {
	return this.appName;
    }

    public String getPackageName() {
	return this.packageName;
    }

    public boolean isInstalled() {
	return this.installed;
    }

    public boolean isSelected() {
	return this.selected;
    }

    public boolean isUpdated() {
	return this.updated;
    }

    public boolean isSystem() {
	return this.system;
    }

    public void setInstalled(boolean installed) {
	this.installed = installed;
    }

    public void setSelected(boolean selected) {
	this.selected = selected;
    }

    public void setUpdated(boolean updated) {
	this.updated = updated;
    }

    public void setSystem(boolean system) {
	this.system = system;
    }

    public AppDescription(PackageManager pm, PackageInfo packageInfo, long size, String sourceDir) {
	ApplicationInfo applicationInfo = packageInfo.applicationInfo;
	// The caller's ApplicationInfo is changed in place. Pointing sourceDir and publicSourceDir at
	// the given path lets loadLabel and loadIcon read resources from that file.
	applicationInfo.packageName = packageInfo.packageName;
	applicationInfo.sourceDir = sourceDir;
	applicationInfo.publicSourceDir = sourceDir;

	this.appName = applicationInfo.loadLabel(pm).toString();
	this.packageName = packageInfo.applicationInfo.packageName;
	this.icon = encodeIconAsBase64(packageInfo.applicationInfo.loadIcon(pm));

	try {
	    // getInstallerPackageName throws IllegalArgumentException for a package that is not
	    // installed.
	    this.installer = pm.getInstallerPackageName(packageInfo.applicationInfo.packageName);
	} catch (IllegalArgumentException ex) {    
	    this.installer = "com.android.vending"; // Falls back to the Play Store installer
	}

	this.sourceDir = sourceDir;
	this.description = packageInfo.applicationInfo.loadDescription(pm);
	this.targetSdk = packageInfo.applicationInfo.targetSdkVersion;
	this.size = size;
    }

    public AppDescription(PackageManager pm, ApplicationInfo info, long size) {
	this.appName = info.loadLabel(pm).toString();
	this.packageName = info.packageName;
	this.icon = encodeIconAsBase64(info.loadIcon(pm));
	// Unlike the other constructor, an IllegalArgumentException from this lookup reaches the
	// caller.
	this.installer = pm.getInstallerPackageName(info.packageName);
	this.sourceDir = info.sourceDir;
	this.description = info.loadDescription(pm);
	this.targetSdk = info.targetSdkVersion;
	this.size = size;
    }

    /**
     * Reads in exactly the order writeToParcel writes: six strings, the target SDK, five flags
     * stored as 1 or 0, then the size.
     */
    protected AppDescription(Parcel in) {
	icon = in.readString();
	installer = in.readString();
	appName = in.readString();
	packageName = in.readString();
	sourceDir = in.readString();
	// The description comes back as a String, whatever CharSequence type was parceled.
	description = in.readString();
	targetSdk = in.readInt();
	checked = in.readInt() == 1;
	installed = in.readInt() == 1;
	system = in.readInt() == 1;
	updated = in.readInt() == 1;
	selected = in.readInt() == 1;
	size = in.readLong();
    }

    public static final Creator<AppDescription> CREATOR = new Creator<AppDescription>() {
	@Override
	public AppDescription createFromParcel(Parcel in) {
	    return new AppDescription(in);
	}

	@Override
	public AppDescription[] newArray(int size) {
	    return new AppDescription[size];
	}
    };

    @Override
    public int describeContents() {
	return 0;
    }

    /**
     * Builds the wire form with fixed keys; appOSName is always the text 2 and majorVersion
     * carries targetSdk. A JSONException is logged and the object filled so far is returned.
     */
    public JSONObject toJsonObject() {
	JSONObject jobj = new JSONObject();
	try {
	    jobj.put("media.filepath", sourceDir);
	    jobj.put("appName", appName);
	    jobj.put("appPackage", packageName);
	    jobj.put("appOSName", String.valueOf(2));
	    jobj.put("key.app.icon", icon);
	    jobj.put("appDescription", description);
	    jobj.put("key.app.installer", installer);
	    jobj.put("appFileSize", size);
	    jobj.put("majorVersion", targetSdk);

	} catch (JSONException e) {
	    logger.error("AppDescription", "toJSONObject: PROBLEM " + e.toString());
	}

	return jobj;
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("[");
	sb.append(this.appName).append(",").append(this.packageName).append(",");
	sb.append(this.sourceDir).append(", ");
	// The value printed after minSDK is targetSdk.
	sb.append("minSDK:").append(this.targetSdk).append(", ");
	sb.append("icon:").append(this.icon != null ? true : false);
	sb.append("]");

	return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(icon);
	dest.writeString(installer);
	dest.writeString(appName);
	dest.writeString(packageName);
	dest.writeString(sourceDir);
	dest.writeString(description != null ? description.toString() : null);
	dest.writeInt(targetSdk);
	dest.writeInt(checked ? 1 : 0);
	dest.writeInt(installed ? 1 : 0);
	dest.writeInt(system ? 1 : 0);
	dest.writeInt(updated ? 1 : 0);
	dest.writeInt(selected ? 1 : 0);
	dest.writeLong(size);
    }

    @Override
    public int compareTo(AppDescription another) {
	// Case-sensitive, so Zebra sorts before apple because uppercase letters come first.
	return this.appName.compareTo(another.getAppName());
    }

    /**
     * Turns a BitmapDrawable icon into Base64 PNG text with no line breaks. Any other Drawable
     * type throws ClassCastException inside the try, and the result is then null. The height
     * follows a 144-pixel width: a 96x48 icon gives a factor of 1.5 and a height of 72.
     */
    private String encodeIconAsBase64(Drawable icon) {

	logger.debug("AppDescription", "getIconAsByteString: icon " + icon);

	logger.debug("AppDescription", "getIconAsByteString: dimensions " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight());

	// Scale to a width of 144 keeping the aspect ratio
	float sf = 144f / icon.getIntrinsicWidth();
	float newHeight = icon.getIntrinsicHeight() * sf;

	Bitmap bm;
	String encodedIcon = null;
	try {
	    // Get icon
	    bm = ((BitmapDrawable) icon).getBitmap();

	    // Convert bitmap to byte stream
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    // The first encoding uses the icon at its own size.
	    bm.compress(Bitmap.CompressFormat.PNG, 100, output);
	    byte[] byteArray = output.toByteArray();

	    encodedIcon = Base64.encodeToString(byteArray, Base64.NO_WRAP);

	    // Downsample until the Base64 string is at most 100000 chars
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // set inSampleSize to scale image
	    options.inSampleSize = 1;

	    // Base64 turns every 3 bytes into 4 characters, so the 100000-character limit is about
	    // 75000 bytes of PNG. Each pass doubles inSampleSize to 2, 4, 8 and so on, decodes the
	    // first PNG bytes at that sampling, stretches the result to 144 by newHeight and encodes
	    // it again. Every pass starts from the first PNG, not from the previous pass.
	    while (encodedIcon.length() > 100000) {
		options.inSampleSize *= 2;
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options), (int) 144f, (int) newHeight,
			true);
		ByteArrayOutputStream scaledOutput = new ByteArrayOutputStream();
		scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, scaledOutput);
		byte[] scabyte = scaledOutput.toByteArray();
		encodedIcon = Base64.encodeToString(scabyte, Base64.NO_WRAP);
	    }

	} catch (Exception e) {
	    logger.error("AppDescription", "getIconAsByteString: " + e.toString());
	}

	return encodedIcon;

    }
}
