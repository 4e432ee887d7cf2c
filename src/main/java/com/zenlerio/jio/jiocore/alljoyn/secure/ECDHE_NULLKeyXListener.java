/*
 * Implements the AllJoyn AuthListener callbacks for the ECDHE_NULL mechanism. requested approves
 * any request naming that mechanism without filling in credentials, and completed only logs the
 * result, so the listener keeps no state between calls.
 */
package com.zenlerio.jio.jiocore.alljoyn.secure;

import com.zenlerio.jio.jiocore.utils.Logging;

import java.util.Arrays;

import org.alljoyn.bus.AuthListener;

/**
 * This is an Authentication listener for clients using the ALLJOYN_ECDHE_NULL
 * authentication mechanism. This listener does not do any authentication and
 * simply accepts requests for that mechanism, logging the outcome once
 * authentication completes.
 */
public class ECDHE_NULLKeyXListener implements AuthListener {
	/**
	 * Class Name used for logging
	 */
	private static final String TAG = "ECDHE_NULLKeyXListener";
	private static final Logging LOG = Logging.getInstance();


	public ECDHE_NULLKeyXListener() {
		LOG.i(TAG,"ECDHE_NULLKeyXListener()");
	}


	public String getMechanisms() {
		LOG.i(TAG,"getMechanisms()");
		return "ALLJOYN_ECDHE_NULL";
	}


	/**
	 * Returns true only for that exact, case-sensitive mechanism string. A null mechanism throws
	 * inside the try and ends as false, as does any other name.
	 */
	@Override
	public boolean requested(String mechanism, String authPeer, int count, String userName, AuthRequest[] requests) {
		LOG.i(TAG,"Authentication requested(" + mechanism + "," + authPeer + "," + count + "," + userName + "," + Arrays.deepToString(requests) + ")");
		try {
			if (mechanism.equals("ALLJOYN_ECDHE_NULL")) {
				return true;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Only logs; nothing is recorded or retried on failure.
	 */
	@Override
	public void completed(String mechanism, String authPeer, boolean authenticated) {
		LOG.i(TAG,"Authentication completed(" + mechanism + "," + authPeer + "," + authenticated + ")");
		if (!authenticated) {
			LOG.e(TAG,"Authentication failed.");
		} else {
			LOG.i(TAG,"Authentication successful.");
		}
	}
}
