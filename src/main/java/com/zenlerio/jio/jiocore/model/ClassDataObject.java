/*
 * Describes one data class: its number, label and whether it is supported, which is false unless
 * the record says so; getDataType returns -1 when unset.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class ClassDataObject extends JioTransferObject {

	public ClassDataObject(JSONObject json) {
		super(json, 100);
	}

	@Override
	public int getDataType() {
		return getInt("class.data.type", -1);
	}

	public boolean isSupported() {
		return getBoolean("class.data.supported", false);

	}

	public String getLabel() {
		return getString("class.data.label");
	}
}
