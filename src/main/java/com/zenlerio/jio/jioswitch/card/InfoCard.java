/*
 * Card stored in the info_card table, with its row found by name in the key column. The setters
 * trim name and text, toContentValues writes only those two fields when they are non-null, and
 * toJson adds the id, dismissal state, timestamps and the type "info".
 */
package com.zenlerio.jio.jioswitch.card;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InfoCard holds a textual message.
 * It is primarily provided (and configured) remotely.
 */
public class InfoCard implements Card {

	private String text;
	private String name;
	/**
	 * -1 until the store assigns an id; created and modified likewise stay -1 until set.
	 */
	private long id = -1;
	private long created = -1;
	private long modified = -1;
	private boolean dismissed = false;
	private boolean hidden = false;
	
	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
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

	public String getName() {
		return (name);
	}

	public boolean isDismissed() {
		return (dismissed);
	}

	public String getText() {
		return (text);
	}
	
	@Override
	public String[] getKeys() {
		// One value to match the single placeholder in getWhereClause.
		return new String[]{name};
	}

	public String getWhereClause() {
		return("key=?");
	}
	
	public String getTableName() {
		return("info_card");
	}

	public ContentValues toContentValues() {
		ContentValues values;

		values = new ContentValues();

		// Null fields are left out, so those columns are not written.
		if (name != null) values.put("key", name);
		if (text != null) values.put("text", text);

		return values;
	}

	public JSONObject toJson() {
		JSONObject json;
		
		json = new JSONObject();
		try {
			json.put("id", id);
			json.put("dismissed", dismissed);
			json.put("name", name);
			json.put("text", text);
			json.put("created", created);
			json.put("modified", modified);
			json.put("type", "info");
		} catch (JSONException e) {
			// On failure, the partly filled object is still returned.
			e.printStackTrace();
		}
		
		return(json);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}
	
	public void setName(String name) {
		this.name = (name == null) ? null : name.trim();
	}

	public void setText(String text) {
		this.text = (text == null) ? null : text.trim();
	}
	
	public long getLastChanged() {
		// Returns -1 when neither timestamp has been set.
		return(Math.max(modified, created));
	}

	@Override
	public String getType() {
		return "info";
	}
	
}
