/*
 * Sends and receives device photos for a peer-to-peer transfer. On the sending side, doP2PTransfer
 * reads one row per file path from the external image store, packs its columns into a JSON-backed
 * JioPhotoObject, replicates it, and queues the path in mFilesToTransfer before announceFiles;
 * handleFileConfirmed later drains that list. On the receiving side, handleObjectReceived records
 * in mFilePathMap where the sender's path should land under DCIM, optionally writing an embedded
 * bitmap, and handleFileReceived then moves the downloaded file there. mFilePathMap is shared by
 * these two receive callbacks under a lock on this, so a file is relocated only if its object
 * arrived first.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;

import com.zenlerio.jio.jiocore.JioDataClassConstants;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioPhotoObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class JioPhotoManager extends JioMediaManager{

	private static final Logging LOG = Logging.getInstance();
	
	private static final String TAG = "JioPhotoManager";
	
    private static final String CLASS_LABEL = "Photos";
    private static final int CLASS_TYPE = 13;	
    private static final int CLASS_VERSION = 1;
    
    /**
     * Root used both to strip sender paths down to relative album paths and to rebuild them on the
     * receiver; isInsidePhotoDir confines every saved file to it.
     */
    private static final File PHOTO_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	private static final int[] SUPPORTED_DATA_TYPES = { CLASS_TYPE };
	@Override
	public int[] getSupportedDataTypes() { return SUPPORTED_DATA_TYPES; }

    
    @Override
	public int classType() {
		return CLASS_TYPE;
	}

	@Override
	public int classVersion() {
		return CLASS_VERSION;
	}

	@Override
	public String classLabel() {
		return CLASS_LABEL;
	}
	     	
	/**
	 * Counts every received-file callback except status 12, including missing downloads, and is
	 * compared with mClassItemsTotal to detect class completion.
	 */
	private int mClassItemsProcessed = 0;
	/**
	 * Counts only files that actually arrived or were confirmed with a real size.
	 */
	private int mClassItemsTransferred = 0;
	private long mBytesTransferred = 0;
	
	@Override
	public void reset()
	{
		// Logs the old counts before clearing them; completion is detected by equality with
		// mClassItemsTotal, so a stale processed count would miss or mistime that signal.
		LOG.d(TAG, "RESET TRANSFER was " + "mClassItemsTransferred=" + mClassItemsTransferred + ", mBytesTransferred=" + mBytesTransferred);
		mClassItemsTransferred = 0;
		mBytesTransferred = 0;
		mClassItemsProcessed = 0;
	}	
	
	@Override
	public void initItemCountAsync(DataManagerListener listener)
    {
		// Counting is delegated to the inherited initMediaContentLevels over the same external
		// image URI that doP2PTransfer queries.
		initMediaContentLevels(TAG, Images.Media.EXTERNAL_CONTENT_URI, CLASS_TYPE, listener);
	}
	
	@Override
	protected void doP2PTransfer()
	{
		long time1 = System.nanoTime();
		LOG.d(TAG, "TX doP2PTransfer() BEGIN");
		// Cleared so a cancel (3) or error (4) left from an earlier run does not stop the loop
		// below at its first row.
		mTransferStatus = 0;
		
		Cursor photoExtCur = null;
		
		try 
		{
			// The selection closes the WHERE clause early to group results by file path
			photoExtCur = sContext.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, 
					JioDataClassConstants.PHOTO_PROJECTION, "_data IS NOT NULL) GROUP BY (_data", null, null);
			
			// A null or empty cursor skips replication and announceFiles entirely, so nothing is
			// announced.
			if(photoExtCur != null && photoExtCur.getCount() > 0)
			{
				LOG.i(TAG, "photo count: " + photoExtCur.getCount());
				
				JioReplicationClient repClient = JioReplicationClient.getInstance();
				// Drops path mappings left from an earlier session before a new one starts.
				mFilePathMap.clear();
				mDataManagerInterface.transferClassStatus(CLASS_TYPE, "");
				
				while(photoExtCur.moveToNext())
				{
					// Checked per row, so photos queued before the cancel are still announced
					// below.
					if(mTransferStatus == 3) {
						LOG.i(TAG, "transfer is cancelled");
						break;
					}
					
					try
					{
						String filePath = getString(photoExtCur, Images.Media.DATA);
						// Strips the DCIM prefix, so /storage/emulated/0/DCIM/Camera/a.jpg becomes
						// /Camera/a.jpg and its parent /Camera is sent as album.name; paths
						// outside DCIM keep their full form.
						String relativeFilePath = filePath.replace(PHOTO_DIR.getAbsolutePath(), "");
						
						File file = new File(relativeFilePath);
						String filename = file.getName();
						String directory = file.getParent();
						
						// Every column is sent as a string, numeric ones included; the receiver
						// parses size back with Long.parseLong.
						String size = getString(photoExtCur, Images.Media.SIZE);
						String displayName = getString(photoExtCur, Images.Media.DISPLAY_NAME);
						String title = getString(photoExtCur, Images.Media.TITLE);
						String mimeType = getString(photoExtCur, Images.Media.MIME_TYPE);
						
						String dateAdded = getString(photoExtCur, Images.Media.DATE_ADDED);
						String dateModified = getString(photoExtCur, Images.Media.DATE_MODIFIED);
						String bucketDisplayName = getString(photoExtCur, Images.Media.BUCKET_DISPLAY_NAME);
						String bucketId = getString(photoExtCur, Images.Media.BUCKET_ID);
						
						String dateTaken = getString(photoExtCur, Images.Media.DATE_TAKEN);
						String description = getString(photoExtCur, Images.Media.DESCRIPTION);
						String isPrivate = getString(photoExtCur, Images.Media.IS_PRIVATE);
						
						String latitude = getString(photoExtCur, Images.Media.LATITUDE);
						String longitude = getString(photoExtCur, Images.Media.LONGITUDE);
						
						String miniThumbMagic = getString(photoExtCur, Images.Media.MINI_THUMB_MAGIC);
						String orientation = getString(photoExtCur, Images.Media.ORIENTATION);
						String picasaId = getString(photoExtCur, Images.Media.PICASA_ID);
						
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("media.filepath", filePath);
						jsonObject.put("album.name", directory);
						jsonObject.put("media.filename", filename);
						jsonObject.put("media.title", title);
						jsonObject.put("media.displayname", displayName);
						jsonObject.put("media.mimetype", mimeType);
						
						jsonObject.put("media.size", size);
						jsonObject.put("media.date.added", dateAdded);
						jsonObject.put("media.date.modified", dateModified);
						
						jsonObject.put("photo.date.taken", dateTaken);
						jsonObject.put("photo.description", description);
						jsonObject.put("photo.private", isPrivate);
						
						jsonObject.put("photo.latitude", latitude);
						jsonObject.put("photo.longitude", longitude);
						
						jsonObject.put("photo.orientation", orientation);
						jsonObject.put("photo.picasa.id", picasaId);
						jsonObject.put("photo.minithumb.magic", miniThumbMagic);
						
						jsonObject.put("photo.bucket.displayname", bucketDisplayName);
						jsonObject.put("photo.bucket.id", bucketId);
						
						JioPhotoObject jioPhoto = new JioPhotoObject(jsonObject);
						// Only photos whose metadata replicates successfully have their files
						// queued for the later file transfer.
						if(repClient.replicate(jioPhoto)) {
							mFilesToTransfer.add(filePath);
						}
						
						LOG.i(TAG, "there are now " + mFilesToTransfer.size() + " files to transfers");
					}
					catch(Exception x) 
					{
						// A failure on one row is logged and skipped so the remaining photos still
						// replicate.
						LOG.e(TAG, "problem transferring photo file: " + x.toString() + ", mTransferStatus was " + mTransferStatus);
					}
				}
				
				// Closed before announceFiles so the cursor is not held during file transfer, and
				// nulled so the finally block does not close it again.
				photoExtCur.close(); photoExtCur = null;
				
				LOG.i(TAG, "replication done, now transfer files.");
				announceFiles("PHOTO REPLICATION");				
			}		
		}
		catch(Exception x) 
		{
			LOG.e(TAG, "doP2PTransfer() Problem with transferring photos: " + x.toString() + ", mTransferStatus was " + mTransferStatus);
			// Any failure outside the per-row handler marks the class as errored with status 4.
			mTransferStatus = 4;
		}
		finally
		{
			if(photoExtCur != null && !photoExtCur.isClosed()) photoExtCur.close();
		}
		
		long time3 = System.nanoTime();
		LOG.i(TAG, "doP2PTransfer() DONE time taken: " + (time3-time1)/1000000000 + "mS, " + "mTransferStatus is " + mTransferStatus);		
	}
	
	@Override
	public void handleObjectReceived(JioTransferObject transferObject)
	{
		// Reports an empty-string status on every received object; a null status is used elsewhere
		// to mark the class finished.
		mDataManagerInterface.transferClassStatus(CLASS_TYPE, "");
		
		JioPhotoObject jioPhoto = (JioPhotoObject) transferObject;
		savePhoto(jioPhoto);
	}	
	
	
	private void savePhoto(JioPhotoObject jioPhoto)
	{
		String oldFilePath = jioPhoto.getFilepath();
		String directory = jioPhoto.getDirectory();
		String filename = jioPhoto.getFilename();
		
		String title = jioPhoto.getTitle();
		String displayName = jioPhoto.getDisplayName();
		String mimeType = jioPhoto.getMimeType();
		
		String size = jioPhoto.getSize();
		String dateAdded = jioPhoto.getDateAdded();
		String dateModified = jioPhoto.getDateModified();
		
		String dateTaken = jioPhoto.getDateTaken();
		String description = jioPhoto.getDescription();
		boolean isPrivate = jioPhoto.isPrivate();
		
		String latitude = jioPhoto.getLatitude();
		String longitude = jioPhoto.getLongitude();
		String miniThumbMagic = jioPhoto.getMiniThumbMagic();
		
		String orientation = jioPhoto.getOrientation();
		String picasaId = jioPhoto.getPicasaId();
		
		Bitmap embeddedImage = jioPhoto.getEmbeddedImage();
		
		// Fallbacks: a missing display name becomes the current time in milliseconds plus .jpg,
		// e.g. 1700000000000.jpg, a missing directory puts the file directly in DCIM, and a
		// missing filename reuses the display name.
		if(displayName == null)
			displayName = System.currentTimeMillis() + ".jpg";
		if(directory == null)
			directory = "/";
		
		File newFileDir = new File(PHOTO_DIR, directory);	// Storage location on the NEW device
		
		if(filename == null)
			filename = displayName;
				
		File newFile = new File(newFileDir, filename);
		// Directory and filename come from the sender, so a name with .. could resolve outside
		// DCIM; such photos are logged and dropped before any mapping, file or MediaStore row is
		// created.
		if(!isInsidePhotoDir(newFile)) {
			LOG.e(TAG, "savePhoto() directory=" + directory + ", filename=" + filename + " is outside " + PHOTO_DIR.getAbsolutePath());
			return;
		}
		String newFilePath = newFile.getAbsolutePath();
		
		LOG.i(TAG, "savePhoto() oldFilePath=" + oldFilePath + ", newFilePath=" + newFilePath);
		
		synchronized (this) {
			// Use mFilePathMap to map the temporary download location to its final location on this device
			// After download, handleFileReceived() will move the files
			mFilePathMap.put(oldFilePath, newFilePath);
		}
		
		if(embeddedImage != null)
		{
			long fullPhotoSize = Long.parseLong(size);
			// The bitmap is written straight to the final path; passing the sender's full size
			// lets saveImageToFile tell a reduced preview from the whole image.
			saveImageToFile(embeddedImage, newFile, fullPhotoSize);
		}
		
		// The MediaStore row is written now and points at newFilePath, before handleFileReceived
		// moves the full file into place.
		ContentValues values = new ContentValues();
		values.put(Images.Media.DATA, newFilePath);
		values.put(Images.Media.DISPLAY_NAME, displayName);
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.MIME_TYPE, mimeType);
		
		values.put(Images.Media.SIZE, size);
		values.put(Images.Media.DATE_ADDED, dateAdded);
		values.put(Images.Media.DATE_MODIFIED, dateModified);
		
		values.put(Images.Media.DATE_TAKEN, dateTaken);
		values.put(Images.Media.DESCRIPTION, description);
		values.put(Images.Media.IS_PRIVATE, isPrivate);
		
		values.put(Images.Media.LATITUDE, latitude);
		values.put(Images.Media.LONGITUDE, longitude);
		
		values.put(Images.Media.ORIENTATION, orientation);
		
		values.put(Images.Media.PICASA_ID, picasaId);
		values.put(Images.Media.MINI_THUMB_MAGIC, miniThumbMagic);
		
		Uri photoUri = Images.Media.EXTERNAL_CONTENT_URI;
		upsertMedia(photoUri, values);

		LOG.i(TAG, "savePhoto() DONE");
	}
	
	@Override
	public void handleFileProgress(long transferedFileSize)
	{
		super.handleFileProgress(CLASS_TYPE, transferedFileSize);
	}

	@Override
	public void handleFileConfirmed(String filePath, long fileSize)
	{
		LOG.i(TAG, "handleFileConfirmed(" + filePath + "," + fileSize + ") are we waiting on files? mWaitThread=" + mWaitThread);
		// The path leaves the pending list and joins the done list even when fileSize is -1, but
		// only a real size counts as an item and toward byte progress.
		if(mFilesToTransfer.contains(filePath)) mFilesToTransfer.remove(filePath);
		mFilesTransferred.add(filePath);
		
		if(fileSize == -1) return;
		
		mClassItemsTransferred++;
		LOG.d(TAG, "handleFileConfirmed() we have sent " + mClassItemsTransferred + " of " + mClassItemsTotal + " items");
		LOG.i(TAG, "handleFileConfirmed() there are now " + mFilesToTransfer.size() + " files left");
		LOG.i(TAG, "handleFileConfirmed() there are now " + mFilesTransferred.size() + " files done");

		mDataManagerInterface.transferCompleteforFile(CLASS_TYPE, fileSize);

		// An empty pending list sends a null status, marking sending for this class as finished.
		if(mFilesToTransfer.size() == 0)
		{
			mDataManagerInterface.transferClassStatus(CLASS_TYPE, null);
		}
	}
	
	@Override
	public void handleFilesConfirmed()
	{
		LOG.i(TAG, "handleFilesConfirmed()");
		// Uses the same label that doP2PTransfer passed to announceFiles.
		super.handleFilesConfirmed(CLASS_TYPE, "PHOTO REPLICATION");
	}
	
	@Override
	public void handleFileSent(String filePath, byte[] transID, long filesize, int status)
	{
		LOG.d(TAG, "handleFileSent(" + filePath + "," + new String(transID) + "," + filesize + "," + status + ")");
	}
	
	@Override
	public void handleFileReceived(String filePath, byte[] transID, long filesize, int status)
	{
		LOG.e(TAG, "handleFileReceived(" + filePath + ") size=" + filesize + ", status=" + status);
		// Status 12 returns at once, leaving the mapping, counters and downloaded file untouched,
		// so it never counts toward mClassItemsProcessed.
		if (status == 12) {
			return;
		}
		File newFile = null;
		synchronized (this) {
			// remove makes each mapping single-use; a later file with the same sender path finds
			// nothing and is registered where it was downloaded.
			String newFilePath = mFilePathMap.remove(filePath);
			if(newFilePath != null) {
				newFile = new File(newFilePath);
				File newFileDir = newFile.getParentFile();
				// Creates the album folder, e.g. DCIM/Camera, before the move below.
				if(!newFileDir.exists()) newFileDir.mkdirs();
			}
			else {
				LOG.e(TAG, "handleFileReceived(" + filePath + ") does not have a filepath in mFilePathMap!");
			}
		}
		
		// filePath is the sender's original path, resolved under the transfer directory; it is
		// also the key used in mFilePathMap.
		File downloadFile = new File(BusHandler.TRANSFER_DIR, filePath);
		LOG.i(TAG, "handleFileReceived(" + filePath + ") file downloaded to " + downloadFile.getAbsolutePath() + ", mDataManagerInterface=" + mDataManagerInterface);
		
		if(downloadFile.exists())
		{
			mClassItemsTransferred++;
		
			if(mDataManagerInterface != null) {
				mDataManagerInterface.transferClassProgress(CLASS_TYPE, mClassItemsTransferred);
				mDataManagerInterface.transferCompleteforFile(CLASS_TYPE, downloadFile.length());
			}
			
			if(newFile != null)
			{
				boolean moved = true;
				// Equal lengths mean the final file is taken as already in place; otherwise, as
				// when a smaller preview was written, the download replaces it by rename, or by
				// copy if rename fails.
				if(newFile.length() != downloadFile.length())
				{
					// Move the file from temp location to the correct location
					moved = downloadFile.renameTo(newFile) || copyFile(downloadFile, newFile);
				}
				
				boolean newFileLarger = false;
				// Registration is skipped only when the final file exists and is still shorter
				// than the download, e.g. a 40 KB preview left after a failed move of a 2 MB
				// photo.
				if(newFile.exists() && newFile.length() < downloadFile.length()) {
					newFileLarger = true;
				}
				if(!newFileLarger)
					addToMediaStore(newFile, null);
				
				// The download is deleted only after a successful move; otherwise it stays in the
				// transfer directory.
				if(moved && downloadFile.exists()) downloadFile.delete();
				else if(!moved) LOG.e(TAG, "problem moving downloaded file " + downloadFile + " to " + newFile + " - kept in transfer dir");
			}
			else {
				// Without a mapping the file is registered where it was downloaded.
				addToMediaStore(downloadFile, null);
			}
		}
		else {
			LOG.e(TAG, "problem moving downloaded file " + downloadFile + " to " + newFile + " - downloaded file doesn't exist!");
		}

		mClassItemsProcessed++;
		// Because missing downloads are counted too, completion is still signalled when some files
		// fail.
		if(mClassItemsProcessed == mClassItemsTotal)
		{
			LOG.i(TAG, "handleFileReceived() data class completed");
			mDataManagerInterface.transferClassStatus(CLASS_TYPE, null);
			mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE, mTransferStatus);
		}
	}
	
	private static boolean isInsidePhotoDir(File file)
	{
		try {
			String base = PHOTO_DIR.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve .. and symbolic links first; requiring the trailing
			// separator stops a sibling such as DCIM2 from matching the prefix DCIM. A resolution
			// error counts as outside.
			return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	private void saveImageToFile(Bitmap bitmap, File file, long fullImageSize)
	{
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;		
		
		try 
		{
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			
			// Re-encodes as JPEG at quality 100, so the written length need not match the sender's
			// size.
			boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		
			boolean isReducedImage = false;
			// A written file shorter than the sender's size is treated as a reduced preview.
			if(file.length() < fullImageSize) isReducedImage = true; 

			// Only save it to MediaStore if the full image is completely downloaded
			// If a reduced image was embedded, then the full image will be downloaded and the full image
			// will be saved to MediaStore after the full download
			if(compressed && !isReducedImage) {
				addToMediaStore(file, null);
			}
		}
		catch(Exception x) {
			LOG.e(TAG, "Problem saving bitmap " + bitmap + " to " + file.getAbsolutePath() + ": " + x.getLocalizedMessage());
		}
		finally {
			try {
				if(bos != null) { bos.flush(); bos.close(); }
				if(fos != null) { fos.flush(); fos.close(); }
			}
			catch (IOException e) { }
		}
	}	

   
}
