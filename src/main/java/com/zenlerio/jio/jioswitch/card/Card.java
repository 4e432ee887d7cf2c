package com.zenlerio.jio.jioswitch.card;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * Common contract for stored cards: the table name, where clause and key values locate a card's
 * row, and toContentValues and toJson serialise it.
 */
public interface Card {
	String getWhereClause();
	String getTableName();

	void setId(long id);
	void setDismissed(boolean dismissed);

	long getId();
	String getType();
	String getName();
	String getText();

	boolean isHidden();
	boolean isDismissed();

	String[] getKeys();
	JSONObject toJson();
	ContentValues toContentValues();
}
