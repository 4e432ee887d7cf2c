/*
 * Card for the transfer_card table that also implements Parcelable for Android. The name finds the
 * row through the key placeholder but is not among the content values. toContentValues writes the
 * summary, peer text, icon and data class, while toJson also carries the status, sending flag and
 * timestamps under space-separated keys. The parcel holds only the id, name, both texts and the
 * status.
 */
package com.zenlerio.jio.jioswitch.card;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TransferCard summarizes a transfer session.
 */
public class TransferCard implements Card, Parcelable {
	
	private String name;
	private String status;
	private String summaryText;
	private String peerText;
	private String icon;
	private long id = -1;
	private long created = -1;
	private long modified = -1;
	/**
	 * Defaults to 0, not -1, so toContentValues writes last_dataclass unless it is set to -1.
	 */
	private int dataClass;
	private boolean sending;
	private boolean dismissed;
	private boolean hidden;

	public void setDismissed(boolean dismissed) { 
		this.dismissed = dismissed; 
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setDataClass(int dataClass) {
		this.dataClass = dataClass;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public void setSending(boolean sending) {
		this.sending = sending;
	}

	public void setName(String name) {
		this.name = (name == null) ? null : name.trim();
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return (id);
	}
	
	public void setPeerText(String peerText) {
		this.peerText = (peerText == null) ? null : peerText.trim();
	}

	public void setCreated(long created) {
		this.created = created;
	}
	
	public String getType() {
		return "transfer";
	}

	public void setSummaryText(String summaryText) {
		this.summaryText = (summaryText == null) ? null : summaryText.trim();
	}
	
	public void setModified(long modified) {
		this.modified = modified;
	}
	
	public String getName() {
		return (name);
	}

	public boolean isDismissed() {
		return (dismissed);
	}

	public String getText() {
		// String concatenation turns a missing part into the text "null".
		return (summaryText + "\n" + peerText);
	}
	
	public String[] getKeys() {
		return new String[]{name};
	}

	public String getWhereClause() {
		return("key=?");
	}
	public String getTableName() {
		return("transfer_card");
	}

	public ContentValues toContentValues() {
		ContentValues values;

		values = new ContentValues();

		if (summaryText != null) values.put("summary_text", summaryText);
		if (peerText != null) values.put("peer_text", peerText);
		if (icon != null) values.put("icon_reference", icon);
		// -1 is the only value that skips this column.
		if (dataClass != -1) values.put("last_dataclass", dataClass);

		return values;
	}

	public JSONObject toJson() {
		JSONObject json;

		json = new JSONObject();
		try {
			json.put("id", id);
			json.put("dismissed", dismissed);
			json.put("name", name);
			// These JSON keys contain spaces and differ from the column names, so readers must use
			// them exactly.
			json.put("summary text", summaryText);
			json.put("peers text", peerText);
			json.put("icon ref", icon);
			json.put("last data class", dataClass);
			json.put("sending", sending);
			json.put("created", created);
			json.put("modified", modified);
			json.put("type", "transfer");
			// The status is written only here and in the parcel, never to content values.
			json.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return(json);
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getStatus() {
		return status;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public int getDataClass() {
		return dataClass;
	}
	
	public String getPeerText() {
		return peerText;
	}

	public String getSummaryText() {
		return summaryText;
	}
	
	public long getLastChanged() {
		return(Math.max(modified, created));
	}
	
	public boolean isSending() {
		return sending;
	}

	/**
	 * Parcelable implementation.
	 */
	public static final Creator<TransferCard> CREATOR = new Creator<TransferCard>() {

		public TransferCard createFromParcel(Parcel in) {
			return new TransferCard(in);
		}

		public TransferCard[] newArray(int size) {
			return new TransferCard[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel destination, int flags) {
		// Only five fields are written; after unparcelling, the others return to their field
		// defaults: timestamps -1, dataClass 0, flags false and icon null.
		destination.writeLong(id);
		destination.writeString(name);
		destination.writeString(summaryText);
		destination.writeString(peerText);
		destination.writeString(status);
	}

	private TransferCard(Parcel source) {
		// Must read in the same order that writeToParcel writes.
		id = source.readLong();
		name = source.readString();
		summaryText = source.readString();
		peerText = source.readString();
		status = source.readString();
	}

	public TransferCard() { }

}
