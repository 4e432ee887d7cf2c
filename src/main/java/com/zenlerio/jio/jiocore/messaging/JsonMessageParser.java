/*
 * Dispatches each incoming JSON method message to a TransferCallbacks implementation. parse reads
 * "methodName", "methodArguments" and "methodReturn", and a switch on the name picks a handler. A
 * present "methodReturn" array marks the message as a confirmation of a call this side made, and
 * its absence marks a new request from the peer. A confirmation either calls clearPending, calls a
 * dedicated callback or is only logged. A request takes the first argument's "methodArgumentValue"
 * and forwards it. Extraction failures are logged and become null, -1 or an empty array instead of
 * exceptions.
 */
package com.zenlerio.jio.jiocore.messaging;

import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessageParser {

	private final static FileLogger logger = FileLogger.getInstance();

	/**
	 * Receives every decoded message. Only handleFileRequest checks it for null; the other
	 * handlers call it directly.
	 */
	private final TransferCallbacks callbacks;

	public JsonMessageParser(TransferCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Stops without dispatching when "methodName" is missing or not a string, and unknown names
	 * are only logged. Arguments and return are each null when absent. An empty array still counts
	 * as present: {"methodName":"endTransfer","methodReturn":[]} reaches handleTransferComplete
	 * with a non-null array, so onTransferConfirmed runs.
	 */
	public void parse(JSONObject json) {
		String methodType = getMethodName(json);
		if (methodType == null) {
			logger.error("JSONMessageParser", "parse: no methodName! " + json);
			return;
		}
		JSONArray arguments = getMethodArguments(json);
		JSONArray returnArray = getMethodReturn(json);
		switch (methodType) {
		// Both names share one path, which uses only the "fromDevice" sender and whether
		// "methodReturn" is present.
		case "connect":
		case "reconnect":
			handleConnectionRequest(getSender(json), returnArray);
			break;
		case "cancelTransfer":
			handleCancelTransfer(returnArray);
			break;
		case "transferManifest":
			handleTransferManifest(arguments, returnArray);
			break;
		case "heavyDataFileReceived":
			handleFileConfirmation(arguments, returnArray);
			break;
		case "requestFile":
			handleFileRequest(arguments, returnArray);
			break;
		case "sendObject":
			handleSendObject(arguments, returnArray);
			break;
		case "endTransfer":
			handleTransferComplete(returnArray);
			break;
        case "ShowScreen":
            handleShowScreen(arguments, returnArray);
            break;
		case "announceFiles":
			handleAnnounceFiles(arguments, returnArray);
			break;
		default:
			logger.error("JSONMessageParser", "UNKNOWN JSON MESSAGE TYPE .. " + json.toString());
		}
	}

    /**
     * A confirmation ends the pending wait. A request forwards the integer argument. If that
     * argument is missing or not an int, getIntArgument returns -1 and showScreen(-1) is still
     * called.
     */
    private void handleShowScreen(JSONArray methodArguments, JSONArray returnValues) {
        logger.info("JSONMessageParser", "didReceiveShowScreen: " + ((returnValues != null) ? "confirmed" : ""));
        int showScreen;
        if (returnValues != null) {
            //confirmation - we can stop waiting.
            callbacks.clearPending();
            return;
        }
        showScreen = getIntArgument(methodArguments);
        callbacks.showScreen(showScreen);
    }

    private void handleSendObject(JSONArray methodArguments, JSONArray returnValues) {
		if (returnValues != null) {
			callbacks.clearPending();
			return;
		}

		// A missing or non-object value gives null, which is logged and not forwarded.
		JSONObject object = getObjectArgument(methodArguments);
		if (object == null) {
			logger.error("JSONMessageParser", "didReceiveSendObject: did not receive any object in the message!");
			return;
		}
		callbacks.onObjectReceived(object);
	}

	/**
	 * A confirmation is only logged here and does not call clearPending. For a request, onManifest
	 * is called before signalReadyToTransfer.
	 */
	private void handleTransferManifest(JSONArray methodArguments, JSONArray returnValues) {
		String manifest;
		logger.info("JSONMessageParser", "didReceiveTransferManifest " + ((returnValues != null) ? "confirmed" : ""));
		if (returnValues != null) {
			// confirmation: we can stop waiting.
			return;
		}
		// A missing manifest returns here, before both onManifest and signalReadyToTransfer.
		manifest = getStringArgument(methodArguments);
		if (manifest == null) {
			logger.error("JSONMessageParser", "didReceiveTransferManifest: did not receive the manifest in the message!");
			return;
		}

		callbacks.onManifest(manifest);
		logger.debug("JSONMessageParser", "mFileResumeSupported ... WE NEED TO CHECK FOR THIS");
		callbacks.signalReadyToTransfer();

	}

	/**
	 * Expects the first argument value to be an object with "media.filepath" and "media.size". If
	 * either key is absent, the JSONException is caught and onFileConfirmed is skipped. A null
	 * object is skipped without a further log, because getObjectArgument has already logged it.
	 */
	private void handleFileConfirmation(JSONArray methodArguments, JSONArray returnValues) {
		logger.debug("JSONMessageParser", "didReceiveFileConfirmation " + ((returnValues != null) ? "confirmed" : ""));
		if (returnValues != null) {
			// confirmation: we can stop waiting.
			return;
		}
		try {
			JSONObject mediaObject = getObjectArgument(methodArguments);
			if (mediaObject != null) {
				String filepath = mediaObject.getString("media.filepath");
				long filesize = mediaObject.getLong("media.size");
				callbacks.onFileConfirmed(filepath, filesize);
			}
		} catch (JSONException e) {
			logger.error("JSONMessageParser", "didReceiveFileConfirmation: " + e.toString());
		}
	}

	/**
	 * Reads two positional arguments: the path from index 0's "methodArgumentValue", and the
	 * offset from index 1's "requestedFileOffset", with 0L passed as the fallback. For example,
	 * [{"methodArgumentValue":"a/b.jpg"},{"requestedFileOffset":1024}] leads to
	 * sendFile("a/b.jpg", 1024).
	 */
	private void handleFileRequest(JSONArray methodArguments, JSONArray returnValues) {
		logger.info("JSONMessageParser", "didReceiveFileRequest: " + ((returnValues != null) ? "confirmed" : "") + " .. current thread " + Thread.currentThread());
		if (returnValues != null) {
			// confirmation: we can stop waiting.
			return;
		}
		JSONObject objArg1 = JsonUtils.getObjectFromArray(methodArguments, 0);
		String filepath = JsonUtils.getStringFromJson(objArg1, "methodArgumentValue");

		JSONObject objArg2 = JsonUtils.getObjectFromArray(methodArguments, 1);
		long offset = JsonUtils.getLongFromJson(objArg2, "requestedFileOffset", 0L);

		logger.info(
				"JSONMessageParser",
				"didReceiveFileRequest: send file "
						+ ((callbacks == null) ? "ERROR: no connection manager" : (filepath == null) ? "ERROR: no filepath" : filepath + " starting at " + offset));
		if (callbacks != null && filepath != null) {
			callbacks.sendFile(filepath, offset);
		}
	}

	private void handleCancelTransfer(JSONArray returnValues) {
		logger.info("JSONMessageParser", "didReceiveCancelTransfer: " + ((returnValues != null) ? "confirmed" : ""));
		if (returnValues != null) {
			callbacks.clearPending();
			return;
		}
		logger.info("JSONMessageParser", "didReceiveCancelTransfer: pass to " + callbacks);
		callbacks.onCancelTransfer();
		logger.info("JSONMessageParser", "didReceiveCancelTransfer: DONE");
	}

	/**
	 * getArrayArgument never returns null, so onFilesAnnounced gets an empty array when no list is
	 * sent.
	 */
	private void handleAnnounceFiles(JSONArray methodArguments, JSONArray returnValues) {
		logger.info("JSONMessageParser", "didReceiveAnnounceFiles: " + ((returnValues != null) ? "confirmed" : ""));
		if (returnValues != null) {
			// confirmation: we can stop waiting.
			return;
		}
		JSONArray files = getArrayArgument(methodArguments);
		logger.info("JSONMessageParser", "didReceiveAnnounceFiles: " + files);
		callbacks.onFilesAnnounced(files);
	}

	/**
	 * The flag passed is true for a peer's request and false for a confirmation. The sender is
	 * null when "fromDevice" is absent or not an object, and it goes into the PeerDevice
	 * constructor unchanged.
	 */
	private void handleConnectionRequest(JSONObject sender, JSONArray returnValues) {
		logger.info("JSONMessageParser", "didReceiveConnectionRequest: " + ((returnValues != null) ? "confirmed" : ""));
		PeerDevice device = new PeerDevice(sender);
		callbacks.onConnectionResult(device, returnValues == null);
	}

	private JSONObject getSender(JSONObject json) {
		JSONObject sender = null;
		if (json.has("fromDevice")) {
			try {
				sender = json.getJSONObject("fromDevice");
			} catch (JSONException e) {
				logger.error("JSONMessageParser", "handleJSONMessageReceived() couldn't get sender " + e.toString());
			}
		}
		return sender;
	}

	/**
	 * Unlike the other handlers, both branches call back: a confirmation reaches
	 * onTransferConfirmed and a request reaches onTransferEnded.
	 */
	private void handleTransferComplete(JSONArray returnValues) {
		logger.info("JSONMessageParser", "didReceiveTransferComplete: " + ((returnValues != null) ? "confirmed" : ""));
		if (returnValues != null) {
			callbacks.onTransferConfirmed();
		} else {
			callbacks.onTransferEnded();
		}
	}

	/**
	 * Like the int and string getters, reads only "methodArgumentValue" of element 0. A missing
	 * element, a missing key or a wrong type all raise JSONException, which is logged along with
	 * the whole argument array.
	 */
	private JSONObject getObjectArgument(JSONArray methodArguments) {
		int argumentIndex = 0;

		try {
			return methodArguments.getJSONObject(argumentIndex).getJSONObject("methodArgumentValue");

		} catch (JSONException e) {
			logger.error("JSONMessageParser", "problem getting method argument value >> " + e.getLocalizedMessage());
			logger.error("JSONMessageParser", "argumentIndex   >> " + argumentIndex);
			logger.error("JSONMessageParser", "methodArguments >> " + methodArguments);
			return null;
		}
	}

	/**
	 * Uses -1 as the failure value, which callers cannot tell apart from a real -1.
	 */
	private int getIntArgument(JSONArray methodArguments) {
		int argumentIndex = 0;

		try {
			return methodArguments.getJSONObject(argumentIndex).getInt("methodArgumentValue");

		} catch (JSONException e) {
			logger.error("JSONMessageParser", "problem getting method argument value >> " + e.getLocalizedMessage());
			logger.error("JSONMessageParser", "argumentIndex   >> " + argumentIndex);
			logger.error("JSONMessageParser", "methodArguments >> " + methodArguments);
			return -1;
		}
	}

	private String getStringArgument(JSONArray methodArguments) {
		int argumentIndex = 0;

		try {
			return methodArguments.getJSONObject(argumentIndex).getString("methodArgumentValue");

		} catch (JSONException e) {
			logger.error("JSONMessageParser", "problem getting method argument value >> " + e.getLocalizedMessage());
			logger.error("JSONMessageParser", "argumentIndex   >> " + argumentIndex);
			logger.error("JSONMessageParser", "methodArguments >> " + methodArguments);
			return null;
		}
	}

	/**
	 * Returns a fresh empty JSONArray when the arguments are null, empty, lack the key or hold a
	 * non-array, so callers always get an array.
	 */
	private JSONArray getArrayArgument(JSONArray methodArguments) {
		int argumentIndex = 0;

		if (methodArguments != null && methodArguments.length() > 0) {
			try {
				JSONObject object = methodArguments.getJSONObject(argumentIndex);
				if (object.has("methodArgumentValue")) {
					return object.getJSONArray("methodArgumentValue");
				}
			} catch (JSONException e) {
				logger.error("JSONMessageParser", "problem getting method argument value >> " + e.getLocalizedMessage());
				logger.error("JSONMessageParser", "argumentIndex   >> " + argumentIndex);
				logger.error("JSONMessageParser", "methodArguments >> " + methodArguments);
			}
		}
		return new JSONArray();
	}

	/**
	 * null here, whether the key is absent or its value is not an array, is what parse and the
	 * handlers read as "this is a request".
	 */
	private JSONArray getMethodReturn(JSONObject json) {
		if (json.has("methodReturn")) {
			try {
				return json.getJSONArray("methodReturn");
			} catch (JSONException e) {
				logger.error("JSONMessageParser", "couldn't get methodReturnValues " + e.toString());
			}
		}
		return null;
	}

	private JSONArray getMethodArguments(JSONObject json) {
		if (json.has("methodArguments")) {
			try {
				return json.getJSONArray("methodArguments");
			} catch (JSONException e) {
				logger.error("JSONMessageParser", "couldn't get methodArguments " + e.toString());
			}
		}
		return null;
	}

	private String getMethodName(JSONObject json) {
		if (json.has("methodName")) {
			try {
				return json.getString("methodName");
			} catch (JSONException e) {
				logger.error("JSONMessageParser", "couldn't get methodName " + e.toString());
			}
		}
		return null;
	}

}
