/*
 * Sends videos found in the device's external media store to the peer and receives videos into the
 * public DCIM folder. The sender queries the media store, replicates one metadata object per
 * video, keeps the paths that replicated in mFilesToTransfer and announces them;
 * handleFileConfirmed then removes each path as the peer confirms the file. The receiver maps each
 * incoming metadata object to a local path under VIDEO_DIR in mFilePathMap and upserts its
 * media-store row. When handleFileReceived later gets the file itself, it moves the file from the
 * transfer folder to that path and counts it until mClassItemsTotal is reached. mFilePathMap is
 * read and written inside synchronized (this) blocks, since metadata and file callbacks both use
 * it.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import com.zenlerio.jio.jiocore.JioDataClassConstants;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.objects.JioVideoObject;
import com.zenlerio.jio.jiocore.utils.Logging;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Handles the transfer of Videos
 * 
 */
public class JioVideoManager extends JioMediaManager {

	private final static String CLASS_LABEL = "Videos";
	private final static int CLASS_TYPE = 14;
	private final static int CLASS_VERSION = 1;

	/**
	 * Both the root that relative paths are cut from on send and the base directory for every
	 * received video.
	 */
	private final static File VIDEO_DIR = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	private final static int[] SUPPORTED_DATA_TYPES = { CLASS_TYPE };
	private static final Logging LOG = Logging.getInstance();
	private final static String TAG = "JioVideoManager";

	/**
	 * Counts received files, including ones whose staged copy was missing, and drives the class
	 * completion check.
	 */
	private int mClassItemsProcessed = 0;

	private int mClassItemsTransferred = 0;

	private long mBytesTransferred = 0;

	@Override
	public int[] getSupportedDataTypes() {
		return SUPPORTED_DATA_TYPES;
	}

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
	 * Only clears counters; mTransferStatus, mClassItemsTotal and the file lists are left as they
	 * are.
	 */
	public void reset() {
		LOG.d(TAG, "RESET TRANSFER was mClassItemsTransferred="
				+ mClassItemsTransferred + ", mBytesTransferred="
				+ mBytesTransferred);
		mClassItemsTransferred = 0;
		mBytesTransferred = 0;
		mClassItemsProcessed = 0;
	}

	@Override
	public void initItemCountAsync(DataManagerListener listener) {
		initMediaContentLevels(TAG, Video.Media.EXTERNAL_CONTENT_URI,
				CLASS_TYPE, listener);
	}

