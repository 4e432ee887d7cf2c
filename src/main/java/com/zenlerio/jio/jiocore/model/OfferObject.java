/*
 * Holds an offer as its own JSONObject instead of extending JioTransferObject, so it carries
 * private readers. getStringFromJson returns null for absent keys, and the int and date readers
 * parse that text with fallbacks. Text fields are HTML-decoded, and dates accept epoch
 * milliseconds or a UTC timestamp pattern. Missing start and end dates format to now and
 * unlimited. It travels through a Parcel as its JSON text, and AppObject stores it the same way
 * under key.app.offer.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlerio.jio.jiocore.support.FileLogger;

public class OfferObject implements Comparable<OfferObject>, Parcelable,
        Serializable {
    private static final FileLogger logger = FileLogger.getInstance();
    /**
     * Shared by every instance for parsing timestamp text; getDateFromJson sets it to UTC before
     * each parse.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public static final Parcelable.Creator<OfferObject> CREATOR = new Parcelable.Creator<OfferObject>() {
        @Override
        public OfferObject createFromParcel(Parcel in) {
            return new OfferObject(in);
        }

        @Override
        public OfferObject[] newArray(int size) {
            return new OfferObject[size];
        }

    };

    private JSONObject json;

    /**
     * Reads back the JSON text that writeToParcel wrote; if it does not parse, json stays null.
     */
    protected OfferObject(Parcel parcel) {
        try {
            json = new JSONObject(parcel.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OfferObject(JSONObject json) {
        this.json = json;
    }

    /**
     * Formats in the default time zone with the caller's pattern; a missing or unparseable end
     * date yields unlimited.
     */
    public String formatOfferEndDate(String format) {
        Date end = getDateFromJson("offerEndDate");
        logger.debug("JioOfferObject", "getOfferEndDate end:" + end);
        String time = "unlimited";
        if (end != null) {
            time = new SimpleDateFormat(format).format(end);
        }
        return time;
    }

    /**
     * Works like formatOfferEndDate but yields now when no start date is found.
     */
    public String formatOfferStartDate(String format) {
        Date start = getDateFromJson("offerStartDate");
        logger.debug("JioOfferObject", "getOfferStartDate startDate:" + start);
        String time = "now";
        if (start != null) {
            time = new SimpleDateFormat(format).format(start.getTime());
        }
        return time;
    }

    public int getAppId() {
        return getIntFromJson("appId", -1);
    }

    /**
     * Digits are read as epoch milliseconds first, so 1000 gives one second after the epoch. Any
     * other text must match yyyy-MM-dd HH:mm:ss in UTC, and a failed parse returns null.
     */
    public Date getDateFromJson(String pid) {
        Date ret = null;
        String value = getStringFromJson(pid);
        if (value != null) {
            logger.error("JioOfferObject", "getDateFromJSON(" + pid + ")=" + value);
            try {
                long lValue = Long.parseLong(value);
                ret = new Date(lValue);
            } catch (NumberFormatException e) {
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    ret = dateFormat.parse(value);
                } catch (ParseException e2) {
                    logger.debug("JioOfferObject", "cannot parse date from string \"" + value + "\": " + e2.toString());
                }
            }
        }
        return ret;
    }

    /**
     * Returns the default when the key is absent or the text is not a whole number, so 12a gives
     * -1 for offerId.
     */
    private int getIntFromJson(String pid, int defaultValue) {
        int ret = defaultValue;
        try {
            String value = getStringFromJson(pid);
            if (value != null) {
                ret = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            logger.debug("JioOfferObject", "cannot parse JSON for int: " + e.toString());
        }
        return ret;
    }

    /**
     * Html.fromHtml strips markup and decodes entities, so "A &amp; B" becomes "A & B".
     */
    public String getOfferCode() {
        String str = getStringFromJson("offerCode");
        if (str != null) {
            str = Html.fromHtml(str).toString();
        }
        return str;
    }

    public String getOfferDescription() {
        String str = getStringFromJson("offerDescription");
        if (str != null) {
            str = Html.fromHtml(str).toString();
        }
        return str;
    }

    public int getOfferId() {
        return getIntFromJson("offerId", -1);
    }

    public String getOfferShortDesc() {
        String str = getStringFromJson("offerShortDesc");
        if (str != null) {
            str = Html.fromHtml(str).toString();
        }
        return str;
    }

    /**
     * The has check keeps absent keys from throwing; null is returned for them and for values that
     * getString rejects.
     */
    private String getStringFromJson(String pid) {
        String ret = null;
        try {
            if (json.has(pid)) {
                ret = json.getString(pid);
            }
        } catch (JSONException e) {
            logger.debug("JioOfferObject", "cannot parse JSON for String: " + e.toString());
        }
        return ret;
    }

    public String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the JSON text that the Parcel constructor parses back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    /**
     * Every offer compares equal to every other.
     */
    @Override
    public int compareTo(OfferObject oOffer) {
        return 0;
    }
}
