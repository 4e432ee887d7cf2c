package com.zenlerio.jio.otg;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * The pattern has no year or time zone and is shared by every timestamp() call.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("EEE MMM d, HH:mm:ss.SSS", Locale.ENGLISH);

    public static String timestamp() {
        return dateFormat.format(new Date());
    }

    /**
     * Parses a UTF-8 encoded byte array as a JSON object.
     *
     * @param bytes the byte array to parse, may not be null
     * @return the JSON object, or null if the bytes could not be parsed
     */
    public static JSONObject toJSONObject(byte[] bytes) {
        // Returns null when the text is not a JSON object.
        try {
            String j = new String(bytes, "UTF-8");
            return new JSONObject(j);
        }
        catch (UnsupportedEncodingException | JSONException e) {
            Log.e("Utils", "toJSONObject: problem " + e.toString());
        }
        return null;
    }

    /**
     * Converts a UTF-8 encoded byte array to a string.
     *
     * @param bytes the byte array to convert to a string, may not be null
     * @return the string corresponding to the byte array
     */
    public static String bytesToString(byte[] bytes) {
        String packet = null;
        try {
            packet = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Utils", "toString: problem " + e.toString());
        }
        return packet;
    }



    /**
     * Returns MiB per second. 10,485,760 bytes over 2,000,000,000 ns gives 10 / 2 = 5.0. Equal
     * timestamps give Infinity, or NaN when the byte count is also zero.
     */
    public static double computeRate(long startNs, long endNs, long currentBytes) {
        double duration = endNs - startNs;
        double onemb = 1024*1024;                   // one megabyte in bytes
        double ns = 1000 * 1000 * 1000;      // one second in nanoseconds
        return currentBytes / onemb / (duration / ns);
    }


    /**
     * Returns null when the key is absent or getString fails; json must not be null.
     */
    public static String getStringFromJSON(JSONObject json, String key) {
        String value = null;
        if ( json.has(key) ) {
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                Log.e("Utils", "getStringFromJSON: " + e.toString());
                Log.e("Utils", "getStringFromJSON: json " + json);
                Log.e("Utils", "getStringFromJSON: key " + key);
                value = null;
            }
        }
        return value;
    }

    /**
     * Converts the given byte buffer to a hex string.
     *
     * @param bytes the buffer to convert, may not be null
     * @return the hex version of the byte buffer
     */
    public static String toHex(byte[] bytes) {
        if ( bytes == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two lowercase digits, high nibble first, so byte -1 becomes "ff".
            // The mask drops sign-extended bits.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit((b & 0xf), 16));
        }
        return sb.toString();
    }

    /**
     * Converts up to 4 bytes to an int.
     *
     * @param bytes the bytes to convert to an int
     * @param offset the first byte in bytes to include in the conversion
     * @param byteOrder use '1' for little-endian, anything else for big-endian
     * @return the int value
     */
    public static int bytesToInt(byte[] bytes, int offset, int byteOrder) {
        int v = 0;
        if ( bytes != null && offset >= 0 ) {
            int byteCount = Math.min(bytes.length, 4);

            /* "offset" is the first byte to include in our conversion */
            final int firstByte = offset;

            /* "end" is one byte after the last byte to use */
            int end = firstByte + byteCount;

            /* 'multiplier' is the byte position the current byte takes in the result */
            int multiplier;

            // With offset 0 and bytes 01 02 03 04, order 1 gives 0x04030201 and any other order
            // gives 0x01020304. A top byte of 0x80 or more makes the result negative.
            for (int idx = end; idx > firstByte; idx--) {
                multiplier = (byteOrder == 1 ? idx - 1 - firstByte : byteCount - idx + firstByte);
                // & 255 keeps negative bytes from sign-extending before the shift.
                int curr = bytes[idx-1] & 255;

                v += ( ( curr ) << (8*multiplier) );
            }
        }
        return v;
    }

    /**
     * from json object get value specified by key
     *
     * @return the value, or -1 if the key is missing or not a long
     */
    public static long getLongFromJSON(JSONObject json, String key) {
        // A stored -1 is returned the same way as a missing key.
        long value = -1;
        if ( json.has(key) ) {
            try {
                value = json.getLong(key);
            } catch (JSONException e) {
                Log.e("Utils", "getStringFromJSON: " + e.toString());
                Log.e("Utils", "getStringFromJSON: json " + json);
                Log.e("Utils", "getStringFromJSON: key " + key);
                value = -1;
            }
        }
        return value;
    }
}
