/*
 * Reads a contact group record from group.* keys. Every field comes back as the stored string,
 * including id, title, account name and type, notes, source id and visibility.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class GroupObject extends JioTransferObject {

    public GroupObject(JSONObject json) {
        super(json, 2);
    }



    public String getGroupId() {
        return getString("group.id");
    }

    public String getGroupTitle() { return getString("group.title"); }

    public String getGroupAccountName() { return getString("group.account.name"); }

    public String getGroupAccountType() { return getString("group.account.type"); }

    public String getGroupNotes() {  return getString("group.notes"); }

    public String getGroupSourceId() {
        return getString("group.sourceid");
    }

    public String getGroupVisible() {
        return getString("group.visible");
    }


}
