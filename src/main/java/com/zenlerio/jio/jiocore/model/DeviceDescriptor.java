/*
 * Wraps a JSON object in a transfer object, passing the fixed code 5 to the superclass
 * constructor.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class DeviceDescriptor extends JioTransferObject {
    public DeviceDescriptor(JSONObject json) {
        super(json, 5);
    }
}