	/**
	 * Replicates only metadata here; the file bytes go later through the announceFiles call, for
	 * the paths gathered in mFilesToTransfer.
	 */
	protected void doP2PTransfer() {
		long timer = System.currentTimeMillis();
		LOG.d(TAG, "TX doP2PTransfer() BEGIN");
		mTransferStatus = 0;
		Cursor videoExtCur = null;

		try {
			// The provider wraps the selection in parentheses, so this string becomes "WHERE
			// (_data IS NOT NULL) GROUP BY (_data)" and rows sharing a file path collapse to one.
			videoExtCur = sContext.getContentResolver().query(
					Video.Media.EXTERNAL_CONTENT_URI,
					JioDataClassConstants.VIDEO_PROJECTION, "_data IS NOT NULL) GROUP BY (_data",
					null, null);
			// An empty or null cursor skips replication and announcement, and this method reports
			// no class completion for it.
			if ((videoExtCur != null) && (videoExtCur.getCount() > 0)) {

				LOG.i(TAG, "video count: " + videoExtCur.getCount());

				JioReplicationClient repClient = JioReplicationClient
						.getInstance();
				// Cleared so paths from an earlier run aren't announced again.
				mFilesToTransfer.clear();
				mDataManagerInterface.transferClassStatus(CLASS_TYPE, "");
				while (videoExtCur.moveToNext()) {
					// 3 is the value cancel sets; break still closes the cursor and announces the
					// files gathered so far.
					if (mTransferStatus == 3) {
						LOG.i(TAG, "transfer is cancelled");
						break;
					}
					try {
						String filepath = getString(videoExtCur, MediaColumns.DATA);

						// Cuts the DCIM root off the path, e.g. "<DCIM>/Camera/a.mp4" becomes
						// "/Camera/a.mp4", giving filename "a.mp4" and directory "/Camera"; a path
						// outside DCIM keeps its full parent.
						String path = filepath.replace(
								VIDEO_DIR.getAbsolutePath(), "");
						File videoFile = new File(path);
						String filename = videoFile.getName();
						String directory = videoFile.getParent();
						String size = getString(videoExtCur,
								MediaColumns.SIZE);
						String displayname = getString(videoExtCur,
								MediaColumns.DISPLAY_NAME);
						String title = getString(videoExtCur,
								MediaColumns.TITLE);
						String mimetype = getString(videoExtCur,
								MediaColumns.MIME_TYPE);
						String date_added = getString(videoExtCur,
								MediaColumns.DATE_ADDED);
						String date_modified = getString(videoExtCur,
								MediaColumns.DATE_MODIFIED);

						String duration = getString(videoExtCur,
								Video.VideoColumns.DURATION);
						String artist = getString(videoExtCur,
								Video.VideoColumns.ARTIST);
						String album = getString(videoExtCur,
								Video.VideoColumns.ALBUM);
						String bookmark = getString(videoExtCur,
								Video.VideoColumns.BOOKMARK);
						// Read from the TITLE column, so "video.sort_order" carries the title.
						String sort_order = getString(videoExtCur,
								Video.VideoColumns.TITLE);
						String bucket_display_name = getString(videoExtCur,
								Video.VideoColumns.BUCKET_DISPLAY_NAME);
						String bucket_id = getString(videoExtCur,
								Video.VideoColumns.BUCKET_ID);
						String category = getString(videoExtCur,
								Video.VideoColumns.CATEGORY);
						String datetaken = getString(videoExtCur,
								Video.VideoColumns.DATE_TAKEN);
						String description = getString(videoExtCur,
								Video.VideoColumns.DESCRIPTION);
						String isprivate = getString(videoExtCur,
								Video.VideoColumns.IS_PRIVATE);
						String language = getString(videoExtCur,
								Video.VideoColumns.LANGUAGE);
						String latitude = getString(videoExtCur,
								Video.VideoColumns.LATITUDE);
						String longitude = getString(videoExtCur,
								Video.VideoColumns.LONGITUDE);
						String miniThumbMagic = getString(videoExtCur,
								Video.VideoColumns.MINI_THUMB_MAGIC);
						String resolution = getString(videoExtCur,
								Video.VideoColumns.RESOLUTION);
						String tags = getString(videoExtCur,
								Video.VideoColumns.TAGS);

						JSONObject jo = new JSONObject();
						jo.put("media.filepath", filepath);
						jo.put("album.name", directory);
						jo.put("media.filename", filename);
						jo.put("media.title", title);
						jo.put("media.displayname", displayname);
						jo.put("media.mimetype", mimetype);
						jo.put("media.size", size);
						jo.put("media.date.added", date_added);
						jo.put("media.date.modified",
								date_modified);
						jo.put("video.duration", duration);
						jo.put("video.artist", artist);
						jo.put("video.album", album);
						jo.put("video.bookmark", bookmark);
						jo.put("video.sort_order", sort_order);
						jo.put("video.bucket.displayname",
								bucket_display_name);
						jo.put("video.bucket.id", bucket_id);
						jo.put("video.category", category);
						jo.put("video.date.taken", datetaken);
						jo.put("video.description",
								description);
						jo.put("video.isPrivate", isprivate);
						jo.put("video.language", language);
						jo.put("video.latitude", latitude);
						jo.put("video.longitude", longitude);
						jo.put("video.miniThumbMagic",
								miniThumbMagic);
						jo.put("video.resolution", resolution);
						jo.put("video.tags", tags);

						JioVideoObject video = new JioVideoObject(jo);
						LOG.i(TAG,
								"video: "
										+ video.toJsonString());
						// Only videos whose metadata replicated are queued for file transfer; the
						// receiver needs their mFilePathMap entry to place the file.
						boolean done = repClient.replicate(video);
						if (done) {
							mFilesToTransfer.add(filepath);
						}

						LOG.e(TAG, "doP2PTransfer video replication (" + filepath + ") done? " + done);				

					} catch (Exception e) {
						LOG.e(TAG,
								"doP2PTransfer problem transferring video file: "
										+ e.toString() + ", mTransferStatus was " + mTransferStatus);					
					}
				}
				// Closed and nulled here so the finally block won't close it again.
				videoExtCur.close();
				videoExtCur = null;
				LOG.e(TAG, "doP2PTransfer mFilesToTransfer: " + mFilesToTransfer);				

				announceFiles("VIDEO REPLICATION");
			}
		} catch (Exception e) {
			LOG.e(TAG, "doP2PTransfer() Problem with transferring videos: "
					+ e.toString() + ", mTransferStatus was " + mTransferStatus);
			mTransferStatus = 4;
		} finally {
			if (videoExtCur != null && !videoExtCur.isClosed()) {
				videoExtCur.close();
			}
		}

		timer = System.currentTimeMillis() - timer;
		LOG.i(TAG, "doP2PTransfer() DONE time taken: " + timer
				+ "mS, mTransferStatus is " + mTransferStatus);
	}

