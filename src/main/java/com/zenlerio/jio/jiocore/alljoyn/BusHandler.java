/*
 * Runs the peer-to-peer side of the app on a single Looper thread. Numeric message codes posted to
 * handleMessage set up the group manager, create, join or leave groups, and make remote calls
 * through a cached SimpleInterface proxy. Incoming files start in the announcement listener and
 * move to requestFilesFromPeer2. That method, on its own thread, requests each file, blocks on a
 * progress monitor thread, and posts codes 148 and 142 back to this handler so the sender is told.
 * Code 100 has to run before the others, because nearly every path needs groupManager. The static
 * transferStatus is shared by every thread, and any non-zero value stops the transfer loops.
 * SimpleService answers the peer's calls by forwarding them to the PeerGroupCallback.
 */
package com.zenlerio.jio.jiocore.alljoyn;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlerio.jio.jiocore.SessionManager;
import com.zenlerio.jio.jiocore.alljoyn.auth.AuthConfig;
import com.zenlerio.jio.jiocore.transfer.TransferObject;
import com.zenlerio.jio.jiocore.utils.AppLogger;
import com.zenlerio.jio.jiocore.utils.TaskRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.BusException;
import org.alljoyn.bus.BusObject;
import org.alljoyn.bus.ErrorReplyBusException;
import org.alljoyn.bus.Mutable;
import org.alljoyn.bus.Status;
import org.alljoyn.bus.annotation.BusMethod;
import org.alljoyn.cops.a.d;
import org.alljoyn.cops.filetransfer.FileTransferModule;
import org.alljoyn.cops.filetransfer.b.c;
import org.alljoyn.cops.filetransfer.b.g;
import org.alljoyn.cops.filetransfer.b.i;
import org.alljoyn.cops.filetransfer.b.k;
import org.json.JSONObject;

/**
 * This handler processes AllJoyn and PeerGroupManager requests posted to it as messages.
 */
public class BusHandler extends Handler 
{
	private static final AppLogger logger = AppLogger.getInstance();

	// 0 = OK, 3 = canceled, 4 = other error
    private static int transferStatus = 0; 
    
	// thread to receive files
    private Thread receiveThread;
    // thread to monitor file send progress
    private Thread monitorSendingThread;
    /**
     * Only waitForFile sets and clears this field, around its join. While it is non-null,
     * waitForFile will not start a second receive monitor. It is also the thread that
     * stopMonitoringFileTransfer2 interrupts and that the monitor loop checks for interruption.
     */
    private Thread monitorReceivingThread;
 
    // FTM cache directory
	public static final File ftmCacheDir = Environment.getExternalStoragePublicDirectory("switchNwalk/tmp");
    // this is for the received files
	public static final File transferDir = Environment.getExternalStoragePublicDirectory("switchNwalk/transfer");

	/**
	 * Null until initialize assigns it, and set back to null by doDisconnect2.
	 */
	private d groupManager;
    /**
     * createFileTransferModule builds this module, and doDisconnect2 destroys it and sets the
     * field to null. The background threads re-read the field on each loop pass, so seeing null
     * there ends their loops.
     */
    private FileTransferModule fileTransferModule;
	/**
	 * Proxy to one peer's remote SimpleService. Some senders always replace it with a fresh proxy
	 * for the target in their message. Others build one only when it is null, and the rest use
	 * whatever is cached.
	 */
	private SimpleInterface simpleInterface;
	public String pendingPath = null;
	// hold the files after they are received so we don't have to re-receive them
	protected HashMap<String, File> receivedFiles = new HashMap<String, File>();
	/**
	 * Counts announce rounds in a row for which the sent listener reported unsent paths. A fully
	 * successful round resets it to 0. Once it reaches 3, doAnnounce stops announcing and sets
	 * transferStatus to 4.
	 */
	private int announceFailures = 0;
	/**
	 * Set just before announce is called, so the sent listener can log how many milliseconds the
	 * round took.
	 */
	private long announceStartTime = 0;
	/**
	 * The session name used for every proxy built below. Create, find or join sets it; destroy or
	 * leave clears it, but only when the manager's call returns OK.
	 */
	private String activeGroupName;
	/**
	 * Receives every event passed up from here. The constructor sets it and doDisconnect2 sets it
	 * to null. After that, the listener events are dropped and the SimpleService methods return
	 * -1, null or false.
	 */
	private PeerGroupCallback peerGroupCallback;
	
