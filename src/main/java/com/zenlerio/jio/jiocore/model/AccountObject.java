/*
 * Reads one account record from its JSON through JioTransferObject. It exposes the name, account
 * name and type, owner account and display name as plain strings.
 */
package com.zenlerio.jio.jiocore.model;

import org.json.JSONObject;

public class AccountObject extends JioTransferObject {

    public AccountObject(JSONObject json) {
        super(json, 20);
    }

    public String getName() { return getString("name"); }

    public String getAccountName() { return getString("accountName"); }

    public String getAccountType() { return getString("accountType"); }

    public String getOwnerAccount() { return getString("ownerAccount"); }

    public String getDisplayName() { return getString("displayName"); }
}
