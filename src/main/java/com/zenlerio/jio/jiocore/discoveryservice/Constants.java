/*
 * Holds shared constants for discovery and messaging: message codes, port numbers, and JSON key
 * and value strings. As static final primitives and string literals, they are copied into each
 * class that uses them at compile time, so a changed value reaches those classes only after they
 * are rebuilt.
 */
package com.zenlerio.jio.jiocore.discoveryservice;

public class Constants {
	
	/**
	 * Distinct int codes; the two groups start at 0 and at 100.
	 */
	public static final int MSG_BROADCAST_SEND_DATA 	     = 0;
	public static final int MSG_BROADCAST_RECEIVE_DATA 	     = 1;
	public static final int MSG_TRANSACTION_SEND_DATA        = 100;
	public static final int MSG_TRANSACTION_RECEIVE_DATA     = 101;
	
	/**
	 * BroadcastServer binds to this port and also sends its broadcasts to it, so every device
	 * running the loop both sends and hears on it.
	 */
	public static final int UDP_SERVER_PORT					 = 2048;
	public static final int TCP_SERVER_PORT				     = 6000;
	
	/**
	 * BroadcastServer writes the string TRUE under this key in its own message, and reading a
	 * peer's message it uses this key to skip AllJoyn peers.
	 */
	public static final String SUPPORTS_ALLJOYN 		     = "AllJoynSupported";	
	
	/**
	 * Keys of the discovery JSON that BroadcastServer builds; the IP address value is also how a
	 * device recognises and ignores its own broadcast.
	 */
	public static final String DEVICE_KEY_IP_ADDRESS 	     = "ipAddress";
	public final static String DEVICE_KEY_MANUFACTURE 	     = "manufacture";
	public final static String DEVICE_KEY_MODEL 		     = "model";
	public final static String DEVICE_KEY_UUID 		     	 = "uuid";
	public final static String DEVICE_KEY_ID 			     = "deviceID";
	public final static String DEVICE_KEY_OS 			     = "os";
	public final static String DEVICE_KEY_OS_VERSION         = "os.version";
	
	/**
	 * Stored with System.currentTimeMillis() at the moment the message is built.
	 */
	public final static String TIMESTAMP_KEY     			 = "timestamp";
	
	/**
	 * Key and value are both written into every broadcast and must match exactly on receipt, or
	 * the message is ignored.
	 */
	public final static String APP_DOMAIN_KEY 				 = "appplicationDomain";
	public final static String APP_DOMAIN_VALUE 		     = "com.switch.N.walk";
	
	/**
	 * Boolean values written as upper-case strings.
	 */
	public final static String PRIMATIVE_TYPE_BOOLEAN_TRUE    = "TRUE";
	public final static String PRIMATIVE_TYPE_BOOLEAN_FALSE   = "FALSE";
	
	/**
	 * JSON field names grouped under the METHOD prefix.
	 */
	public final static String METHOD_NAME 					  = "methodName";
	public final static String METHOD_SENDER 				  = "fromDevice";
	public final static String METHOD_RETURN 				  = "methodReturn";
	public final static String METHOD_ARGUMENTS			      = "methodArguments";
	public final static String METHOD_RETURN_VALUE			  = "methodReturnValue";
	public final static String METHOD_RETURN_TYPE			  = "methodReturnType";
	public final static String METHOD_ARGUMENT_TYPE			  = "methodArgumentType";
	public final static String METHOD_ARGUMENT_VALUE          = "methodArgumentValue";
	
	/**
	 * Method name strings, kept as literals so every use matches the same exact, case-sensitive
	 * text.
	 */
	public final static String METHOD_NAME_START_PICTURE_PAIRING    = "startPicturePairing";
	public final static String METHOD_NAME_COMPLETE_PICTURE_PAIRING = "completePicturePairing";
	public final static String METHOD_NAME_CANCEL_PICTURE_PAIRING   = "cancelPicturePairing";
	
	public final static String METHOD_NAME_EXCHANGE_CLASS_DEFINITIONS = "exchangeClassDefinitions";
	public final static String METHOD_NAME_SHOW_SCREEN 				  = "ShowScreen";
	public final static String METHOD_NAME_TRANSFER_MANIFEST 		  = "transferManifest";
	public final static String METHOD_NAME_DOES_FILE_EXIST 			  = "DoesFileExist";
	public final static String METHOD_NAME_FILE_RECEIVED 			  = "FileReceived";
	public final static String METHOD_NAME_KEEP_ALIVE 				  = "keepAlive";
	public final static String METHOD_NAME_TRANSFER_COMPLETE 		  = "endTransfer";
	public final static String METHOD_NAME_CANCEL_TRANSFER 		      = "cancelTransfer";
	public final static String METHOD_NAME_SEND_OBJECT                = "sendObject";
	
	/**
	 * Return type string paired with the METHOD_RETURN_TYPE key name.
	 */
	public final static String METHOD_RETURN_TYPE_VOID 		 = "VOID";
	
	/**
	 * Type tag strings for arguments, one per supported primitive kind plus STRING and
	 * JSON_OBJECT.
	 */
	public static final String METHOD_ARGUMENT_PRIMATIVE_TYPE_BOOLEAN 	  = "BOOLEAN";
	public static final String METHOD_ARGUMENT_PRIMATIVE_TYPE_DOUBLE      = "DOUBLE";
	public static final String METHOD_ARGUMENT_PRIMATIVE_TYPE_INTEGER     = "INTEGER";
	public static final String METHOD_ARGUMENT_PRIMATIVE_TYPE_BYTE        = "BYTE";
	public static final String METHOD_ARGUMENT_PRIMATIVE_TYPE_SHORT       = "SHORT";
	public static final String METHOD_ARGUMENT_PRIMATIVE_TYPE_LONG        = "LONG";
	public static final String METHOD_ARGUMENT_PRIMATIVE_TYPE_STRING      = "STRING";
	public static final String METHOD_ARGUMENT_PRIMATIVE_TYPE_JSON_OBJECT = "JSON_OBJECT";
}