	/**
	 * Binds the handler to the given Looper, so handleMessage and every do* method run on that
	 * Looper's thread. It then logs the external storage state and creates both working
	 * directories if they are missing.
	 */
	@SuppressLint("NewApi")
	public BusHandler(Looper looper, PeerGroupCallback callback) 
	{
		super(looper);
		peerGroupCallback = callback;
		
        // isExternalStorageEmulated exists only from Honeycomb on, which is why this version check
        // and the NewApi suppression on the constructor are there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	logger.info("BusHandler", "BusHandler external storage emulated: " +Environment.isExternalStorageEmulated());
        }
		logger.info("BusHandler", "BusHandler external storage removable: " +Environment.isExternalStorageRemovable());
		logger.info("BusHandler", "BusHandler external storage state:" +Environment.getExternalStorageState());
		if (!ftmCacheDir.exists())
		{
			// mkdirs also creates the missing parent folder. A false result is only logged, and
			// construction goes on either way.
			boolean success = ftmCacheDir.mkdirs();
			logger.debug("BusHandler", "doCreateFTM() FTM cache dir " +ftmCacheDir.getAbsolutePath() +" created? " +success);	
		}
		if (!transferDir.exists())
		{
			boolean success = transferDir.mkdirs();
			logger.debug("BusHandler", "doCreateFTM() transfer dir " +transferDir.getAbsolutePath() +" created? " +success);	
		}
		logger.info("BusHandler", "BusHandler(" +callback +") created");
	}

	/* Dispatch the request by its message code. */
	@Override
	public void handleMessage(Message msg) 
	{
        logger.info("BusHandler", "handleMessage(" +msg.what +")");
        // The codes fall into groups: 100 and 101 for setup, 110 to 119 for group and connection
        // control, 130 to 133 for ping, announce and cancel, and 140 to 148 for remote calls to
        // the peer. Unknown codes are ignored. Each case casts msg.obj to the type its sender must
        // have stored, so a wrong type throws ClassCastException on the handler thread.
        switch (msg.what) 
        {
		    case 100:
			    initialize();
		    	break;
		    case 101:
			    createFileTransferModule();
			    break; 
		    case 110:
			    // For codes 110 to 113 msg.obj must be a String group name. The groupName variable
			    // declared here is reused by the next three cases.
			    String groupName = (String)msg.obj;
			    doCreateGroup2(groupName);
			    break; 
		    case 111:
			    groupName = (String)msg.obj;
			    doDestroyGroup2(groupName);
			    break;
		    case 112:
			    groupName = (String)msg.obj;
			    doJoinGroup2(groupName);
			    break; 
		    case 113:
			    groupName = (String)msg.obj;
			    doLeaveGroup2(groupName);
			    break;
		    case 118:
			    // Unboxing to short means a null or non-Short obj throws here, so senders of 118
			    // must supply a Short.
			    short port = (Short)msg.obj;
			    doSetPort2(port);
			    break;
		    case 119:
		    	doDisconnect2();
			    break;
		    case 130:
			    // Code 130 carries a TransferObject. It is serialized to text and goes out through
			    // the same remote Ping call that sendTransferObject2 uses.
			    TransferObject message = (TransferObject)msg.obj;
			    sendPing(message.serialize());
			    break;
		    case 131:
		    	logger.debug("BusHandler", "ANNOUNCE files");
		    	@SuppressWarnings("unchecked")
				ArrayList<String> announcedList1 = (ArrayList<String>)msg.obj;
		    	logger.debug("BusHandler", "there are " +(announcedList1 == null ? "-" : announcedList1.size()) +" files being announced");
		    	doAnnounce(announcedList1);
		    	break;	    	
				
		    case 132:
		    	@SuppressWarnings("unchecked")
				ArrayList<String> announcedList2 = (ArrayList<String>)msg.obj;
		    	logger.debug("BusHandler", "there are " +(announcedList2 == null ? "-" : announcedList2.size()) +" files being UN-announced");
		    	doStopAnnounce(announcedList2);
		    	break;	    	
		    case 133:
		    	doCancelTransfers();
		    	break;
		    case 140:
		    	String myGroupName = (String)msg.obj;
		    	logger.error("BusHandler", "doSendBeginTransfer");
		    	doSendBeginTransfer(myGroupName);
		    	break;
		    case 141:
				logger.error("BusHandler", "sendTransferCancel");
		    	doSendCancelTransfer();
		    	break;
		    case 142:
		    	// Codes 142 and 148 are also posted by this class's own receive thread, with their
		    	// data in the message Bundle rather than in obj.
		    	doSendEndOfTransfer2(msg);
		    	break;
		    case 143:
		    	doSendPictureMatchingSelection2(msg);
		    	break;
		    case 144:
		    	doSendConnectionComplete(msg);
		    	break;
		    case 145:
		    	doSendClassDefinitions(msg);
		    	break;
		    case 146:
		    	// msg.obj must be an Integer screen id; it is unboxed to int here.
		    	int screenName = (Integer)msg.obj;
		    	logger.error("BusHandler", "doSendShowScreen");
		    	doSendShowScreen(screenName);
		    	break;
		    case 148:
				doSendFileReceived2(msg);
		    	break;
		    default:
		    	break;
        }
	}
    
	  /**
	   * Builds the group manager with a listener that relays discovery and membership events to
	   * peerGroupCallback, and registers a SimpleService at /SimpleService so the peer can call
	   * this device. It then calls three setup methods on the new manager. If the constructor
	   * throws, groupManager keeps its previous value. If a later setup call throws, the partly
	   * set-up manager stays assigned. In both cases the callback is told the connection failed.
	   */
	  private void initialize()
	   {
	        logger.error("BusHandler", "doInit: mActiveGroupName="+activeGroupName);
	        logger.error("BusHandler", "doInit: mGroupManager="+groupManager);
	        // Peer Group Manager Listener
	        org.alljoyn.cops.a.b_2 peerGroupManagerListener = new org.alljoyn.cops.a.b_2() 
	        {
	            @Override
	            public void a(String name, short transport) 
	            {
	                // The listener can fire while groupManager is null, for example after
	                // doDisconnect2, so the log text guards it.
	                logger.info("BusHandler", "PGM "+this +" foundAdvertisedName("+name+","+transport+") session id="+(groupManager==null?"-":groupManager.h(name)) + " mPeerGroupManagerInterface:"+peerGroupCallback);
	                // Found events are forwarded only when transport equals 4. Any other transport
	                // value is logged and dropped.
	                if ((peerGroupCallback != null) && (transport == 4)) 
	                {
	                	peerGroupCallback.onFoundAdvertisedName(name, transport);
	                }
	            }

	            @Override
	            public void b(String name, short transport) 
	            {
	                logger.info("BusHandler", "PGM "+this +" lostAdvertisedName("+name+","+transport+") session id="+(groupManager==null?"-":groupManager.h(name)) + " mPeerGroupManagerInterface:"+peerGroupCallback);
	                // Lost events use the same transport 4 filter as found events, so the callback
	                // sees matching pairs for that transport only.
	                if ((peerGroupCallback != null) && (transport == 4)) 
	                {
		               	peerGroupCallback.onLostAdvertisedName(name, transport);
	                }
	            }

	            @Override
	            public void a(String name) 
	            {
	                logger.info("BusHandler", "PGM "+this +" groupLost("+name+") session id="+(groupManager==null?"-":groupManager.h(name)) + " mPeerGroupManagerInterface:"+peerGroupCallback);
	                // A lost group is forwarded whatever the transport, because this overload
	                // receives only the name.
	                if (peerGroupCallback != null) 
	                {
	                	peerGroupCallback.onGroupLost(name);
	                }
	            }

	            @Override
	            public void a(String peerId, String groupName, int numberOfGroupParticipants) 
	            {
	                logger.debug("BusHandler", "PGM "+this +" peerAdded("+peerId+","+groupName+","+numberOfGroupParticipants+") session id="+(groupManager==null?"-":groupManager.h(groupName)) + " mPeerGroupManagerInterface:"+peerGroupCallback);
	                if (peerGroupCallback != null) 
	                {
	                	// The participant count is passed on exactly as the manager reports it.
	                	peerGroupCallback.onPeerAdded(peerId, groupName, numberOfGroupParticipants);
	                }
	            }

	            @Override
	            public void b(String peerId, String groupName, int numberOfGroupParticipants) 
	            {
	                logger.info("BusHandler", "PGM "+this +" peerRemoved("+peerId+","+groupName+","+numberOfGroupParticipants+")");
	                if (peerGroupCallback != null) 
	                {
	                	// Removal is forwarded like addition; this handler keeps no participant
	                	// list of its own.
	                	peerGroupCallback.onPeerRemoved(peerId, groupName, numberOfGroupParticipants);
	                }
	            }
	        };

	        logger.info("BusHandler", "PGM "+this +" create new PeerGroupManager for com.zenlerio.jio.switch");
	        // A single AuthConfig provides both the listener object passed to the manager and its
	        // auth mechanisms and key store path.
	        AuthConfig authConfig = new AuthConfig();
	        ArrayList<org.alljoyn.cops.a.a_2> userObjects = new ArrayList<org.alljoyn.cops.a.a_2>();
	        // The "/SimpleService" path must match the object path used when proxies are built in
	        // the senders below, or their remote calls have no target on the peer.
	        userObjects.add(new org.alljoyn.cops.a.a_2(new SimpleService(), "/SimpleService"));
	        try
	        {
	            groupManager = new d("com.zenlerio.jio.switch", peerGroupManagerListener, authConfig, authConfig.getAuthMechanisms(), authConfig.getKeyStorePath(), userObjects);
	            // These calls run only after the constructor returns. If any of them throws, the
	            // catch below runs but groupManager already holds the new manager.
	            groupManager.a(this);
	            groupManager.h();
	            groupManager.a(true);
	            logger.info("BusHandler", "PGM new PeerGroupManager "+groupManager +" for com.zenlerio.jio.switch created");
	        }
	        catch(Exception e)
	        {
	            logger.error("BusHandler", "PGM Cannot instantiate PeerGroupManager for com.zenlerio.jio.switch: "+e);
	            e.printStackTrace();
	            if (peerGroupCallback != null)
	            {
	                // The callback gets a fixed user-facing message; the exception itself is only
	                // logged and printed.
	                peerGroupCallback.onError("Unable to connect to other device");
	            }
		        logger.debug("BusHandler", ">>> USE DISCOVERY SERVICE <<<");
	        }
	   }
	
	  /**
	   * Rebuilds the FileTransferModule on the current session. It resets transferStatus, sets the
	   * link timeout, and tears down any previous module with its monitors, announcements and
	   * receives. It then creates a new module and installs six listeners on it. Without a group
	   * manager it only logs. If construction throws, the field stays null and no listeners are
	   * set.
	   */
	  private void createFileTransferModule()
	    {
	    	logger.debug("BusHandler", "doCreateFTM() currentFTM: "+fileTransferModule);
	    	if (groupManager == null)
	    	{
		        logger.error("BusHandler", "doCreateFTM() NO PeerGroupManager");
	    	}
	    	else
	    	{
	    		// ok
		    	transferStatus = 0; 

		    	// Joined groups are tried before hosted ones. The code uses the chosen value for
		    	// both the link timeout and the new module without testing it for -1.
		    	int sessionId = getCurrentSessionId2();
	    	    BusAttachment bus = groupManager.i();
	    	    // Mutable.IntegerValue is the library's in/out holder. 25 is the link timeout
	    	    // requested for this session.
	    	    bus.setLinkTimeout(sessionId, new Mutable.IntegerValue(25));
		    	logger.debug("BusHandler", "doCreateFTM() sessionId="+sessionId);
		        // The order matters here. Monitors are interrupted and transfers cancelled while
		        // the old module still exists, because those helpers read fileTransferModule. Only
		        // after that is the cache cleaned and the module destroyed.
		        if (fileTransferModule != null)
		        {
		        	logger.debug("BusHandler", "doCreateFTM() clean old FTM - seems like on restart old announcements still remain");
		        	// just in case we had any existing announcements
		        	stopMonitoringFileTransfer2();
		        	stopAnnouncingFiles();
		        	stopReceivingFiles();
		        	fileTransferModule.cleanCacheFile();
			        logger.debug("BusHandler", "doCreateFTM() destroy old FTM");
		            fileTransferModule.destroy();
		        	fileTransferModule = null;
		        }
				try
				{
			        // If this throws, fileTransferModule stays null, because it was either nulled
			        // above or null already, and the method returns before any listener is
			        // attached.
			        fileTransferModule = new FileTransferModule(bus, sessionId);
				}
				catch (Exception e)
				{
			        logger.error("BusHandler", "doCreateFTM() problem creating FTM " +e.toString());
			        e.printStackTrace();
			        return;
				}
		        logger.debug("BusHandler", "doCreateFTM() FTM="+fileTransferModule);
		
		        // 128 * 1024 gives chunks of 131072 bytes.
		        fileTransferModule.setChunkSize(128*1024);
		        // show the full paths
		        fileTransferModule.setShowSharedPath(true);
		        // The module's cache file is switchNwalk/tmp/ftm under public external storage,
		        // the directory the constructor created.
		        File cacheFile = new File(ftmCacheDir, "ftm");
		        fileTransferModule.setCacheFile(cacheFile); 
		        // A status of 0 is logged as YES. The method continues whatever value comes back.
		        int status = fileTransferModule.setDefaultSaveDirectory(transferDir.getAbsolutePath());
		        logger.debug("BusHandler", "doCreateFTM()  instantiated mFileTransferComponent="+fileTransferModule+", chunk size="+fileTransferModule.getChunkSize() +", our default save directory set? " +
		        		(status == 0 ? "YES" : "NO"));
		
		        // A null or empty announcement is ignored. Otherwise requestFilesFromPeer2 starts
		        // a receive thread, or returns at once if one is still alive, so an announcement
		        // that arrives during a transfer is dropped rather than queued.
		        fileTransferModule.setFileAnnouncementReceivedListener(new c()
		        {
					@Override
					public void a(org.alljoyn.cops.filetransfer.a.b_2[] announced, boolean overwrite)
					{
						logger.debug("BusHandler", "mFileTransferModule.receivedAnnouncement:  "+(announced == null ? "-" : announced.length) +" files announced");
				    	if (announced == null || announced.length == 0)
				    	{
				    		// we were told that there are no files announced
				    		logger.debug("BusHandler", "mFileTransferModule: IGNORE this announcement");
				    	}
				    	else
				    	{
				    		// start a thread to request the files
				    		requestFilesFromPeer2(announced);
							logger.debug("BusHandler", "mFileTransferModule.receivedAnnouncement: done");
				    	}
					}
		        	
		        });
		        // The list passed in holds the paths that were not announced. An empty list resets
		        // announceFailures. A non-empty one raises the count and announces the same paths
		        // again. Example: fail, fail, succeed leaves the count at 0. Three failures in a
		        // row make the fourth doAnnounce set transferStatus to 4 instead of retrying.
		        fileTransferModule.setFileAnnouncementSentListener(new org.alljoyn.cops.filetransfer.b.d()
		        {
					@Override
					public void a(ArrayList<String> complete)
					{
						logger.debug("BusHandler", "doAnnounce: announcementSent "+(System.currentTimeMillis() - announceStartTime) +" mSec");
						if (complete.size() == 0)
						{
							announceFailures = 0;
							logger.info("BusHandler", "doAnnounce: mFileTransferModule: ALL PATHS WERE ANNOUNCED");
						}
						else
						{
							announceFailures++;
							for (String fpath : complete)
							{
							    logger.error("BusHandler", "doAnnounce: mFileTransferModule: FAILED TO SEND ANNOUNCEMENT "+announceFailures +" FOR "+fpath);
							}
						    doAnnounce(complete);
						}
					}	        	
		        });
		        // Every completion, whatever its error value, interrupts both monitor threads
		        // through stopMonitoringFileTransfer2. The error value is only logged.
		        fileTransferModule.setFileCompletedListener(new org.alljoyn.cops.filetransfer.b.e()
		        {
					@Override
					public void a(String fileId, int error)
					{
				        logger.info("BusHandler", "mFileTransferModule: FILE COMPLETED "+fileId +" : status="+error +" : mMonitorReceivingThread="+monitorReceivingThread);
						// stop the progress monitors
						stopMonitoringFileTransfer2();
					}	        	
		        });
		        // Fires on the sending side when the peer asks for a file. transferStatus is reset
		        // first, so an earlier cancel does not stop the new send monitor at its first
		        // check.
		        fileTransferModule.setRequestDataReceivedListener(new i()
		        {
					@Override
					public void a(String path)
					{
				    	logger.debug("BusHandler", "mFileTransferModule.fileRequestReceived("+path+")");
				    	// initialize transfer status before starting to send
				    	transferStatus = 0;
				    	monitorSendProgress2(path);
					}	        	
		        });
		     
		        // Returning false declines every file offered without an announcement, so only the
		        // announce-and-request path moves files into this device.
		        fileTransferModule.setOfferReceivedListener(new g()
		        {
		        	@Override
		        	public boolean a(org.alljoyn.cops.filetransfer.a.b_2 offer, String filePath)
		        	{
				    	logger.debug("BusHandler", "acceptOfferedFile("+offer+","+filePath+")");
		        		return false;
		        	}
		        });
		        // Returning false refuses requests for paths this device has not announced.
		        fileTransferModule.setUnannouncedFileRequestListener(new k()
		        {
		        	@Override
		        	public boolean a(String filePath)
		        	{
				    	logger.debug("BusHandler", "allowUnannouncedFileRequests("+filePath+")");
		        		return false;
		        	}
		        });
	    	}
	    }

	  /**
	   * Copies fileTransferModule into ftm, so the cache cleanup uses the module current at call
	   * time even if the field changes later. It then runs the same stop steps as
	   * createFileTransferModule on a TaskRunner thread, so the handler thread is not blocked by
	   * the cancels.
	   */
	  private void clearFileTransfers()
	    {
		  logger.debug("BusHandler","clearFTM");
		  final FileTransferModule ftm = fileTransferModule;
		  // in case we still have any files or are still receiving files
		  Runnable tranTask = new Runnable()
		  {
		        @Override
				public void run()
				{
		        	// stop any monitor thread
		        	stopMonitoringFileTransfer2();
		        	// remove any announcements and cancel any sending
					stopAnnouncingFiles();
		        	// cancel receiving
		        	stopReceivingFiles();
			        if (ftm != null)
			        {
			            ftm.cleanCacheFile();
			        }
			        logger.debug("BusHandler","clearFTM DONE");
				}
		  };

		  TaskRunner.getInstance().execute(tranTask, "CLEAR FTM");
	    }

	  /**
	   * Cancels sending of each announced local file by its e field. Only entries whose cancel
	   * returned 0 are unannounced, each under the path built from fields b and d joined with "/".
	   * Any exception is logged and swallowed, so callers go on with the rest of their cleanup.
	   */
	  private void stopAnnouncingFiles()
	    {
		try
		{
        	ArrayList<org.alljoyn.cops.filetransfer.a.b_2> toSend = fileTransferModule == null 
						    					? null 
						    				    : fileTransferModule.getAnnouncedLocalFiles();
		    logger.info("BusHandler", "stopAnnouncingFiles: announcedList="+toSend);
		    if (toSend != null)
		    {
		    	// make a list with the full paths - this is what the FTM needs to unannounce files
		    	ArrayList<String> paths = new ArrayList<String>(toSend.size());
			    for (org.alljoyn.cops.filetransfer.a.b_2 info : toSend)
			    {
	    			// stop sending this file
	    	    	int status = fileTransferModule.cancelSendingFile(info.e);
	    	    	if (status == 0)
	    	    	{
	    		    	paths.add(info.b+"/"+info.d);
	    	    	}
	    	        logger.info("BusHandler", "stopAnnouncingFiles: cancelSending("+info.e +") "+info.b+"/"+info.d+" ok? "+status);
			    }
			    if (!paths.isEmpty())
			    {
			        logger.debug("BusHandler", "stopAnnouncingFiles: stop announcing: "+paths);
			        fileTransferModule.stopAnnounce(paths);
			    }
		    }
		}
		catch (Exception e)
		{
		    logger.error("BusHandler", "stopAnnouncingFiles: problem "+e.toString());
		}    	  
	    }

	  /**
	   * Cancels each entry in the receive progress list by its a field. The cancel status is only
	   * logged, and any exception is logged and swallowed.
	   */
	  private void stopReceivingFiles()
	    {
		try
		{
		    ArrayList<org.alljoyn.cops.filetransfer.a.d> receiveList = fileTransferModule == null 
		    											? null
		    	    									: fileTransferModule.getReceiveProgressList();
		    logger.info("BusHandler", "stopReceivingFiles: receiveList: "+receiveList);
		    if (receiveList != null)
		    {
			    for (org.alljoyn.cops.filetransfer.a.d info : receiveList)
			    {
	    			// stop receiving this file
	    	        int status = fileTransferModule.cancelReceivingFile(info.a);
	    	        logger.info("BusHandler", "stopReceivingFiles: cancelReceiving("+info.a +") ok? "+status);
			    }
		    }
		}
		catch (Exception e)
		{
		    logger.error("BusHandler", "stopReceivingFiles: problem "+e.toString());
		}    	  
	    }

	/**
	 * This method tries to determine the session id.
	 * 1) First it checks groups we are a member of and returns the first valid session id found.
	 * 2) If none is found it checks the groups we are hosting and returns the first valid
	 * session id found there.
	 * If no session id is found -1 is returned.
	 */
	private int getCurrentSessionId2()
	{
		int sessionId = -1;
		if (groupManager != null)
		{
			// see if we are a client
			ArrayList<String> joinedGroups = groupManager.d();
			logger.debug("BusHandler","getCurrentSessionId() joinedGroups: "+joinedGroups);
			// Groups are tried in list order, and the first value other than -1 wins. Example:
			// joined groups [g1, g2] giving -1 and 7 return 7 without looking at hosted groups. If
			// every group gives -1, or both lists are empty, the result is -1.
			for (String group : joinedGroups)
			{
				sessionId = groupManager.h(group);
				logger.debug("BusHandler","getCurrentSessionId() joined: "+group +", sessionId: "+sessionId);
				if (sessionId != -1)
				{
					break;
				}
			}
			if (sessionId == -1)
			{
				// see if we have any groups
				ArrayList<String> localGroups = groupManager.c();
				logger.debug("BusHandler","getCurrentSessionId() hostedGroups: "+localGroups);
				for (String group : localGroups)
				{
					sessionId = groupManager.h(group);
					logger.debug("BusHandler","getCurrentSessionId() host: "+group +", sessionId: "+sessionId);
					if (sessionId != -1)
					{
						break;
					}
				}
			}
		}
		else
		{
		    logger.error("BusHandler", "getCurrentSessionId() NO PeerGroupManager!");
		}
		return sessionId;
	}

	  // Request these files from the peer (once a file is received, it is added to the map of files)
	 private void requestFilesFromPeer2(final org.alljoyn.cops.filetransfer.a.b_2[] announced)
	 {
	    logger.info("BusHandler", "requestFilesFromPeer: announced="+announced.length +", "+receiveThread+" is alive? "+(receiveThread == null ? "-" : receiveThread.isAlive()));
	    logger.info("BusHandler", "requestFilesFromPeer: "+(receivedFiles == null ? "-" : receivedFiles.size()) +" files received so far");
	    // Only one receive thread exists at a time. Files from an announcement that arrives while
	    // it is alive are not requested by this call.
	    if (receiveThread != null && receiveThread.isAlive()) 
	    {
	        logger.debug("BusHandler", "requestFilesFromPeer: "+receiveThread.getName() +" is already running");
	        return;
	    }

	    final String tname = "REQUEST "+announced.length +" FILES";
	    receiveThread = new Thread(new Runnable() 
	    {
	        public void run() 
	        {
	        	// The field is re-read on this thread because doDisconnect2, running on the
	        	// handler thread, can null it at any moment.
	        	if (fileTransferModule == null)
        		{
	                logger.error("BusHandler", "FTM is NULL");
	    	        return;
        		}
	        	int availableSize = fileTransferModule.getAvailableRemoteFiles().size();
	            logger.debug("BusHandler", "requestFilesFromPeer: there are "+availableSize +" available files");
	            if (announced.length != 0)
	            {
	            	// receive all the files being announced by the peer
	            	String peerId = null;
	            	int savedSize = 0;
	                logger.info("BusHandler", "requestFilesFromPeer: "+announced.length +" files announced");
	                // Files are handled one after another. Each is requested, then this thread
	                // blocks in waitForFile until the monitor ends. Only when transferStatus is
	                // still 0 is the sender told and the callback asked to save the file.
	                for (org.alljoyn.cops.filetransfer.a.b_2 info : announced)
	                {
	                	// check for errors
	                	if (fileTransferModule == null || 
	                			(receiveThread != null && receiveThread.isInterrupted()) ||
	                			transferStatus != 0)
	                	{
	                	    // A null module, an interrupt of this thread, or any non-zero
	                	    // transferStatus such as 3 after a cancel ends the loop. The remaining
	                	    // files are then never requested.
	                	    logger.error("BusHandler", "requestFilesFromPeer: STOPPING mFileTransferModule="+fileTransferModule +", mReceiveThread.isInterrupted()? "+
	                	    		(receiveThread == null ? "-" : receiveThread.isInterrupted()) +", sTransferStatus not OK "+(transferStatus != 0));
	                		break;
	                	}
	        	    	// peerId keeps the last sender seen. If the loop breaks before the first
	        	    	// file, it stays null and the end-of-transfer message below carries no
	        	    	// sender.
	        	    	peerId = info.a;
	        	    	String filePath = info.b +"/" +info.d;
	        	    	// Paths that resolve outside transferDir, such as "../x" placed under it,
	        	    	// are skipped. A skipped file is not counted in savedSize and the sender
	        	    	// is not told about it.
	        	    	if (!isInsideDirectory(transferDir, new File(transferDir, filePath)))
	        	    	{
	        	    		logger.error("BusHandler", "requestFilesFromPeer: "+filePath+" is outside "+transferDir.getAbsolutePath()+", skipped");
	        	    		continue;
	        	    	}
			        	try
			        	{
		                    logger.info("BusHandler", "requestFilesFromPeer: request file["+(savedSize+1) +"/"+announced.length+"] src="+filePath+", size="+info.f +", file id="+info.e +" from "+peerId +": START");
		                    /*
			                 * If we've already downloaded this file, don't re-download it.
			                 */
			                File existingFile = getFileIfReceivedAlready(filePath, info.f);
			                // A matching local copy counts as received. The sender is still sent a
			                // 148 so it can move on, and the callback still saves the file, so
			                // both sides advance as they would after a real download.
			                if (existingFile != null)
			                {
			                	savedSize++;
					            logger.info("BusHandler", "requestFilesFromPeer: "+filePath+" already exists locally at "+existingFile.getAbsolutePath()+", declared size:"+info.f);
			                    // get the peer to send the next file
			                    signalSenderFileReceived2(peerId, filePath, info.f);
			                    // notify the listener, if it exists
			                    if (peerGroupCallback != null) 
			                    {
			                    	File savedFile = peerGroupCallback.saveReceivedFile(filePath, info.e, info.f, transferStatus);
			                    	if (savedFile != null)
			                    	{
			                            receivedFiles.put(filePath, savedFile);
			                    	}
			                    }
			                }
			                else
			                {
			                    long startTime = System.currentTimeMillis();
			        	        // The call's elapsed time is logged. A status of 0 means the
			        	        // request went out. Any other code is logged by name, and the file
			        	        // is neither waited for nor reported to the sender.
			        	        int status = fileTransferModule.requestFile(peerId, info.e, filePath);		        	        
				                logger.info("BusHandler", "requestFilesFromPeer("+announced.length+") file requested after "+(System.currentTimeMillis() - startTime)+"mS");
			        	        if (status != 0) 
			        	        {
			        	        	String statusName = statusName(status);
				                    logger.error("BusHandler", "requestFilesFromPeer: PROBLEM REQUESTING FILE "+filePath+" STATUS["+status +"]: "+statusName);
			        	        }
			        	        else
			        	        {
			        	        	// wait for this file to be received
			        	        	waitForFile(filePath, info);
				                    logger.info("BusHandler", "requestFilesFromPeer("+announced.length+") file["+
				        	        			(savedSize+1)+"/"+announced.length+
				        	        			"] "+filePath+" "+
				        	        			((transferStatus == 0) ? "received" : "FAILED") +" after "+(System.currentTimeMillis() - startTime) +"mS");
				                   // transferStatus is read after the wait, because a cancel or an
				                   // announce failure during the wait makes it non-zero. In that
				                   // case the file is neither reported nor saved.
				                   if (transferStatus == 0)
				                   {
				                	   savedSize++;
			        	        	   // get the peer to send the next file
			        	        	   signalSenderFileReceived2(peerId, filePath, info.f);
			        	        	   // notify the listener
					                    if (peerGroupCallback != null) 
					                    {
					                    	File savedFile = peerGroupCallback.saveReceivedFile(filePath, info.e, info.f, transferStatus);
					                    	if (savedFile != null)
					                    	{
							                    // save the location where the file was saved
					                            receivedFiles.put(filePath, savedFile);
					                    	}
					                    }
				                   }
			        	        }
			                }
			        	}
			    		catch (Exception e)
			    		{
			                // An exception for one file is logged, and the loop moves on to the
			                // next file.
			                logger.error("BusHandler", "requestFilesFromPeer("+announced.length+") PROBLEM "+e.toString());
			    		}
	                }// end for loop on all files being announced
	                logger.info("BusHandler", "requestFilesFromPeer("+announced.length+") total received: "+(receivedFiles == null ? "-" : receivedFiles.size()) +"; "+
	                		savedSize +" of "+announced.length +" the announced files have been received; sTransferStatus="+transferStatus);
		        	// notify the sender that we are done receiving files, whatever the transfer status
		        	signalSenderAllFilesProcessed2(peerId);
	                
                    logger.info("BusHandler", "requestFilesFromPeer("+announced.length+") receive thread "+(receiveThread == null ? "UNKNOWN" : receiveThread.getName())+" is stopping");
		            // Clearing the field lets the next announcement start a new thread at once,
		            // without relying on isAlive.
		            receiveThread = null;
	            }
	            else
	            {
	            	// we are being told that there are no files announced
		    		logger.debug("BusHandler", "No files available yet - announcement should come again later");
	            }
	        }
	    });
	    receiveThread.setName(tname);
	    receiveThread.start();
	 }
	 
	 /*
	  * Return the local copy of the file if it was already received with the declared size,
	  * otherwise null.
	  */
	private File getFileIfReceivedAlready(String filePath, int declaredSize)
	{
		// The map is checked first, so a file the callback saved somewhere else is still found.
		// Only when it is absent is the default location under transferDir checked, after the same
		// containment test.
		File file = receivedFiles.get(filePath);
		if (file == null)
		{
			file = new File(transferDir, filePath);
			if (!isInsideDirectory(transferDir, file))
			{
				logger.error("BusHandler", "getFileIfReceivedAlready: "+filePath+" is outside "+transferDir.getAbsolutePath());
				return null;
			}
		}
		if (file.exists() && (file.canRead()))
		{
			long fsize = file.length();
			// Only an exact byte count match counts. A partial file at the same path returns null
			// and is requested again.
			if (fsize == declaredSize )
			{
				logger.info("BusHandler", "getFileIfReceivedAlready: FILE "+filePath+" EXISTS ALREADY AT "+file.getAbsolutePath());
				return file;
			}
		}
		return null;
	}
	
	/*
	 * Return true if the file resolves to a location within the directory.
	 */
	private static boolean isInsideDirectory(File dir, File file)
	{
		try
		{
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve ".." and links before the comparison. The separator is
			// appended so that a sibling such as /x/transfer2 is not taken as inside /x/transfer,
			// while the directory itself does count. If either path cannot be made canonical, the
			// file is treated as outside.
			return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Return a string version of the result.
	 */
	private String statusName(int code)
	{
		String name = "UNKNOWN";
		// Codes not listed here map to "UNKNOWN". The result appears only in log text.
		switch (code)
		{
			case 1: 
				name = "BAD_FILE_ID";
				break;
			case 7: 
				name = "BAD_FILE_PATH";
				break;
			case 13: 
				name = "BAD_FILE_ID";
				break;
			default:
				break;
		}
		return name;
	}
	/**
	 * Start monitoring the receive progress of this file and block the calling thread until
	 * the monitor finishes.
	 */
	private void waitForFile(String filePath, org.alljoyn.cops.filetransfer.a.b_2 info)
	{
	    logger.info("BusHandler", "waitForFile: "+filePath+" mMonitorReceivingThread="+monitorReceivingThread);
		// just start one monitor at a time
	    if (monitorReceivingThread == null)
	    {
		    // monitorReceiveProgress2 always returns a started thread, so the join runs. The field
		    // is cleared afterwards so that the next file can start its own monitor.
		    monitorReceivingThread = monitorReceiveProgress2(filePath, info.e, info.f);		    
	    	if (monitorReceivingThread != null)
	    	{
			    try
			    {
				    logger.info("BusHandler", "waitForFile: "+filePath+" join mMonitorReceivingThread");
			        monitorReceivingThread.join();
			    }
			    catch (InterruptedException e)
			    {
		            // An interrupt of the receive thread ends the join early; it is only logged,
		            // and the field is still cleared below.
		            logger.debug("BusHandler", "waitForFile: "+filePath+" mMonitorReceivingThread INTERRUPTED");
			    }
		        monitorReceivingThread = null;
	    	}
	        logger.debug("BusHandler", "waitForFile: "+filePath+" DONE");
	    }
	}
	
	/**
	 * Starts and returns a thread that polls the receive progress list about every 250 ms. Each
	 * pass sends the first entry's c field to onTransferProgress. The loop stops when the list is
	 * empty, the module is gone, monitorReceivingThread is interrupted, or transferStatus is
	 * non-zero. fileId and fileSize are used only in logs.
	 */
	private Thread monitorReceiveProgress2(final String fileName, final byte[] fileId, final long fileSize)
	{
        logger.debug("BusHandler", "monitorReceiveProgress() monitor file "+fileName+","+fileSize+","+fileId);
		final Thread thread = new Thread(new Runnable() 
	    {
	        @Override
			public void run() 
	        {
	    		if (fileTransferModule != null)
	    		{
			        ArrayList<org.alljoyn.cops.filetransfer.a.d> receiveList = fileTransferModule.getReceiveProgressList();
	 	            logger.info("BusHandler", "monitorReceiveProgress("+fileName+") receiveList.size()="+receiveList.size());
					// An empty list on the first read, for example when the file finished before
					// the monitor started, skips the loop at once, and the join in waitForFile
					// returns right away.
					while (receiveList.size() > 0)
		            {
						if ((fileTransferModule == null) || (monitorReceivingThread != null && monitorReceivingThread.isInterrupted()) || (transferStatus != 0))
						{
				            logger.info("BusHandler", "monitorReceiveProgress("+fileName+") mFileTransferModule: "+fileTransferModule +", mMonitorReceivingThread.isInterrupted()? "+
				            		(monitorReceivingThread == null ? "-" : monitorReceivingThread.isInterrupted()));
				            logger.debug("BusHandler", "monitorReceiveProgress: file received, stop monitoring");
							break;
						}
		 	            
	 	            	org.alljoyn.cops.filetransfer.a.d info = receiveList.get(0);

	 	            	if (peerGroupCallback != null)
	 	            	{
	 	            		peerGroupCallback.onTransferProgress(info.c);
	 	            	}
	 	            	else
	 	            	{
				            logger.error("BusHandler", "monitorReceiveProgress: mPeerGroupManagerInterface is NULL");
	 	            	}
			            // wait(250) on the Runnable's own monitor acts as an interruptible sleep.
			            // Nothing in this class calls notify on that object, so each pass lasts
			            // about 250 ms unless the thread is interrupted.
			            synchronized(this) 
			            {
				            try
				            {
								wait(250);
				            }
				            catch (InterruptedException e)
				            {
					            logger.info("BusHandler", "monitorReceiveProgress: wait stopped .. "+e.toString());
				            }
			            }
			            // If the module has gone, the old list is kept, and the check at the top
			            // of the loop then sees the null module and breaks.
			            receiveList = fileTransferModule != null 
        			    			    ? fileTransferModule.getReceiveProgressList()
        			    			    : receiveList;
		            }
				    logger.info("BusHandler", "monitorReceiveProgress() monitor file received "+fileName+","+fileId+","+fileSize);
    		}
	        }
	    });
	    thread.setName("FILE RECEIVE PROGRESS");
	    thread.start();
	    return thread;
	 }
	
	/**
	 * Post a "file received" message to this handler so the peer is told that the file arrived.
	 */
    private void signalSenderFileReceived2(String senderPeerId, final String filePath, long fileSize)
    {
        logger.info("BusHandler", "signalSenderFileReceived("+filePath+","+fileSize+")");
    	// This is called from the receive thread. Posting it keeps the proxy call on the handler's
    	// Looper thread. The three keys must match what doSendFileReceived2 reads back.
    	Message file = obtainMessage(148);
    	Bundle payload = file.getData();
    	payload.putString("file.sender", senderPeerId);
    	payload.putString("file.path", filePath);
    	payload.putLong("file.size", fileSize);
    	file.setData(payload);
    	sendMessage(file);
    }

	/**
	 * Post an "end of transfer" message to this handler so the sender is told that all files
	 * have been processed.
	 */
    private void signalSenderAllFilesProcessed2(String senderPeerId)
    {
        logger.error("BusHandler", "signalSenderAllFilesProcessed("+senderPeerId+") check if all files have been announced and received");
    	// doSendEndOfTransfer2 reads "file.sender" back through getBundleString. When that value
    	// is null, no new proxy is built there.
    	Message complete = obtainMessage(142);
    	Bundle payload = complete.getData();
    	payload.putString("file.sender", senderPeerId);
    	complete.setData(payload);
    	sendMessage(complete);
    }

	 /**
	  * Start a monitor thread to monitor file sending until it's complete.
	  */
	 private void monitorSendProgress2(final String fileName)
	 {
        logger.debug("BusHandler", "monitorSendProgress() monitor file "+fileName);
		// This monitor is not joined and has no one-at-a-time check. A second file request
		// replaces the field with a new thread. Each thread sets the field to null when it ends,
		// whichever thread the field holds by then. The thread is named after the file path.
		monitorSendingThread = new Thread(new Runnable() 
	    {
	        @Override
			public void run() 
	        {
	    		if (fileTransferModule != null)
	    		{
			        ArrayList<org.alljoyn.cops.filetransfer.a.d> sendList = fileTransferModule.getSendingProgressList();
		            logger.debug("BusHandler", "monitorSendProgress: "+sendList);
					while (sendList.size() > 0)
		            {
						// Breaks on the same three conditions as the receive monitor; it checks
						// the sending thread's interrupt flag instead.
						if ((fileTransferModule == null) || (monitorSendingThread != null && monitorSendingThread.isInterrupted()) || (transferStatus != 0))
							
						{
							break;
						}
		 	            
		            	org.alljoyn.cops.filetransfer.a.d info = sendList.get(0);
		            	if (peerGroupCallback != null)
		            	{
		            		peerGroupCallback.onTransferProgress(info.c);
		            	}
			            synchronized(this) 
			            {
				            try
				            {
								wait(250);
				            }
				            catch (InterruptedException e)
				            {
					            logger.debug("BusHandler", "monitorSendProgress: wait stopped .. "+e.toString());
				            }
			            }
			            sendList = fileTransferModule != null 
    			    			  ? fileTransferModule.getSendingProgressList()
    			    			  : sendList;
		            }
				    logger.info("BusHandler", "monitorSendProgress DONE sendList.size()="+sendList.size() +", sTransferStatus: "+transferStatus);
	    		}
                // This runs even when the module was already null at start, so the field is always
                // cleared once the thread ends.
                monitorSendingThread = null;
	       }
	    });
		monitorSendingThread.setName(fileName);
		monitorSendingThread.start();
	 }


    /**
     * Disconnect from the Peer Group Manager, if it exists.
     */
    private void doDisconnect2()
    {
        // Tears down in order. The group manager is released and nulled, then the callback is
        // dropped so later events go nowhere, then the transfer module is destroyed. The cache and
        // empty leftovers in transferDir are removed only when transferStatus is 0, so after a
        // cancel or failure the partial files stay on disk.
        logger.error("BusHandler", "doDisconnect() BUSHANDLER IS BEING DISCONNECTED");
        if (groupManager != null)
        {
            logger.error("BusHandler", "doDisconnect() clean up PGM");
            groupManager.a();
            groupManager = null;
        }
        // From here on, the SimpleService methods return -1, null or false, and listener events
        // are only logged.
        peerGroupCallback = null;
        logger.error("BusHandler", "doDisconnect() mFileTransferComponent="+fileTransferModule);
    	if (fileTransferModule != null)
    	{
            logger.error("BusHandler", "doDisconnect() clear cache? sTransferStatus="+transferStatus);
       		if (transferStatus == 0)
       		{
	    		// remove any left over files in the cache
	    	    fileTransferModule.cleanCacheFile();
	    		// remove any empty files and folders in the transfer folder
	    		deleteDirectory(BusHandler.transferDir);
       		}
            logger.error("BusHandler", "doDisconnect() destroy FTM");
    		fileTransferModule.destroy();
    		fileTransferModule = null;
    	}
    }

	/**
	 * Interrupts the receive and send monitor threads if they are set. It neither waits for them
	 * nor clears the fields; their owners do that. The locks taken are the Thread objects' own,
	 * which the monitors' waits, held on their Runnables, do not share.
	 */
	private void stopMonitoringFileTransfer2()
	{
        logger.debug("BusHandler", "stopMonitoringFileTransfer() mMonitorReceivingThread="+monitorReceivingThread+", mMonitorSendingThread="+monitorSendingThread);
        if (monitorReceivingThread != null)
        {
	        synchronized(monitorReceivingThread) 
	        {
	            logger.info("BusHandler", "stopMonitoringFileTransfer() mMonitorReceivingThread state: "+(monitorReceivingThread == null ? "-" : monitorReceivingThread.getState()) +", sTransferStatus="+transferStatus);
	            if (monitorReceivingThread != null)
	            {
		            monitorReceivingThread.interrupt();
	            }
	            logger.info("BusHandler", "stopMonitoringFileTransfer() mMonitorReceivingThread after notify state: "+(monitorReceivingThread == null ? "-" : monitorReceivingThread.getState()) +", sTransferStatus="+transferStatus);
	        }
        }
        if (monitorSendingThread != null)
        {
	        synchronized(monitorSendingThread) 
	        {
	            logger.info("BusHandler", "stopMonitoringFileTransfer() mMonitorSendingThread state: "+(monitorSendingThread == null ? "-" : monitorSendingThread.getState()) +", sTransferStatus="+transferStatus);
	            if (monitorSendingThread != null)
	            {
		            monitorSendingThread.interrupt();
	            }
	            logger.info("BusHandler", "stopMonitoringFileTransfer() mMonitorSendingThread after notify state: "+(monitorSendingThread == null ? "-" : monitorSendingThread.getState()) +", sTransferStatus="+transferStatus);
	        }
        }
	}

	/**
	 * Removes empty files, and then directories that become empty once their children are
	 * processed, from the bottom up. Non-empty files are kept, and any directory still holding one
	 * is kept. Example: transfer/a/empty.txt plus transfer/b/photo.jpg leaves only
	 * transfer/b/photo.jpg. The root is deleted too if it ends empty, and the constructor
	 * recreates it on the next start.
	 */
	private static void deleteDirectory(File dir)
    {
        logger.info("BusHandler", "deleteDirectory: "+dir.getAbsolutePath());
		// A file, or a directory whose listing fails, gives null and goes to the file branch.
		// There only an existing zero-length file is deleted.
		File [] children = dir.isDirectory() 
							? dir.listFiles() 
									: null;
		if (children != null)
		{
		    logger.info("BusHandler", "deleteDirectory: there are "+children.length +" nodes");
			if (children.length == 0)
			{
				// now delete dir itself
				boolean dirOk = dir.delete();
	            logger.info("BusHandler", "deleteDirectory: empty directory "+dir.getAbsolutePath()+" deleted? "+dirOk);
			}
			else
			{
				for (File file : children)
				{
					deleteDirectory(file);
				}
				// Listing again after the recursion shows whether every child was actually
				// removed. A null result here keeps the directory.
				children = dir.listFiles();
				if (children != null && children.length == 0)
				{
					// now delete dir itself
					boolean dirOk = dir.delete();
		            logger.info("BusHandler", "deleteDirectory: directory "+dir.getAbsolutePath()+" deleted? "+dirOk);
				}
				else
                {
					logger.info("BusHandler", "deleteDirectory: directory "+dir.getAbsolutePath()+" was not deleted");
				}
			}
		}
		else
		{
	        logger.debug("BusHandler", "deleteDirectory: file "+dir.getAbsolutePath()+" remains");
			if (dir.isFile() && (dir.length() == 0))
			{
				// an empty file, not a directory
				boolean delOut = dir.delete();
	            logger.debug("BusHandler", "deleteDirectory: empty file "+dir.getAbsolutePath()+" deleted? "+delOut);
			}
		}
	}

    public String getActiveGroupName()
    {
    	return activeGroupName;
    }
    
    /**
     * If g returns a host peer id for the name, the group becomes active before i is called,
     * whatever i returns. Otherwise a is called with the name and then i, and the group becomes
     * active only when i returns OK. Either way updatePingGroupList2 runs last.
     */
    private void doCreateGroup2(String groupName)
    {
        logger.debug("BusHandler", "doCreateGroup("+groupName+") DISCOVERY mGroupManager="+groupManager);
        logger.debug("BusHandler", "doCreateGroup("+groupName+") DISCOVERY mActiveGroupName="+activeGroupName);
        if (groupManager == null)
        {
            logger.error("BusHandler", "doCreateGroup: DISCOVERY ... NO PeerGroupManager!");
        }
        else
        {
            String groupHostPeerId = groupManager.g(groupName);
    	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY groupHostPeerId="+groupHostPeerId);
            // The OK set here is overwritten in both branches; only i's result decides the final
            // status logged.
            Status status = Status.OK;
            if (groupHostPeerId != null)
            {
            	activeGroupName = groupName;
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY group exists already");
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY session id "+groupManager.h(groupName));
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY group participant ids "+getParticipants2(groupName));
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY my peer id "+getMyPeerId());
            	status = groupManager.i(groupName);
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY advertise group? "+status);
            }
            else 
            {
                status = groupManager.a(groupName);
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY group created? status="+status+", id="+groupManager.h(groupName));
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY new group participant ids "+getParticipants2(groupName));
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY new my peer id "+getMyPeerId());
                status = groupManager.i(groupName);
        	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY advertise group? "+status);
                if (status.equals(Status.OK))
                {
                	activeGroupName = groupName;
                }
            }
            
    	    logger.debug("BusHandler", "doCreateGroup: DISCOVERY update the ping group list");
            updatePingGroupList2();
        }
    }

    /**
     * Only an OK result from b clears activeGroupName and refreshes the lists. Any other result is
     * logged, and the active group is left as it was. doJoinGroup2 also calls this after an
     * unreachable join.
     */
    private void doDestroyGroup2(String groupName)
    {
        logger.error("BusHandler", "doDestroyGroup("+groupName+")");
        if (groupManager == null)
        {
            logger.error("BusHandler", "doDestroyGroup("+groupName+") NO PeerGroupManager!");
        }
        else
        {
            logger.debug("BusHandler", "doDestroyGroup() About to end group - "+groupName);
            logger.debug("BusHandler", "doDestroyGroup() group host peer id "+groupManager.g(groupName));
            logger.debug("BusHandler", "doDestroyGroup() my peer id "+groupManager.e());
            logger.debug("BusHandler", "doDestroyGroup() session id "+groupManager.h(groupName));
            logger.debug("BusHandler", "doDestroyGroup() number of group peers "+groupManager.f(groupName));
            Status status = groupManager.b(groupName);
            logger.debug("BusHandler", "doDestroyGroup() mGroupManager.destroyGroup() "+status);

            if (status.equals(Status.OK))
            {
            	activeGroupName = null;
        	    updatePingGroupList2();
                logger.debug("BusHandler", "doDestroyGroup() Ended Group: "+groupName);
      
            }
        }
    }

    /**
     * The join result decides the outcome. OK makes the group active. ALREADY_JOINED makes it
     * active and also calls onPeerConnected with the peer id from g. UNREACHABLE calls
     * doDestroyGroup2 for the name and reports onGroupLost. Any other status is only logged, and
     * the active group is unchanged.
     */
    private void doJoinGroup2(String groupName)
    {
        logger.debug("BusHandler", "doJoinGroup("+groupName+")");
        if (groupManager == null)
        {
            logger.error("BusHandler", "doJoinGroup: ... NO PeerGroupManager!");
        }
        else
        {
            Status status = groupManager.c(groupName);
            logger.debug("BusHandler", "doJoinGroup: status? "+status);
            logger.debug("BusHandler", "doJoinGroup: sessionId="+groupManager.h(groupName));
            
            if (status.equals(Status.OK) || status.equals(Status.ALLJOYN_JOINSESSION_REPLY_ALREADY_JOINED)) 
            {
            	// Joined Group
                logger.debug("BusHandler", "doJoinGroup: joined Group: "+groupName);
                activeGroupName = groupName;
        	    updatePingGroupList2();

        	    if (status.equals(Status.ALLJOYN_JOINSESSION_REPLY_ALREADY_JOINED)) 
            	{
        	        String myPeerId = groupManager.e();
        	        String peerId = groupManager.g(groupName);
                    logger.debug("BusHandler", "doJoinGroup: myPeerId="+myPeerId +", peerId="+peerId);
                    if (peerGroupCallback != null)
                    {
                    	peerGroupCallback.onPeerConnected(groupName, peerId);
                    }
                    
            	}
                
            } 
            else if (status.equals(Status.ALLJOYN_JOINSESSION_REPLY_UNREACHABLE)) 
            {
                logger.error("BusHandler", "doJoinGroup: FAILED TO JOIN GROUP - UNREACHABLE - try again after 500mS ?");
                logger.info("BusHandler", "doJoinGroup: active group name="+activeGroupName);
                // Destroying here can clear activeGroupName if b returns OK, even though the join
                // itself failed.
                doDestroyGroup2(groupName);
                if (peerGroupCallback != null)
                {
                	peerGroupCallback.onGroupLost(groupName);
                }
            } 
            else 
            {
                // could not join the session for some other reason
                logger.error("BusHandler", "doJoinGroup: Problem joining group "+status);
            }

        }
    }

    /**
     * A result other than OK from d leaves activeGroupName unchanged and is not logged.
     */
    private void doLeaveGroup2(String groupName)
    {
        if (groupManager == null)
        {
            logger.error("BusHandler", "doLeaveGroup("+groupName+") NO PeerGroupManager!");
        }
        else
        {
            Status status = groupManager.d(groupName);
            if (status.equals(Status.OK)) 
            {
            	activeGroupName = null;
        	    updatePingGroupList2();
                logger.debug("BusHandler", "doLeaveGroup leaving Group: "+groupName);
            } 
        }
    }
    
    private void doSetPort2(short port)
    {
        if (groupManager == null)
        {
            logger.error("BusHandler", "doSetPort("+port+") NO PeerGroupManager!");
        }
        else
        {
            // The port is handed to the manager's a overload that takes a short; no check is made
            // on its value.
            groupManager.a(port);
            // re-issue updatePingGroupList with the newly bound port
    	    updatePingGroupList2();
        }
    }
    
    
	/**
	 * Send this list of (full) paths to the peer; each path is a file being 
	 * announced (signaled). The announcement status is checked by the sent listener, and
	 * any paths that were not sent are announced again.
	 */
    private void doAnnounce(ArrayList<String>announcedList)
    {
        logger.error("BusHandler", "doAnnounce ");
        // A missing module, or announceFailures at 3 or more, stops the retry loop driven by the
        // sent listener. The transfer is then marked failed with 4, which the receive and monitor
        // loops on this device see on their next check.
        if (fileTransferModule != null && announceFailures < 3)
        {
            announceStartTime = System.currentTimeMillis();
    		fileTransferModule.announce(announcedList);
            logger.error("BusHandler", "doAnnounce done "+(System.currentTimeMillis() - announceStartTime) +" mSec");
       }
       else
       {
           logger.error("BusHandler", "TX FileTransferComponent should not be NULL - there's a connectivity issue!!");
           transferStatus = 4;
       }
    }
    
	/**
	 * Undo announce - remove this list of files from those visible to the peer.
	 */
    private void doStopAnnounce(ArrayList<String>unannouncedList)
    {
	    int size;
	    // The size is read under the list's lock because the poster still holds the same list. The
	    // list is cleared after stopAnnounce, so the poster sees it empty.
	    synchronized(unannouncedList)
	    {
	        size = unannouncedList.size();
	    }
        logger.info("BusHandler", "doStopAnnounce: unannounce "+size+" files");
		if (fileTransferModule != null && size > 0)
		{
            ArrayList<String> failedList = fileTransferModule.stopAnnounce(unannouncedList);
            logger.info("BusHandler", "doStopAnnounce: failed to unannounce "+(failedList == null ? "-" : failedList.size()) +" files out of "+size);
            synchronized(unannouncedList)
            {
                unannouncedList.clear();
            }
		}
		else if (size > 0)
		{
		    logger.error("BusHandler", "doStopAnnounce: Cannot Stop: FileTransferComponent should not be NULL - there's a connectivity issue!!");
		    transferStatus = 4;
		}
		else
		{
            logger.info("BusHandler", "doStopAnnounce: there are no files to stop");
		}
		logger.error("BusHandler", "there are more stops waiting? "+hasMessages(132));
		// Any further 132 messages already queued are removed and never processed.
		removeMessages(132);
    }

	/**
	 * Mark the transfer as canceled and clear the file transfers on a separate thread.
	 */
    private void doCancelTransfers()
    {
        logger.debug("BusHandler", "doCancelTransfers");
        // Setting 3 first makes the receive and monitor loops stop at their next check. The
        // cancels and cache cleanup then run on a TaskRunner thread.
        transferStatus = 3; // the file transfer was cancelled
	  	// remove anything that is not completed
	  	clearFileTransfers();
    }
    
  
	/**
	 * Send a ping message to the group member we are currently connected to.
	 */
    public void sendPing(String peerName)
    {
		// Uses only the cached proxy and never creates one, so a ping sent before any sender has
		// built simpleInterface is only logged. Failures go to onError as the text for
		// UndeclaredThrowableException and other BusException, and by error name for
		// ErrorReplyBusException. The Ping return value is ignored here.
		try
        {
            logger.info("BusHandler", "doSendPing DISCOVERY  mActiveGroupName="+activeGroupName);
			if (simpleInterface != null)
	        {
	        	if (false) throw new ErrorReplyBusException("", null);
	        	
	        	simpleInterface.Ping(peerName);
	        }
	        else
	        {
	            logger.error("BusHandler", "doSendPing: mSimpleInterface is NULL!!");
	        }
		}
        catch (UndeclaredThrowableException e)
        {
            logger.error("BusHandler", "doSendPing() mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
        }
		catch (ErrorReplyBusException e) 
		{
            logger.error("BusHandler", "doSendPing: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
            logger.error("BusHandler", "doSendPing: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.getErrorMessage()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.getErrorName());
	            logger.error("BusHandler", "doSendPing: ErrorReplyBusException problem with request, name: "+e.getErrorName());
	            logger.error("BusHandler", "doSendPing: ErrorReplyBusException problem with request, status: "+e.getErrorStatus());
    		}
        } 
		catch (BusException e)
		{
            logger.error("BusHandler", "doSendPing: PROBLEM "+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
        }
    }

	/**
	 * In Discovery mode send the selected picture to the target peer to start picture pairing.
	 */
    private void doSendPictureMatchingSelection2(Message m)
    {
        // Builds a fresh proxy to the peer named in "alljoyn.group.peer.id", within
        // activeGroupName. It then calls StartPicturePairing with this device's group name and
        // picture id. A BusException that is not an error reply is only logged, not reported to
        // the callback.
        if (groupManager == null)
        {
            logger.error("BusHandler", "doSendPictureMatchingSelection() DISCOVERY NO PeerGroupManager!");
        }
        else
        {
            logger.info("BusHandler", "doSendPictureMatchingSelection DISCOVERY ");
            try
            {
            	if (false) throw new ErrorReplyBusException("", null);
            	
            	Bundle payload = m.getData();
            	if (m != null)
            	{
		            String myGroupName = payload.getString("peer.group.name");
		            String targetDeviceName = payload.getString("alljoyn.group.peer.id");
		            logger.info("BusHandler", "doSendPictureMatchingSelection DISCOVERY targetDeviceId="+targetDeviceName+", myGroupName="+myGroupName +", mActiveGroupName="+activeGroupName);
		            simpleInterface = groupManager.a(
			        		targetDeviceName,
			        		activeGroupName, 
			                "/SimpleService", 
			                SimpleInterface.class );
            	}
                if (simpleInterface != null)
		        {
	            	// Bundle.getInt returns 0 when "picture.selected" is absent. A missing id is
	            	// therefore sent as 0, not as the -1 the peer treats as no match.
	            	int selectedPictureId = payload.getInt("picture.selected");
 	            	String myGroupName = payload.getString("peer.group.name");
		            simpleInterface.StartPicturePairing(myGroupName, selectedPictureId);
		        }
		        else
		        {
		            logger.error("BusHandler", "doSendPictureMatchingSelection: mSimpleInterface is NULL!! - command will not be executed");
		        }
            }
            catch (UndeclaredThrowableException e)
            {
                logger.error("BusHandler", "doSendPictureMatchingSelection() mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.toString());
        		}
            }
 			catch (ErrorReplyBusException e) 
 			{
                logger.error("BusHandler", "doSendPictureMatchingSelection: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
                logger.error("BusHandler", "doSendPictureMatchingSelection: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
                    logger.error("BusHandler", "doSendPictureMatchingSelection: ErrorReplyBusException problem with request, status: "+e.getErrorStatus());
    				peerGroupCallback.onError(e.getErrorName());
                    logger.error("BusHandler", "doSendPictureMatchingSelection: ErrorReplyBusException problem with request, name: "+e.getErrorName());
        		}
            } 
 			catch (BusException e)
 			{
                logger.error("BusHandler", "doSendPictureMatchingSelection: PROBLEM "+(e == null ? "-" : e.toString()));
            }
        }
     }

    /**
     * Send a connection complete message with the selected picture to the target peer.
     */
    private void doSendConnectionComplete(Message m)
    {
        // Rebuilds the proxy only when the Bundle names a target; otherwise the cached proxy is
        // reused. With a null message, the picture id sent is -1.
        if (groupManager == null)
        {
            logger.error("BusHandler", "doSendConnectionComplete: DISCOVERY NO PeerGroupManager!");
        }
        else
        {
            logger.info("BusHandler", "doSendConnectionComplete:");
			try 
			{
				if (false) throw new ErrorReplyBusException("", null);

            	Bundle payload = null;
            	int selectedPictureId = -1;
            	String targetDeviceName = null;
            	if (m != null)
            	{
                	payload = m.getData();
	            	selectedPictureId = payload.getInt("picture.selected");
		            targetDeviceName = payload.getString("alljoyn.group.peer.id");
            	}
	        	
	        	logger.info("BusHandler", "doSendConnectionComplete: mSimpleInterface is "+(simpleInterface == null? "" : "NOT ")+"NULL");
            	if (targetDeviceName != null)
            	{
		            logger.info("BusHandler", "doSendConnectionComplete: targetDeviceId="+targetDeviceName+", active group name="+activeGroupName);
		            simpleInterface = groupManager.a(
			        		targetDeviceName,
			        		activeGroupName, 
			                "/SimpleService", 
			                SimpleInterface.class );
		        	logger.info("BusHandler", "doSendConnectionComplete: new mSimpleInterface is "+(simpleInterface == null? "" : "NOT ")+"NULL");
            	}
				if (simpleInterface != null)
		        {
	                // create the message
	                simpleInterface.CompletePicturePairing(selectedPictureId);
		        }
		        else
		        {
		            logger.error("BusHandler", "doSendConnectionComplete: mSimpleInterface is NULL!!");
		        }
			}
        	catch (UndeclaredThrowableException e)
        	{
                logger.error("BusHandler", "doSendConnectionComplete: mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.toString());
        		}
        	}
			catch (ErrorReplyBusException e) 
			{
                logger.error("BusHandler", "doSendConnectionComplete: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
                logger.error("BusHandler", "doSendConnectionComplete: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
                    logger.error("BusHandler", "doSendConnectionComplete: ErrorReplyBusException problem with request, status: "+e.getErrorStatus());
    				peerGroupCallback.onError(e.getErrorName());
                    logger.error("BusHandler", "doSendConnectionComplete: ErrorReplyBusException problem with request, name: "+e.getErrorName());
        		}
            } 
			catch (BusException e)
			{
                logger.error("BusHandler", "doSendConnectionComplete: PROBLEM "+(e == null ? "-" : e.toString()));
            }
       }
    }
    
 	/**
 	 * Sends the local definitions JSON as text and hands the peer's returned definitions to the
 	 * callback's exchangeClassDefinitions, whose result is only logged. A null message reuses the
 	 * cached proxy. Null local definitions skip the remote call altogether.
 	 */
 	public void doSendClassDefinitions(Message msg)
	{
        logger.info("BusHandler", "doSendClassDefinitions: mGroupManager is NULL? "+(groupManager == null ? "YES" : "NO"));
        if (groupManager != null)
        {
	    	// find the local JSON
	        JSONObject localDefinitions = SessionManager.getInstance().getLocalDefinitions();
	        logger.info("BusHandler", "doSendClassDefinitions: local definitions "+localDefinitions);
 	        try 
			{
	        	if (false) throw new ErrorReplyBusException("", null);
	        	
	        	String remoteDefinitions;
	        	if (msg != null)
	        	{
	            	logger.info("BusHandler", "doSendClassDefinitions: mSimpleInterface is "+(simpleInterface == null? "" : "NOT ")+"NULL");
	    	        String targetDeviceName = msg.getData().getString("alljoyn.group.peer.id");
		            logger.info("BusHandler", "doSendClassDefinitions: target device is "+targetDeviceName +" in group "+activeGroupName);
		        	simpleInterface = groupManager.a(
				        		targetDeviceName,
				        		activeGroupName, 
				                "/SimpleService", 
				                SimpleInterface.class );
		        	logger.info("BusHandler", "doSendClassDefinitions: new mSimpleInterface is "+(simpleInterface == null? "" : "NOT ")+"NULL");
	        	}
				if (simpleInterface != null && localDefinitions != null)
		        {
	                // create the message
		        	remoteDefinitions = simpleInterface.ExchangeClassDefinitions(localDefinitions.toString());
		        	logger.info("BusHandler", "doSendClassDefinitions: remote definitions received "+remoteDefinitions);
		        	if (peerGroupCallback != null && remoteDefinitions != null)
		        	{
			        	String result = peerGroupCallback.exchangeClassDefinitions(remoteDefinitions);
			        	logger.info("BusHandler", "doSendClassDefinitions: DONE? "+(result == null ? "NO" : "YES"));
		        	}
		        }
		        else
		        {
		            logger.error("BusHandler", "doSendClassDefinitions: mSimpleInterface "+simpleInterface +", definitions "+localDefinitions);
		        }
			}
        	catch (UndeclaredThrowableException e)
        	{
                logger.error("BusHandler", "doSendClassDefinitions: mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.toString());
        		}
        	}
			catch (ErrorReplyBusException e) 
			{
                logger.error("BusHandler", "doSendClassDefinitions: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
                logger.error("BusHandler", "doSendClassDefinitions: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.getErrorMessage()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.getErrorName());
        		}
                logger.error("BusHandler", "doSendClassDefinitions: ErrorReplyBusException problem with request, to string: "+(e == null ? "-" : e.toString()));
            } 
			catch (BusException e)
			{
                logger.error("BusHandler", "doSendClassDefinitions: PROBLEM "+(e == null ? "-" : e.toString()));
            }
        }
	}

    /**
     * Needs a proxy built earlier by another sender. It never creates one and does not look at
     * groupManager.
     */
    private void doSendShowScreen(int screenId)
	{
        logger.info("BusHandler", "doSendShowScreen");
		try
        {
        	if (false) throw new ErrorReplyBusException("", null);
        	
        	logger.info("BusHandler", "doSendShowScreen: mSimpleInterface is "+(simpleInterface == null? "" : "NOT ")+"NULL");
			if (simpleInterface != null)
	        {
	            // create the message
	        	simpleInterface.ShowScreen(screenId);
	        }
	        else
	        {
	            logger.error("BusHandler", "doSendShowScreen: mSimpleInterface is NULL!!");
	        }
		}
        catch (UndeclaredThrowableException e)
        {
            logger.error("BusHandler", "doSendShowScreen: mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
        }
		catch (ErrorReplyBusException e) 
		{
            logger.error("BusHandler", "doSendShowScreen: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
            logger.error("BusHandler", "doSendShowScreen: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.getErrorMessage()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.getErrorName());
	            logger.error("BusHandler", "doSendShowScreen: ErrorReplyBusException problem with request, name: "+e.getErrorName());
	            logger.error("BusHandler", "doSendShowScreen: ErrorReplyBusException problem with request, status: "+e.getErrorStatus());
    		}
        } 
		catch (BusException e)
		{
            logger.error("BusHandler", "doSendShowScreen: PROBLEM "+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
        }
        logger.debug("BusHandler", "doSendShowScreen done");
    }

	/**
	 * Runs on the handler after the receive thread posts 148, and reads the three keys that
	 * signalSenderFileReceived2 wrote. A proxy is built toward the sender only when none is
	 * cached.
	 */
	private void doSendFileReceived2(Message msg)
	{
		logger.info("BusHandler", "doSendFileReceived("+msg+") mGroupManager is NULL? "+(groupManager == null));
        if (groupManager != null)
        {
            Bundle payload = msg.getData();
            String peerId = payload.getString("file.sender");
            String filePath = payload.getString("file.path");
            // getLong returns 0 if "file.size" is absent, and that 0 would be sent to the peer.
            long fileSize = payload.getLong("file.size");
    	    logger.info("BusHandler", "doSendFileReceived() peerId="+peerId+" of group "+activeGroupName);
    	    logger.info("BusHandler", "doSendFileReceived() filePath="+filePath+", fileSize="+fileSize);
     		try 
			{
	        	if (false) throw new ErrorReplyBusException("", null);
 	        	
	        	if (simpleInterface == null)
	        	{
			        simpleInterface = groupManager.a(
			        		peerId,
			        		activeGroupName, 
			                "/SimpleService", 
			                SimpleInterface.class );
	        	}
	        	if (simpleInterface != null)
	        	{
	        		// create the message and send it
	        		simpleInterface.FileReceived(filePath, fileSize);
	        	}
	        	else
	        	{
		            logger.error("BusHandler", "doSendFileReceived: mSimpleInterface is NULL!!");
	        	}
			}
        	catch (UndeclaredThrowableException e)
        	{
                logger.error("BusHandler", "doSendFileReceived: mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.toString());
        		}
        	}
			catch (ErrorReplyBusException e) 
			{
                logger.error("BusHandler", "doSendFileReceived: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
                logger.error("BusHandler", "doSendFileReceived: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.getErrorMessage()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.getErrorName());
                    logger.error("BusHandler", "doSendFileReceived: ErrorReplyBusException problem with request, name: "+e.getErrorName());
                    logger.error("BusHandler", "doSendFileReceived: ErrorReplyBusException problem with request, status: "+e.getErrorStatus());
        		}
            } 
			catch (BusException e)
			{
                logger.error("BusHandler", "doSendFileReceived: PROBLEM ["+filePath+","+fileSize+"] "+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.toString());
        		}
            }
        }
    }

    /**
     * Sends BeginTransfer with this device's group name over the cached proxy only. The peer's 1
     * or -1 reply is not read.
     */
    private void doSendBeginTransfer(String myGroupName)
	{
        logger.info("BusHandler", "doSendBeginTransfer");
		try
        {
        	if (false) throw new ErrorReplyBusException("", null);
        	
        	logger.info("BusHandler", "doSendBeginTransfer: mSimpleInterface is "+(simpleInterface == null? "" : "NOT ")+"NULL");
			if (simpleInterface != null)
	        {
	            // create the message and send it
	        	simpleInterface.BeginTransfer(myGroupName);
	        }
	        else
	        {
	            logger.error("BusHandler", "doSendBeginTransfer: mSimpleInterface is NULL!!");
	        }
		}
        catch (UndeclaredThrowableException e)
        {
            logger.error("BusHandler", "doSendBeginTransfer: mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
        }
		catch (ErrorReplyBusException e) 
		{
            logger.error("BusHandler", "doSendBeginTransfer: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
            logger.error("BusHandler", "doSendBeginTransfer: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.getErrorMessage()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.getErrorName());
                logger.error("BusHandler", "doSendBeginTransfer: ErrorReplyBusException problem with request, name: "+e.getErrorName());
                logger.error("BusHandler", "doSendBeginTransfer: ErrorReplyBusException problem with request, status: "+e.getErrorStatus());
    		}
        } 
		catch (BusException e)
		{
            logger.error("BusHandler", "doSendBeginTransfer: PROBLEM ["+myGroupName+"] "+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
        }
        logger.debug("BusHandler", "doSendBeginTransfer done");
    }
  

	/**
	 * The local transfer is marked cancelled with 3 before the peer is told, so local loops stop
	 * even if groupManager is null or the remote call fails. With no cached proxy, one is built
	 * toward getCurrentPeerId2. An ErrorReplyBusException is only logged here and is not passed to
	 * onError.
	 */
	private void doSendCancelTransfer()
	{
	    logger.info("BusHandler", "doSendCancelTransfer: mSimpleInterface is NULL? "+(simpleInterface == null)+", mGroupManager is NULL? "+(groupManager == null));
        transferStatus = 3;
        if (groupManager != null)
        {
     		try 
			{
	        	if (false) throw new ErrorReplyBusException("", null);
 	        	
	        	if (simpleInterface == null)
	        	{
	        		String targetDeviceName = getCurrentPeerId2();
			        simpleInterface = groupManager.a(
			        		targetDeviceName,
			        		activeGroupName, 
			                "/SimpleService", 
			                SimpleInterface.class );
	        	}
	        	if (simpleInterface != null)
	        	{
	        		// create the message and send it
			        logger.debug("BusHandler", "doSendCancelTransfer: mSimpleInterface.CancelTransfer");
	        		simpleInterface.CancelTransfer();
	        	}
	        	else
	        	{
		            logger.error("BusHandler", "doSendCancelTransfer: mSimpleInterface is NULL!!");
	        	}
			}
        	catch (UndeclaredThrowableException e)
        	{
                logger.error("BusHandler", "doSendCancelTransfer: mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.toString());
        		}
        	}
			catch (ErrorReplyBusException e) 
			{
                logger.error("BusHandler", "doSendCancelTransfer: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
                logger.error("BusHandler", "doSendCancelTransfer: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.getErrorMessage()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
                    logger.error("BusHandler", "doSendCancelTransfer: ErrorReplyBusException problem with request, name: "+e.getErrorName());
                    logger.error("BusHandler", "doSendCancelTransfer: ErrorReplyBusException problem with request, status: "+e.getErrorStatus());
        		}
            } 
			catch (BusException e)
			{
                logger.error("BusHandler", "doSendCancelTransfer: PROBLEM "+(e == null ? "-" : e.toString()));
    			if ((peerGroupCallback != null) && (e != null))
        		{
    				peerGroupCallback.onError(e.toString());
        		}
            }
        }
    }
	
	/**
	 * Runs on the handler after the receive thread posts 142, whatever the transfer status. With
	 * no cached proxy, one is built toward the message's "file.sender". The current peer id is
	 * worked out only for the log line.
	 */
	private void doSendEndOfTransfer2(Message msg)
	{
		logger.debug("BusHandler", "doSendEndOfTransfer("+msg+")");
		try 
		{
        	if (false) throw new ErrorReplyBusException("", null);

        	if (simpleInterface == null && msg != null)
        	{
        		String peerId = getCurrentPeerId2();
        		String sender = getBundleString(msg, "file.sender");
    			logger.error("BusHandler", "doSendEndOfTransfer peer passed in: "+sender+", current peer id: "+peerId);
    			if (sender != null)
    			{
	        		simpleInterface = groupManager.a(
	        				sender,
			        		activeGroupName, 
			                "/SimpleService", 
			                SimpleInterface.class );
    			}
    			else
    			{
	    			logger.error("BusHandler", "doSendEndOfTransfer: peerId is NULL");
    			}
        	}
			if (simpleInterface != null)
	        {
	            // send the end of transfer message to the peer
	        	simpleInterface.EndTransfer();
				logger.error("BusHandler", "doSendEndOfTransfer: sent");
	        }
	        else
	        {
	            logger.error("BusHandler", "doSendEndOfTransfer: mSimpleInterface is NULL!!");
	        }
		}
    	catch (UndeclaredThrowableException e)
    	{
            logger.error("BusHandler", "doSendEndOfTransfer mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
    	}
		catch (ErrorReplyBusException e) 
		{
            logger.error("BusHandler", "doSendEndOfTransfer: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
            logger.error("BusHandler", "doSendEndOfTransfer: ErrorReplyBusException problem with request, message: "+(e == null ? "-" : e.getErrorMessage()));
			if ((peerGroupCallback != null) && (e != null))
    		{
                logger.error("BusHandler", "doSendEndOfTransfer: ErrorReplyBusException problem with request, name: "+e.getErrorName());
                logger.error("BusHandler", "doSendEndOfTransfer: ErrorReplyBusException problem with request, status: "+e.getErrorStatus());
    		}
        } 
		catch (BusException e)
		{
            logger.error("BusHandler", "doSendEndOfTransfer: PROBLEM "+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
        }
    }
	
    /**
     * Send the transfer object to the peer as a ping message.
     * 
     * @param message
     * @return Returns true if the ping was sent. Otherwise false.
     */
    public boolean sendTransferObject2(final TransferObject message)
    {
        // Runs on the caller's thread. It returns true only when the peer's Ping returned
        // something other than -1. The peer returns 1 when its callback exists and -1 otherwise,
        // so false covers a missing proxy, a thrown error, and a peer without a callback. Example:
        // proxy set, peer callback set, reply 1, result true.
        int status = -1;
		try
        {
            if (false) throw new ErrorReplyBusException("", null);
       	
        	if (simpleInterface != null)
        	{
	        	String messageString = message.serialize();
	        	logger.info("BusHandler", "sendTransferObject: size="+messageString.length());
	            // create the message
	        	status = simpleInterface.Ping( messageString );
        	}
        	else
        	{
	            logger.error("BusHandler", "sendTransferObject: mSimpleInterface is NULL!!");
	        	status = -1;
        	}
        }
		catch (UndeclaredThrowableException e)
		{
            logger.error("BusHandler", "sendTransferObject: mPeerGroupManagerInterface="+peerGroupCallback+", err:"+(e == null ? "-" : e.toString()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.toString());
    		}
			status = -1;
		}
		catch (ErrorReplyBusException e) 
		{
            logger.error("BusHandler", "sendTransferObject: ErrorReplyBusException problem with request: "+(e == null ? "-" : e.toString()));
            logger.error("BusHandler", "sendTransferObject: ErrorReplyBusException problem with ping, message: "+(e == null ? "-" : e.getErrorMessage()));
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.getErrorName());
	            logger.error("BusHandler", "sendTransferObject: ErrorReplyBusException problem with ping, name: "+e.getErrorName());
	            logger.error("BusHandler", "sendTransferObject: ErrorReplyBusException problem with ping, status: "+e.getErrorStatus());
    		}
			status = -1;
        } 
		catch (BusException e)
		{
            // The message is serialized again for this log line, so its full text appears in the
            // error.
            logger.error("BusHandler", "sendTransferObject() PROBLEM with PING ("+message.serialize()+"): "+(e == null ? "-" : e.toString()));
			
			if ((peerGroupCallback != null) && (e != null))
    		{
				peerGroupCallback.onError(e.getMessage());
    		}
			status = -1;
        }
        
        return status != -1;
    }

    /**
     * Find the peer id of the other participant of the active group; if there is none, the
     * host peer id of the active group is returned.
     */
    private String getCurrentPeerId2()
    {
    	// Walks every participant and keeps the last one that is not this device, so with several
    	// other peers the last one listed wins. With none, the value g gives for the active group
    	// is used. Any exception is logged and the result is null.
    	String peerId = null;
    	logger.info("BusHandler", "getCurrentPeerId() mGroupManager is NULL? "+(groupManager == null));
    	if (groupManager != null)
    	{
    		try
    		{
    			String hostPeerId = groupManager.g(activeGroupName);
    			String myPeerId = groupManager.e();
    			for (String participant : groupManager.e(activeGroupName))
    			{
    				// skip our own peer id
    				if (!participant.equals(myPeerId))
    				{
    					peerId = participant;
    				}
    			}
    			if (peerId == null)
    			{
    				peerId = hostPeerId;
    			}
    		}
    		catch (Exception e)
    		{
    			logger.error("BusHandler", "getCurrentPeerId: problem "+e.toString());
    		}
    	}
    	return peerId;
    }

	/**
	 * Works out the available groups minus the hosted and joined ones. The result is only logged
	 * and is not stored or returned.
	 */
	private void updatePingGroupList2()
    {
		if (groupManager == null)
		{
	        logger.error("BusHandler", "DISCOVERY updatePingGroupList() NO PeerGroupManager!");
		}
		else
		{
	        List<String> availableGroups = groupManager.b();
	        logger.info("BusHandler", "updatePingGroupList: DISCOVERY availableGroups "+availableGroups);
	        List<String> hostedGroups = groupManager.c();
	        logger.info("BusHandler", "updatePingGroupList: DISCOVERY hostedGroups "+hostedGroups);
	        List<String> joinedGroups = groupManager.d();
	        logger.info("BusHandler", "updatePingGroupList: DISCOVERY joinedGroups "+joinedGroups);

	        // remove the hosted and joined groups from the available groups
	        availableGroups.removeAll(hostedGroups);
	        availableGroups.removeAll(joinedGroups);
	        logger.info("BusHandler", "updatePingGroupList: DISCOVERY availableGroups after cleanup: "+availableGroups);
		}
    }

    /**
     * List all available groups that this device has discovered.
     */
    public ArrayList<String> listAvailableGroups()
    {
        logger.info("BusHandler", "listAvailableGroups: mGroupManager="+groupManager);
        // Before initialize or after doDisconnect2, an empty list is returned instead of null, so
        // callers can iterate without a check.
        return (groupManager == null) 
        			? new ArrayList<String>(0) 
        			: groupManager.b();

    }

    /**
     * List all groups hosted by this application instance.
     */
    public ArrayList<String> listHostedGroups()
    {
        logger.info("BusHandler", "listHostedGroups: mGroupManager= "+groupManager);
    	// Same empty-list fallback as listAvailableGroups when there is no manager.
    	return (groupManager == null) 
    			? new ArrayList<String>(0) 
    			: groupManager.c();
    }

    /**
     * List all groups joined by this application instance.
     */
    public ArrayList<String> listJoinedGroups()
    {
        logger.info("BusHandler", "listJoinedGroups: mGroupManager= "+groupManager);
    	// Same empty-list fallback when there is no manager; with one, this is the list also tried
    	// first by getCurrentSessionId2.
    	return (groupManager == null) 
    			? new ArrayList<String>(0) 
    			: groupManager.d();
    }
    
    /**
     * Get my peers of the specified group in the form of their peer ids.
     * 
     * @param groupName The name of the group to retrieve peers for
     * @return A list of peers in group groupName
     */
    public ArrayList<String> getParticipants2(String groupName)
    {
        logger.info("BusHandler", "getParticipants("+groupName+") mGroupManager= "+groupManager);
    	// Same empty-list fallback when there is no manager, so a null groupManager reads as a
    	// group with no participants.
    	return (groupManager == null) 
        			? new ArrayList<String>(0) 
        			: groupManager.e(groupName);
    }

    public String getMyPeerId()
    {
    	// This getter has no null check, so it must only be called while groupManager is set.
    	return groupManager.e();
    }
    
    public String getPeerName()
    {
    	// "UNKNOWN" is returned while there is no manager.
    	return (groupManager == null) 
        	? "UNKNOWN" 
    	    : groupManager.f();
    }
    
    
    /**
     * Returns null for a null message, a null Bundle or an absent key, rather than throwing.
     */
    private String getBundleString(Message m, String key)
    {
    	String result = null;
    	if (m != null)
    	{
            Bundle payload = m.getData();
            if (payload != null)
            {
	            if (payload.containsKey(key))
	            {
		            result = payload.getString(key);
	            }
            }
    	}
    	return result;
    }

	/* Bus Object */
 	class SimpleService implements SimpleInterface, BusObject 
 	{
 		/**
 		 * This call has no effect on this side and returns nothing to the caller.
 		 */
 		@Override
		@BusMethod
 		public void WakeUp()
 		{
 			
 		}
		/**
		 * Called by a peer. A picture id of -1 means no match and is reported as onPeerConnected;
		 * any other id goes to onPictureSelected. Returns 1 once the callback is told, and -1 when
		 * there is no manager or no callback. The sender id comes from g with no argument.
		 */
		@Override
 		@BusMethod
		public int StartPicturePairing(String senderName, int selectedPictureId)
		{
			int status = -1;
	        if (groupManager == null)
	        {
	            logger.error("BusHandler", "StartPicturePairing() NO PeerGroupManager!");
	        }
	        else
	        {
	        	String senderPeerId = groupManager.g();
	            logger.debug("BusHandler", "StartPicturePairing("+senderName+") selectedPictureId="+selectedPictureId+", senderPeerId="+senderPeerId);
				if (peerGroupCallback != null)
				{
					if (selectedPictureId == -1)
					{
						// No Match
						peerGroupCallback.onPeerConnected(senderName, senderPeerId);
					}
					else
					{
						// Match
						peerGroupCallback.onPictureSelected(senderName, senderPeerId, selectedPictureId);
					}
			    	status = 1;
				}
	        }
			return status;
		}
 	    
		/**
		 * Returns 1 whenever the callback exists, even if getting the peer id or the callback call
		 * threw, since that exception is only printed. Without a callback it returns -1.
		 */
		@Override
 		@BusMethod
		public int CompletePicturePairing(int selectedPictureId)
		{
			int status = -1;
            logger.error("BusHandler", "CompletePicturePairing("+selectedPictureId+") DISCOVERY mPeerGroupManagerInterface="+peerGroupCallback);
			if (peerGroupCallback != null)
			{

				logger.debug("BusHandler", "CompletePicturePairing: DISCOVERY mGroupManager="+groupManager);
				logger.debug("BusHandler", "CompletePicturePairing: DISCOVERY mGroupManager found groups: "+groupManager.b());
				logger.debug("BusHandler", "CompletePicturePairing: DISCOVERY mGroupManager joined groups: "+groupManager.d());
				logger.debug("BusHandler", "CompletePicturePairing: DISCOVERY mGroupManager hosted groups: "+groupManager.c());
				try
				{
		        	String peerId = groupManager.g();
		            logger.debug("BusHandler", "CompletePicturePairing: DISCOVERY senderPeerId="+peerId+", selectedPictureId="+selectedPictureId);
		            peerGroupCallback.onPicturePairingCompleted(peerId, selectedPictureId);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		    	status = 1;
			}
			
			return status;
		}
		
		/**
		 * Returns 1 after forwarding the sender's group name, or -1 with no callback. The sender's
		 * doSendBeginTransfer does not read this value.
		 */
		@Override
 		@BusMethod
		public int BeginTransfer(String senderName)
		{
			int status = -1;
            logger.error("BusHandler", "BeginTransfer mPeerGroupManagerInterface="+peerGroupCallback);
			if ((peerGroupCallback != null))
			{
				peerGroupCallback.onBeginTransfer(senderName);
				status = 1;
			}
			return status;
		}
		
		/**
		 * Only forwards to the callback. It does not change transferStatus on this side, unlike
		 * doSendCancelTransfer on the sending side.
		 */
		@Override
 		@BusMethod
	    public int CancelTransfer()
		{
			int status = -1;
            logger.error("BusHandler", "CancelTransfer mPeerGroupManagerInterface="+peerGroupCallback);
       	  	if ((peerGroupCallback != null))
			{
                logger.error("BusHandler", "CancelTransfer mPeerGroupManagerInterface.didReceiveTransferCancel");
       	  		peerGroupCallback.didReceiveTransferCancel();
				status = 1;
			}
			return status;
		}
		
		/**
		 * After forwarding, any end-of-transfer 142 messages still queued on this handler are
		 * removed. Without a callback nothing is removed and -1 is returned.
		 */
		@Override
 		@BusMethod
	    public int EndTransfer()
		{
            logger.error("BusHandler", "EndTransfer() sTransferStatus="+transferStatus +", mPeerGroupManagerInterface="+peerGroupCallback);
        	int status = -1;
       	  	if (peerGroupCallback != null)
			{
       	  		peerGroupCallback.onEndTransfer();
       	  		removeMessages(142);
		    	status = 1;
			}

	        return status;
		}
        

		/**
		 * Messages from both sendPing and sendTransferObject2 on the peer arrive here. A return of
		 * 1 is what makes the peer's sendTransferObject2 report true.
		 */
		@Override
 		@BusMethod
		public int Ping(String message)
		{
			int status = -1;
			if ((peerGroupCallback != null))
			{
				peerGroupCallback.onPing(message);
				// success
				status = 1;
			}
			return status;
		}
		
		/**
		 * The peer sends its definitions and gets back whatever the callback's
		 * exchangeClassDefinitions returns, or null with no callback. This is the reply
		 * doSendClassDefinitions waits for on the other side.
		 */
		@Override
		@BusMethod
		public String ExchangeClassDefinitions(String remoteDefinitions)
		{
			String definitions = null;
            logger.debug("BusHandler", "ExchangeClassDefinitions mPeerGroupManagerInterface is null? "+(peerGroupCallback == null ? "YES" : "NO"));
        	if (peerGroupCallback != null)
            {
        		definitions = peerGroupCallback.exchangeClassDefinitions(remoteDefinitions);
   	            logger.debug("BusHandler", "ExchangeClassDefinitions got remote, now return local");
        	}

			return definitions;
		}

		/**
		 * Returns 1 once the screen id is forwarded, or -1 with no callback.
		 */
		@Override
		@BusMethod
		public int ShowScreen(int messageType)
		{
			int status = -1;
			if ((peerGroupCallback != null))
			{
		    	peerGroupCallback.showScreen(messageType);
				// success
				status = 1;
			}
			return status;
		}
		
		/**
		 * With no callback this answers false, the same as a file that does not exist.
		 */
		@Override
		@BusMethod
		public boolean DoesFileExist(String name, long fileSize)
		{
			return (peerGroupCallback != null) 
						? peerGroupCallback.doesFileExist(name, fileSize)
						: false;
		}
	
		/**
		 * Arrives from the receiver's doSendFileReceived2 after each file, including files the
		 * receiver already had locally, with the path and size the receiver announced.
		 */
		@Override
		@BusMethod
	    public int FileReceived(String name, long fileSize)
		{
			int status = -1;
            logger.info("BusHandler", "FileReceived("+name+","+fileSize+") mPeerGroupManagerInterface="+peerGroupCallback);
			if ((peerGroupCallback != null))
			{
				peerGroupCallback.onFileReceived(name, fileSize);
				// success
				status = 1;
			}
			return status;
		}


 	}
}
