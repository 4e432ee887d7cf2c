/*
 * Supplies the password side of AllJoyn SRP key exchange. requested makes a fresh six-digit
 * password when the flag allows, sets it on every password request in the batch and always
 * approves. completed re-arms the flag, whatever the outcome, so the next round gets a new
 * password.
 */
package com.zenlerio.jio.jiocore.alljoyn.secure;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import org.alljoyn.bus.AuthListener;

/**
 * This is an AuthListener for clients to authenticate using SRP key
 * exchange. A new one time password is generated on the first request after
 * each completed authentication.
 */
public class SrpKeyXListener implements AuthListener
{private static final String TAG = "SrpKeyXListener";
    private String mPassword;
    /**
     * True until the first request of a round, which clears it; completed sets it again, so
     * repeated requests within one round reuse the same password.
     */
    private boolean mGeneratePassword;
    private Random mPasswordGenerator;

    public SrpKeyXListener() {
		Log.i(TAG, "SrpKeyXListener()");
    	mPasswordGenerator = new SecureRandom();
    	mGeneratePassword = true;
    }

     public String getMechanisms() {
		Log.i(TAG, "getMechanisms()");
     	return "ALLJOYN_SRP_KEYX";
    }

     @Override
     public boolean requested(String mechanism, String authPeer, int count, String userName, AuthListener.AuthRequest[] requests) {
		Log.i(TAG, "Authentication requested(" + mechanism + "," + authPeer + "," + count + "," + userName + "," + Arrays.deepToString(requests) + ")");
         if (mGeneratePassword) {
             mGeneratePassword = false;
             // nextInt(1000000) yields 0 to 999999, and %06d pads the result to six digits, so
             // 4271 becomes 004271.
             mPassword = String.format("%06d", mPasswordGenerator.nextInt(1000000));
             Log.i(TAG, "One Time Password generated");
         }

         // Requests of other kinds are left untouched, yet the method still returns true.
         for (AuthListener.AuthRequest request : requests) {
             if (request instanceof AuthListener.PasswordRequest) {
                 ((AuthListener.PasswordRequest)request).setPassword(mPassword.toCharArray());
             }
         }
         return true;
     }

     @Override
     public void completed(String mechanism, String authPeer, boolean authenticated) {
		Log.i(TAG, "Authentication requested(" + mechanism + "," + authPeer + "," + authenticated + ")");
         mGeneratePassword = true;
     }
}
