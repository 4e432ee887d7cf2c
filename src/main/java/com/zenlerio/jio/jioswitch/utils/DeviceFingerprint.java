package com.zenlerio.jio.jioswitch.utils;

import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceFingerprint {

    protected byte[] digestBytes;
    protected byte[] payloadBytes;
    byte[] sBox;
    int indexI;
    int indexJ;
    public static int baseSeed = 4;
    public static int seedCounter = 7;
    // placeholder salt
    private byte[] salt = new byte[]{1, 2, 3, 4};

    private String getAndroidId() {
        String string = Settings.Secure.getString(JioSwitchApplication.getAppContext().getContentResolver(), "android_id");
        if (string == null) {
            return "";
        }
        return string;
    }

    private String getDeviceIdentifier() {
        String deviceId = null;
        if (androidx.core.content.ContextCompat.checkSelfPermission(JioSwitchApplication.getAppContext(), "android.permission.READ_PHONE_STATE") == 0) {
            try {
                deviceId = ((TelephonyManager) JioSwitchApplication.getAppContext().getSystemService("phone")).getDeviceId();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (deviceId == null) {
            deviceId = getSerialNumber();
        }
        if (deviceId == null) {
            deviceId = JioSwitchApplication.getDeviceUid();
        }
        if (deviceId == null) {
            deviceId = JioSwitchApplication.getGoogleAdId();
        }
        if (deviceId == null) {
            return "";
        }
        return deviceId;
    }

    private String getModel() {
        return Build.MODEL;
    }

    private String getSerialNumber() {
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", new Class[]{String.class, String.class}).invoke(cls, new Object[]{"ro.serialno", null});
        } catch (Exception e) {
            return null;
        }
    }

    private MessageDigest createMd5Digest() {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            messageDigest = null;
        }
        return messageDigest;

    }

    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String buildFingerprintJson() {
        StringBuffer stringBuffer = new StringBuffer("{\n\"version\": 1");
        MessageDigest messageDigest = createMd5Digest();
        if (messageDigest == null) {
            return null;
        }
        String deviceId = getDeviceIdentifier();
        String androidId = getAndroidId();
        String model = getModel();
        String androidVersion = getAndroidVersion();

        messageDigest.update(this.salt);
        messageDigest.update((byte) ((androidId.length() + (31337 * model.getBytes().length)) & 255));
        messageDigest.update((byte) androidId.length());
        messageDigest.update(androidVersion.getBytes());
        this.digestBytes = messageDigest.digest();

        initKeyState((deviceId + model + androidId + androidVersion).getBytes());
        scrambleBytes(this.digestBytes);

        this.payloadBytes = (baseSeed + ":" + seedCounter + ":" + androidVersion + ":" + model + ":" + deviceId).getBytes();
        int i;
        for (i = 0; i < (model.length() + 4279) + (androidVersion.lastIndexOf("2") * model.length()); i += (this.digestBytes[(this.digestBytes[(androidVersion.length() + Math.abs(seedCounter++)) % this.digestBytes.length] & 255) % 77 % this.digestBytes.length] & 35) + (baseSeed & 55) + 1) {
            messageDigest.update(this.digestBytes);
            messageDigest.update((byte) ((baseSeed % 61059) & 255));
            messageDigest.update((byte) (seedCounter + androidVersion.length()));
            messageDigest.update(model.getBytes());
            messageDigest.update(this.salt);

            this.digestBytes = messageDigest.digest();
            mixBytes(this.digestBytes, baseSeed);
            baseSeed = ((Math.abs(this.salt[0]) + (this.digestBytes[Math.abs(baseSeed % this.digestBytes.length)] & (baseSeed + 255)) * 73) * 31337) / 31337;
            mixBytes(this.salt, i);
        }
        // Runs as many rounds as the first loop's final counter
        for (; i > 0; i--) {
            scrambleBytes(this.payloadBytes);
            mixBytes(this.payloadBytes, nextKeystreamByte((byte) i) & 255);
        }
        appendField(stringBuffer, "imei", deviceId);
        appendField(stringBuffer, "device_id", androidId);
        appendField(stringBuffer, "model", model);
        appendField(stringBuffer, "android_version", androidVersion);
        appendField(stringBuffer, "code1", toHex(this.digestBytes));
        appendField(stringBuffer, "code2", toHex(this.payloadBytes));
        stringBuffer.append("\n}");
        byte[] data = null;
        try {
            data = stringBuffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, 2);
    }

    // Always fails with a NullPointerException.
    public void appendField(StringBuffer source, String str, String value) {
        throw null;
    }

    private void scrambleBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = nextKeystreamByte(bytes[i]);
        }
    }

    // Key schedule for the byte stream used by nextKeystreamByte.
    private void initKeyState(byte[] seed) {
        this.sBox = new byte[256];
        for (this.indexI = 0; this.indexI < 256; this.indexI++) {
            this.sBox[this.indexI] = (byte) this.indexI;
        }
        for (this.indexI = 0; this.indexI < 256; this.indexI++) {
            this.indexJ = toUnsigned((this.indexJ + this.sBox[toUnsigned(this.indexI)]) + seed[this.indexJ % seed.length]);
            swapSBoxEntries(toUnsigned(this.indexI), this.indexJ);
        }
        this.indexI = 0;
        this.indexJ = 0;
    }

    private static void mixBytes(byte[] bytes, int k) {
        int i = 0;
        while (i <= bytes.length) {
            bytes[(i + 3) % bytes.length] = (byte) ((bytes[(Math.abs(k) + i) % bytes.length] * (bytes[(i + 1) % bytes.length] < (byte) 0 ? 13 : 3)) % 256);
            i++;
        }
    }

    // Single-digit values get a trailing zero.
    private String toHex(byte[] bytes) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            int val = bytes[i] & 255;
            str = str + Integer.toHexString(val) + (val < 16 ? "0" : "");
        }
        return str;
    }

    private int toUnsigned(int val) {
        return val & 255;
    }

    private void swapSBoxEntries(int a, int b) {
        byte[] bArr = this.sBox;
        bArr[a] = (byte) (bArr[a] ^ bArr[b]);
        bArr = this.sBox;
        bArr[b] = (byte) (bArr[b] ^ bArr[a]);
        bArr = this.sBox;
        bArr[a] = (byte) (bArr[a] ^ bArr[b]);
    }

    private byte nextKeystreamByte(byte input) {
        this.indexI = toUnsigned(this.indexI + 1);
        this.indexJ = toUnsigned(this.indexJ + this.sBox[this.indexI]);
        swapSBoxEntries(this.indexI, this.indexJ);
        return (byte) (input ^ this.sBox[toUnsigned(this.sBox[this.indexI] + this.sBox[this.indexJ])]);
    }
}