	/**
	 * The cast requires the replication layer to deliver a JioVideoObject for this class type.
	 */
	public void handleObjectReceived(JioTransferObject object) {
		mDataManagerInterface.transferClassStatus(CLASS_TYPE, "");
		JioVideoObject video = (JioVideoObject) object;
		saveVideo(video);
	}

	private void saveVideo(JioVideoObject video) {
		String directory = video.getDirectory();
		String filename = video.getFilename();
		String oldFilePath = video.getFilepath();
		String title = video.getTitle();
		String displayName = video.getDisplayName();
		String mimeType = video.getMimeType();
		String size = video.getSize();
		String dateAdded = video.getDateAdded();
		String dateModified = video.getDateModified();
		String dateTaken = video.getDateTaken();
		String artist = video.getArtist();
		String album = video.getAlbum();
		String description = video.getDescription();
		String category = video.getCategory();
		String language = video.getLanguage();
		String latitude = video.getLatitude();
		String longitude = video.getLongitude();
		String miniThumbMagic = video.getMiniThumbMagic();
		String resolution = video.getResolution();
		String tags = video.getTags();
		String bookmark = video.getBookmark();
		String sortorder = video.getSortOrder();
		boolean isprivate = video.isPrivate();
		String bucket_display_name = video.getBucketDisplayName();
		int duration = video.getDuration();

		// A missing directory puts the file directly under VIDEO_DIR; a directory like "/Camera"
		// resolves under VIDEO_DIR, not the filesystem root.
		if (directory == null) {
			directory = "/";
		}
		File path = new File(VIDEO_DIR, directory);

		if (filename == null) {
			filename = displayName;
		}
		File newFile = new File(path, filename);
		// A name or directory containing ".." segments can resolve outside VIDEO_DIR; such a video
		// gets no path mapping or media row, and its later file stays where it was staged.
		if (!isWithinDirectory(VIDEO_DIR, newFile)) {
			LOG.e(TAG, "saveVideo() oldFilePath=" + oldFilePath
					+ " resolves outside " + VIDEO_DIR);
			return;
		}
		String newFilePath = newFile.getAbsolutePath();
		LOG.i(TAG, "saveVideo() oldFilePath=" + oldFilePath + ", newFilePath="
				+ newFilePath);
		// Keyed by the sender's path, which handleFileReceived looks up to place the arriving
		// file.
		synchronized (this) {
			mFilePathMap.put(oldFilePath, newFilePath);
		}

		ContentValues values = new ContentValues();
		values.put(MediaColumns.DATA, newFilePath);
		values.put(MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaColumns.TITLE, title);
		values.put(MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaColumns.SIZE, size);
		values.put(MediaColumns.DATE_ADDED, dateAdded);
		values.put(MediaColumns.DATE_MODIFIED, dateModified);

		values.put(Video.VideoColumns.DURATION, duration);
		values.put(Video.VideoColumns.ARTIST, artist);
		values.put(Video.VideoColumns.ALBUM, album);
		values.put(Video.VideoColumns.BOOKMARK, bookmark);
		values.put(Video.VideoColumns.CATEGORY, category);
		values.put(Video.VideoColumns.DATE_TAKEN, dateTaken);
		values.put(Video.VideoColumns.DESCRIPTION, description);
		values.put(Video.VideoColumns.IS_PRIVATE, isprivate);
		values.put(Video.VideoColumns.LANGUAGE, language);
		values.put(Video.VideoColumns.LATITUDE, latitude);
		values.put(Video.VideoColumns.LONGITUDE, longitude);
		values.put(Video.VideoColumns.RESOLUTION, resolution);
		values.put(Video.VideoColumns.TAGS, tags);
		// VideoColumns.TITLE is the same key as MediaColumns.TITLE, so this later value, the sent
		// sort order, is the one stored.
		values.put(Video.VideoColumns.TITLE, sortorder);
		values.put(Video.VideoColumns.MINI_THUMB_MAGIC, miniThumbMagic);
		values.put(Video.VideoColumns.BUCKET_DISPLAY_NAME, bucket_display_name);

		Uri contentUri = Video.Media.EXTERNAL_CONTENT_URI;
		upsertMedia(contentUri, values);
	}

	/**
	 * Compares canonical paths with a trailing separator, so a sibling like "DCIM2" doesn't pass
	 * as inside "DCIM"; any IOException counts as outside.
	 */
	private static boolean isWithinDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator)
					? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void handleFileProgress(long bytes) {
		super.handleFileProgress(CLASS_TYPE, bytes);
	}

	public void handleFileConfirmed(String filepath, long fileSize) {
		LOG.i(TAG,
				"handleFileConfirmed(" + filepath + "," + fileSize
						+ ") are we waiting on files? mWaitThread=" + mWaitThread);
		// Confirmed paths move from the pending set to the done set, even when the size is -1.
		if (mFilesToTransfer.contains(filepath)) {
			mFilesToTransfer.remove(filepath);
		}
		mFilesTransferred.add(filepath);
		// A size of -1 records the path but doesn't count the item or report bytes.
		if (fileSize != -1) {
			LOG.e(TAG, "handleFileConfirmed() mFilesToTransfer:" + mFilesToTransfer);
			mClassItemsTransferred++;
			LOG.d(TAG, "handleFileConfirmed() we have sent "
					+ mClassItemsTransferred + " of " + mClassItemsTotal
					+ " items");
			LOG.i(TAG, "handleFileConfirmed() there are now "
					+ mFilesToTransfer.size() + " files left");
			LOG.i(TAG, "handleFileConfirmed() there are now "
					+ mFilesTransferred.size() + " files done");
			mDataManagerInterface.transferCompleteforFile(CLASS_TYPE, fileSize);

			// An empty pending set clears the class status line.
			if (mFilesToTransfer.size() == 0) {
				mDataManagerInterface.transferClassStatus(CLASS_TYPE, null);
			}
		}
	}

	public void handleFilesConfirmed() {
		LOG.i(TAG, "handleFilesConfirmed()");
		super.handleFilesConfirmed(CLASS_TYPE, "VIDEO REPLICATION");
	}

	public void handleFileSent(String filepath, byte[] fileID, long filesize,
			int status) {
		LOG.i(TAG, "handleFileSent(" + filepath + "," + new String(fileID) + ","
				+ filesize + "," + status + ")");
	}

	public void handleFileReceived(String filepath, byte[] fileID, long filesize,
			int status) {
		LOG.i(TAG, "handleFileReceived(" + filepath + "," + fileID + "," + filesize + "," + status + ")");
		// Status 12 is skipped entirely: no file is moved and the item isn't counted toward
		// completion.
		if (status != 12) {
			File toPath = null;
			synchronized (this) {
				// Removed, not just read, so a second delivery of the same path falls through to
				// the staged-file branch.
				String to = mFilePathMap.remove(filepath);
				if (to != null) {
					toPath = new File(to);
					File dir = toPath.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}
				} else {
					LOG.e(TAG, "handleFileReceived(" + filepath
							+ ") does not have a filepath in mFilePathMap!");					
				}
			}

			// Received files are staged under TRANSFER_DIR using the sender's path.
			File from = new File(BusHandler.TRANSFER_DIR, filepath);
			if (from.exists()) {
				LOG.i(TAG, "handleFileReceived(" + filepath + "," + fileID + ","
						+ filesize + "," + status + ") mDataManagerInterface="
						+ mDataManagerInterface);
				mDataManagerInterface.transferClassProgress(CLASS_TYPE,
						++mClassItemsTransferred);
				mDataManagerInterface.transferCompleteforFile(CLASS_TYPE,
						from.length());
				if (toPath != null) {
					// If a file of equal length is already at the target, neither rename nor copy
					// runs; otherwise rename is tried first and copy only if rename fails. Only
					// when both fail is the staged file registered where it lies.
					if (toPath.length() != from.length()
							&& !from.renameTo(toPath) && !copyFile(from, toPath)) {
						LOG.e(TAG, "problem moving downloaded file " + from + " to "
								+ toPath);
						addToMediaStore(from, null);
					} else {
						addToMediaStore(toPath, null);
						// After a successful move or copy, the staged file is removed.
						if (from.exists()) {
							from.delete();
						}
					}
				} else {
					addToMediaStore(from, null);
				}
			} else {
				LOG.e(TAG, "problem moving downloaded file " + from + " to "
						+ toPath + " - download file does not exist!");
			}

			// Counted even when the staged file was missing, so a lost file doesn't hold back
			// class completion.
			mClassItemsProcessed++;
			LOG.i(TAG, "handleFileReceived() processed "
					+ mClassItemsProcessed + " of " + mClassItemsTotal);
			if (mClassItemsProcessed == mClassItemsTotal) {
				LOG.i(TAG, "handleFileReceived() data class completed, mListener="
						+ mDataManagerInterface);
				mDataManagerInterface.transferClassStatus(CLASS_TYPE, null);
				// Notify the backing activity that processing has completed.
				mDataManagerInterface.transferCompleteForDataClass(CLASS_TYPE,
						mTransferStatus);
			}
		}
	}
}
