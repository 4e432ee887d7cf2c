/*
 * Replicates the device's audio library between two peers. When sending, it walks contact custom
 * ringtones, external audio files and playlists from the contacts and media providers, wraps each
 * one as a JSON-backed transfer object, replicates it and queues its file path for file transfer.
 * When receiving, handleObjectReceived routes each object by data type to a save method that
 * writes media-store rows and records in mFilePathMap where the sender's path will land locally;
 * handleFileReceived later moves the arrived file there and scans it. Two maps carry state between
 * these steps: mCustomRingtoneMap ties file paths to ringtone URIs so contacts can be repointed
 * after a scan, and mAudioIdMapping ties the sender's audio ids to local ones so playlist members
 * can be rebuilt. initItemCountAsync must run before a transfer so the ringtone map and totals
 * exist, and reset clears the per-transfer counters between runs.
 */
package com.zenlerio.jio.jiocore.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.zenlerio.jio.jiocore.JioDataClassConstants;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.alljoyn.BusHandler;
import com.zenlerio.jio.jiocore.objects.JioAudioObject;
import com.zenlerio.jio.jiocore.objects.JioAudioPlaylistObject;
import com.zenlerio.jio.jiocore.objects.JioContactRingtoneObject;
import com.zenlerio.jio.jiocore.objects.JioTransferObject;
import com.zenlerio.jio.jiocore.utils.Logging;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JioAudioManager extends JioMediaManager {

	private static final String TAG = "JioAudioManager";
	
	static final private Logging LOG = Logging.getInstance();
	
	/**
	 * Standard public category directories. The sender strips these prefixes to get a relative
	 * path, and the receiver rebuilds the same layout under its own copies, so both sides must
	 * pick the same category for a file.
	 */
	private static final File MUSIC_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	private static final File ALARM_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
	private static final File NOTIFICATION_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
	private static final File PODCAST_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
	private static final File RINGTONE_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);

	/**
	 * Prefix that separates ringtones held in the internal media store from external ones. Only
	 * URIs starting with it are counted and sent as contact ringtones.
	 */
	private static final String INTERNAL_URI = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();
	/**
	 * Fallback root for audio that carries no category flag. It is used both for stripping paths
	 * on send and as the flat save directory on receive.
	 */
	private static final File EXT_DIR = Environment.getExternalStorageDirectory();

	/**
	 * Class type. The same value appears as the literal 12 in every data-manager callback and in
	 * the dispatch of handleObjectReceived, so changing it here alone would put them out of step.
	 */
	private static final int CLASS_TYPE = 12;
	private static final int CLASS_VERSION = 1;
	private static final String CLASS_LABEL = "Music";

	// audio, contact ringtone, audio playlist
	private static final int SUPPORTED_DATA_TYPES[] = { 12, 4, 30 };

	/**
	 * Receiver side: maps the sender's audio _ID to the _ID that upsertMedia returned locally.
	 * insertMembers uses it to rewrite playlist member AUDIO_ID values, and reset never clears it.
	 */
	private HashMap<String, String> mAudioIdMapping;
	/**
	 * Maps file path to ringtone content URI. When sending, keys are the ringtone's file path and
	 * values its internal URI. When receiving, keys are the local destination path and values the
	 * sender's URI, which createScanCompletedListener looks up after the file is scanned.
	 */
	private HashMap<String, String> mCustomRingtoneMap;
	/**
	 * Counts confirmed sends on the sending side and received files on the receiving side; both
	 * paths increment this same field.
	 */
	private int mClassItemsTransferred = 0;
	/**
	 * On the sender, each audio file's length is added when it is replicated and each confirmed
	 * size is subtracted, so this holds bytes still awaiting confirmation. For example, files of
	 * 100, 200 and 300 bytes give 600, and confirming the 200 byte file leaves 400.
	 */
	private long mBytesTransferred = 0;

	/**
	 * Returns the shared static array itself, so a caller that writes into it changes the types
	 * for every instance.
	 */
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
	 * Receiver-side count of handleFileReceived calls that got past the status check, whether or
	 * not the temporary file existed. The class is reported finished when this equals
	 * mClassItemsTotal.
	 */
	private int mClassItemsProcessed = 0;

	/**
	 * Zeroes only the per-transfer counters. mAudioIdMapping and mCustomRingtoneMap keep their
	 * contents across resets.
	 */
	@Override
	public void reset() {
		LOG.d(TAG, "RESET TRANSFER was mClassItemsTransferred=" + mClassItemsTransferred + ", mBytesTransferred=" + mBytesTransferred);
		mClassItemsTransferred = 0;
		mBytesTransferred = 0;
		mClassItemsProcessed = 0;
	}

	/**
	 * Rebuilds the totals from zero. The ringtone pass counts internal ringtones first; then
	 * initMediaContentLevels is handed the external audio URI, the class type and the listener.
	 * The repeated logs show the totals after each stage.
	 */
	@Override
	public void initItemCountAsync(JioDataManager.DataManagerListener dataManagerInterface) {

		//initialize values
		mBytesTotal = 0;
		mClassItemsTotal = 0;
		LOG.e(TAG, "initItemCountAsync() mClassItemsTotal=" + mClassItemsTotal + ", mBytesTotal=" + mBytesTotal);

		// set up the custom ringtone map
		initCustomRingtoneMap();

		LOG.e(TAG, "initItemCountAsync() mClassItemsTotal=" + mClassItemsTotal + ", mBytesTotal=" + mBytesTotal);

		// set up the audio map
		initMediaContentLevels(TAG, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 12, dataManagerInterface);


		LOG.e(TAG, "initItemCountAsync() mClassItemsTotal=" + mClassItemsTotal + ", mBytesTotal=" + mBytesTotal);

	}

	/**
	 * Queries every raw contact that has a custom ringtone, resolves each ringtone URI to its file
	 * path and size, and stores path to URI in mCustomRingtoneMap. Only URIs under the internal
	 * audio store add to mClassItemsTotal and mBytesTotal, and each path is counted once. For
	 * example, two contacts sharing one internal ringtone give two rows, but the second put
	 * returns the first URI, so the count rises by one. The map is allocated only when rows exist
	 * and otherwise keeps its previous value. The method also resets mTransferStatus to 0.
	 */
	private void initCustomRingtoneMap() {

		final String[] ringtoneProjection = {
				ContactsContract.RawContacts.CUSTOM_RINGTONE
		};
		final String whereRingtoneIsNotNull = ContactsContract.RawContacts.CUSTOM_RINGTONE + " IS NOT NULL";

		//initialize status
		mTransferStatus = 0;
		LOG.i(TAG, "initCustomRingtoneMap() internal audio content uri:" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + ", path=" + INTERNAL_URI);

		Cursor ringtoneCur = null;

		try {
			ringtoneCur = sContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                                                              ringtoneProjection,
                                                              whereRingtoneIsNotNull,
                                                              null,
                                                              null);
			if (ringtoneCur != null) {
				LOG.i(TAG, "initCustomRingtoneMap() there are " + ringtoneCur.getCount() + " custom ringtones");
				if (ringtoneCur.getCount() > 0) {
					mCustomRingtoneMap = new HashMap<String, String>(ringtoneCur.getCount());
					Cursor cursor = null;
					while(ringtoneCur.moveToNext()) {
						try {
							// get URI - used to set in custom_ringtone of Contacts (key)
							String contentUri = getString(ringtoneCur, ContactsContract.RawContacts.CUSTOM_RINGTONE);
	
							// get content - used for the full filepath (value)
							final String[] mediaColumnsSelection = {
									MediaStore.MediaColumns.DATA,
									MediaStore.MediaColumns.SIZE
							};
							// The selection closes the parenthesis the provider wraps around it,
							// so a GROUP BY on the file path is appended and each distinct path
							// yields one row.
							cursor = sContext.getContentResolver().query(Uri.parse(contentUri),
																		 mediaColumnsSelection,
																		 MediaStore.Audio.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Audio.Media.DATA,
																		 null,
																		 null);
							LOG.i(TAG, "initCustomRingtoneMap() contentUri:" + contentUri + ", cursor:" + cursor);
							// Only the first row of the grouped result is used. A URI that
							// resolves to no row adds nothing to the map.
							if (cursor != null && cursor.moveToNext()) {
	
								// get filepath
								String filePath = getString(cursor, MediaStore.MediaColumns.DATA);
								long fileSize = getLong(cursor, MediaStore.MediaColumns.SIZE);
								LOG.i(TAG, "initCustomRingtoneMap() filePath:" + filePath + ", fileSize:" + fileSize);
								
								// close the cursor
								cursor.close();
								// Nulled so the finally block does not close it a second time.
								cursor = null;
	
								// if the uri is one we can send, and it is not already in the map (only send a uri once) add it
								String previousTransferUri = mCustomRingtoneMap.put(/*key*/ filePath, /*value*/ contentUri);
								if (contentUri.startsWith(INTERNAL_URI) && previousTransferUri == null) {
		
									//update min counters
									mClassItemsTotal++;

									// A size of zero or less leaves the byte total unchanged, but
									// the item is still counted.
									if (fileSize > 0) {
										mBytesTotal += fileSize;
									}
	
								}
						
							}
						} catch (Exception e) {
							// A failure on one ringtone is logged, and the loop moves on to the
							// next contact row.
							LOG.e(TAG, "initCustomRingtoneMap() problem getting custom ringtone info: " + e.toString());
						} finally {
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.e(TAG, "initCustomRingtoneMap() Problem getting custom ringtone URIs: " + e.toString());
		} finally {
			if (ringtoneCur != null) {
				ringtoneCur.close();
			}
		}

		LOG.i(TAG, "initCustomRingtoneMap() total size to transfer=" + mBytesTotal + ", mClassItemsTotal=" + mClassItemsTotal);
	}

	/**
	 * Runs the send stages in order on a freshly cleared queue. Ringtones and external audio add
	 * file paths to mFilesToTransfer, announceFiles is called after both, and playlists go last
	 * because they queue no files. On the receiving side, insertMembers resolves member ids
	 * through mAudioIdMapping, which saveAudio fills, so audio objects are replicated before the
	 * playlists that refer to them.
	 */
	@Override
	protected void doP2PTransfer() {

		LOG.e(TAG, "doP2PTransfer()");

		//reset the files to transfer, as this is the start of the sync
		mFilesToTransfer.clear();

		//set the transfer status
		mTransferStatus = 0;
		// An empty status string marks the start. The same callback with null marks the class
		// finished in handleFileConfirmed and handleFileReceived.
		if (mDataManagerInterface != null) {
			mDataManagerInterface.transferClassStatus(12, "");
		}

		// handle ringtones
		transferRingtone();

		LOG.e(TAG, "doP2PTransfer() ringtones done");

		// handle audio
		transferExtAudio();

		LOG.e(TAG, "doP2PTransfer() ext audio done");

		announceFiles("AUDIO REPLICATION");

		// handle playlists
		transferPlaylists();

		LOG.e(TAG, "doP2PTransfer() playlists done");
	}

	/**
	 * Sends one contact-ringtone object per value in mCustomRingtoneMap and queues the file only
	 * when replicate returns true. It does nothing when the map is null or empty, for example when
	 * initItemCountAsync found no custom ringtones.
	 */
	protected void transferRingtone() {

		LOG.e(TAG, "transferRingtone() mCustomRingtoneMap:" + mCustomRingtoneMap);

		// make a list of the custom ringtones to send
		final int numCustomRingtones = mCustomRingtoneMap == null ? 0 : mCustomRingtoneMap.size();
		if (numCustomRingtones > 0) {
			
			JioReplicationClient repClient = JioReplicationClient.getInstance();

			Cursor audioCur = null;
			final Iterator<String> iter = mCustomRingtoneMap.values().iterator();
			// status 3 means the transfer was stopped
			while (iter.hasNext() && mTransferStatus != 3) {
				// Each URI is handled in its own try. A failure sets mTransferStatus to 4, but the
				// loop continues with the next URI, since only status 3 stops it.
				try {
					String contentUri = iter.next();
					LOG.i(TAG, "contentUri: " + contentUri);

					// if the key is in the internal domain, find the media store object, and send it
					// NB only send custom ringtones from the internal storage
					if (contentUri.startsWith(INTERNAL_URI)) {
						// Queries again with the same GROUP BY selection, this time with the
						// ringtone projection, so title, display name, MIME type and size are
						// available for the object.
						audioCur = sContext.getContentResolver().query(Uri.parse(contentUri),
								                                       JioDataClassConstants.RINGTONE_PROJECTION, 
								                                       MediaStore.Audio.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Audio.Media.DATA,
								                                       null, 
								                                       null);

						if (audioCur.moveToFirst()) {

							String filePath = getString(audioCur, MediaStore.Audio.Media.DATA);
							String displayName = getString(audioCur, MediaStore.Audio.Media.DISPLAY_NAME);
							String title = getString(audioCur, MediaStore.Audio.Media.TITLE);
							String mimeType = getString(audioCur, MediaStore.Audio.Media.MIME_TYPE);
							String size = getString(audioCur, MediaStore.Audio.Media.SIZE);

							JSONObject jsonObject = new JSONObject();
							// The sender's file path and ringtone URI travel with the object so
							// the receiver can map each to its local equivalent.
							jsonObject.put("media.filepath", filePath);
							jsonObject.put("ringtone.uri", contentUri);
							jsonObject.put("ringtone.title", title);
							jsonObject.put("ringtone.displayname", displayName);
							jsonObject.put("ringtone.mimetype", mimeType);
							jsonObject.put("ringtone.size", size);
							JioContactRingtoneObject jioContactRingtone = new JioContactRingtoneObject(jsonObject);

							if (repClient.replicate(jioContactRingtone)) {
								mFilesToTransfer.add(filePath);
							}

						}
						audioCur.close();
						// Nulled after closing so the finally block does not close it again in
						// this iteration.
						audioCur = null;

					} else {
						// URIs outside the internal store are only logged; the loop goes on to the
						// next one.
						LOG.e(TAG, "transferRingtone() BREAK" +" mTransferStatus=" + mTransferStatus );						
					}
				} catch (Exception e) {
					LOG.e(TAG, "transferRingtone() Problem with transfer: " + e.toString() + ", mTransferStatus was " + mTransferStatus);
					mTransferStatus = 4;
				} finally {
					if (audioCur != null && !audioCur.isClosed()) {
						audioCur.close();
					}
				}
			}
		}
	}

	/**
	 * Sends every external audio row as an audio object. For each row it reads the provider
	 * columns, takes the size from the file on disk rather than the size column, and derives a
	 * path relative to the first matching category directory. It then replicates the object and
	 * queues the path if replicate succeeds. Status 3 stops the loop; an exception on one row is
	 * logged and that row skipped, while a failure outside the loop sets status 4.
	 */
	protected void transferExtAudio() {

		final long start = System.currentTimeMillis();
		LOG.i(TAG, "transferExtAudio BEGIN");

		Cursor audioCur = null;
		try {
			// Same GROUP BY on the data column, so each file path appears once.
			audioCur = sContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					                                       JioDataClassConstants.AUDIO_PROJECTION, 
					                                       MediaStore.Audio.Media.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.Audio.Media.DATA, 
					                                       null, 
					                                 	   null);
			// A null or empty cursor skips the loop entirely, leaving mFilesToTransfer with only
			// ringtone paths.
			if (audioCur != null && audioCur.getCount() > 0) {
				LOG.i(TAG, "transferExtAudio there are " + audioCur.getCount() + " audio files");
				JioReplicationClient repClient = JioReplicationClient.getInstance();
				while (audioCur.moveToNext()) {
					// Checked per row, so a stop request takes effect before the next file is
					// built.
					if (mTransferStatus != 3) {
						try {
							String fileid = getString(audioCur, MediaStore.Audio.Media._ID);
							String filePath = getString(audioCur, MediaStore.Audio.Media.DATA);
							String displayName = getString(audioCur, MediaStore.Audio.Media.DISPLAY_NAME);
							Boolean isRingtone = getBoolean(audioCur, MediaStore.Audio.Media.IS_RINGTONE);

							File fileOnSystem = new File(filePath);
							// File.length returns 0 for a missing file, so a row whose file is
							// gone is still sent with size 0.
							String size = String.valueOf(fileOnSystem.length());

							String title = getString(audioCur, MediaStore.Audio.Media.TITLE);
							String mimeType = getString(audioCur, MediaStore.Audio.Media.MIME_TYPE);
							String dateadded = getString(audioCur, MediaStore.Audio.Media.DATE_ADDED);
							String datemodified = getString(audioCur, MediaStore.Audio.Media.DATE_MODIFIED);

							String album = getString(audioCur, MediaStore.Audio.AudioColumns.ALBUM);
							String album_id = getString(audioCur, MediaStore.Audio.AudioColumns.ALBUM_ID);
							String album_key = getString(audioCur, MediaStore.Audio.AudioColumns.ALBUM_KEY);
							String artist = getString(audioCur, MediaStore.Audio.AudioColumns.ARTIST); 
							String artist_id = getString(audioCur, MediaStore.Audio.AudioColumns.ARTIST_ID);
							String artist_key = getString(audioCur, MediaStore.Audio.AudioColumns.ARTIST_KEY);
							String bookmark = getString(audioCur, MediaStore.Audio.AudioColumns.BOOKMARK);
							String composer = getString(audioCur, MediaStore.Audio.AudioColumns.COMPOSER);
							String duration = getString(audioCur, MediaStore.Audio.AudioColumns.DURATION);
							String title_key = getString(audioCur, MediaStore.Audio.AudioColumns.TITLE_KEY);
							String track = getString(audioCur, MediaStore.Audio.AudioColumns.TRACK);
							String year = getString(audioCur, MediaStore.Audio.AudioColumns.YEAR);

							Boolean isAlarm = getBoolean(audioCur, MediaStore.Audio.Media.IS_ALARM);
							Boolean isMusic = getBoolean(audioCur, MediaStore.Audio.Media.IS_MUSIC);
							Boolean isNotification = getBoolean(audioCur, MediaStore.Audio.Media.IS_NOTIFICATION);
							Boolean isPodcast = getBoolean(audioCur, MediaStore.Audio.Media.IS_PODCAST);
							
							// get the relative filepath and filename
							final String relativeFilePath;
							// On send, categories are tried in the order music, alarm,
							// notification, podcast, ringtone, then the storage root. For example,
							// /storage/emulated/0/Music/Rock/a.mp3 flagged as music becomes
							// /Rock/a.mp3, giving filename a.mp3 and album.name /Rock.
							if (isMusic) {
								relativeFilePath = filePath.replace(MUSIC_DIR.getAbsolutePath(), "");
							} else
							if (isAlarm) {
								relativeFilePath = filePath.replace(ALARM_DIR.getAbsolutePath(), "");
							} else
							if (isNotification) {
								relativeFilePath = filePath.replace(NOTIFICATION_DIR.getAbsolutePath(), "");
							} else
							if (isPodcast) {
								relativeFilePath = filePath.replace(PODCAST_DIR.getAbsolutePath(), "");
							} else
							if (isRingtone) {
								relativeFilePath = filePath.replace(RINGTONE_DIR.getAbsolutePath(), "");
							} else
							{
								relativeFilePath = filePath.replace(EXT_DIR.getAbsolutePath(), "");
							}
							// The relative path is split into the name and parent sent as
							// media.filename and album.name. A null value passed to JSONObject.put
							// removes that key.
							File relativeFile = new File(relativeFilePath);
							String relativeFilename = relativeFile.getName();
							String relativeFileDir = relativeFile.getParent();

							//create the object to send
							JSONObject jsonObject = new JSONObject();
							// media.id carries the sender's provider _ID and media.filepath its
							// absolute path; the other side needs both to remap ids and file
							// paths.
							jsonObject.put("media.id", fileid);
							jsonObject.put("media.filepath", filePath);
							jsonObject.put("album.name", relativeFileDir);
							jsonObject.put("media.filename", relativeFilename);
							jsonObject.put("media.title", title);
							jsonObject.put("media.displayname", displayName);
							jsonObject.put("media.mimetype", mimeType);
							jsonObject.put("media.size", size);
							jsonObject.put("media.date.added", dateadded);
							jsonObject.put("media.date.modified", datemodified);

							jsonObject.put("audio.album", album);
							jsonObject.put("audio.album.id", album_id);
							jsonObject.put("audio.album.key", album_key);
							jsonObject.put("audio.artist", artist);
							jsonObject.put("audio.artist.id", artist_id);
							jsonObject.put("audio.artist.key", artist_key);
							jsonObject.put("audio.bookmark", bookmark);
							jsonObject.put("audio.composer", composer);
							jsonObject.put("audio.duration", duration);
							jsonObject.put("audio.title.key", title_key);
							jsonObject.put("audio.track", track);
							jsonObject.put("audio.year", year);

							jsonObject.put("audio.alarm", isAlarm);
							jsonObject.put("audio.music", isMusic);
							jsonObject.put("audio.notification", isNotification);
							jsonObject.put("audio.podcast", isPodcast);
							jsonObject.put("audio.ringtone", isRingtone);
							JioAudioObject jioMusic  = new JioAudioObject(jsonObject);

							boolean status = repClient.replicate(jioMusic);
							// Added whether or not replicate succeeded; handleFileConfirmed
							// subtracts confirmed sizes from this total.
							mBytesTransferred += new File(filePath).length();
							
							LOG.e(TAG, ",transferExtAudio audio replication, " 
									+ filePath + "," 
									+ size + "," 
									+ status + "," 
									+ size + "," 
									+ new File(filePath).length() + "," 
									+ mBytesTransferred);

							// Only files whose object was accepted are queued for file transfer.
							if (status) {
								mFilesToTransfer.add(filePath);
							}

						} catch (Exception e) {
							LOG.e(TAG, "transferExtAudio() problem transferring audio file: " + e.toString() + ", mTransferStatus was " + mTransferStatus);
							e.printStackTrace();
						}
					} else {
						LOG.e(TAG, "transferExtAudio BREAK" +" mTransferStatus=" + mTransferStatus );						
						// Leaves the row loop; the cursor is still closed below.
						break;
					}
				}
				audioCur.close();
				audioCur = null;
				LOG.i(TAG, "transferExtAudio there are " + mFilesToTransfer.size() + " audio files to transfer");
			}
		} catch (Exception e) {
			LOG.e(TAG, "transferExtAudio() problem with audio files transfer: " + e.toString() + ", mTransferStatus was " + mTransferStatus);
			// A failure outside the per-row try, such as in the query itself, marks the stage with
			// status 4.
			mTransferStatus = 4;
		} finally {
			if (audioCur != null && !audioCur.isClosed()) {
				audioCur.close();
			}
		}

		LOG.i(TAG, "transferExtAudio() DONE time taken: " + (System.currentTimeMillis() - start) + "mS, mTransferStatus=" + mTransferStatus + ", bytes transferred: " + mBytesTransferred);

	}

	/**
	 * Sends each external playlist with its members embedded as a JSON array. Only the members'
	 * provider columns are copied; no files are resolved or queued. Status 3 halts both the
	 * playlist loop and the member loop. A playlist already started is still replicated with the
	 * members read so far.
	 */
	private void transferPlaylists() {

		LOG.e(TAG, "transferPlaylists()");
		final String[] playlistProjection = {
				MediaStore.Audio.Playlists._ID, 
				MediaStore.Audio.Playlists.NAME 
		};
		Cursor cursor = null;
		try {
			// process external playlists
			cursor = sContext.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					                                     playlistProjection, 
					                                     null, 
					                                     null, 
					                                     null);

			if (cursor != null && cursor.getCount() > 0) {

				JioReplicationClient repClient = JioReplicationClient.getInstance();

				LOG.i(TAG, "transferPlaylists() there are " + cursor.getCount() + " external playlists");
				// The stop check runs before each playlist is read.
				while(cursor.moveToNext() && mTransferStatus != 3) {
					try {
						final String playlistId = getString(cursor, MediaStore.Audio.Playlists._ID);
						final String playlistName = getString(cursor, MediaStore.Audio.Playlists.NAME);

						final JSONObject playlist = new JSONObject();
						playlist.put("audio.playlist.id", playlistId);
						playlist.put("audio.playlist.name", playlistName);

						// process the members of the playlist
						JSONArray members = null;
						Cursor cursorMembers = null;
						try {
							// get the members of the playlist
							Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId));
							LOG.i(TAG, "transferPlaylists() playlist uri: " + uri);

							// A null projection returns every column, which the getString calls
							// below read from.
							cursorMembers = sContext.getContentResolver().query(uri, null, null, null, null);

							LOG.i(TAG, "transferPlaylists() playlist members cursor=" + cursorMembers + " members count: " + (cursorMembers == null ? "-" : cursorMembers.getCount()));
							if (cursorMembers != null && cursorMembers.getCount() > 0) {
								members = new JSONArray();
								while(cursorMembers.moveToNext()) {
									//check we should still be sending
									LOG.i(TAG, "transferPlaylists() mTransferStatus=" + mTransferStatus);
									if (mTransferStatus == 3) {
										break;
									}
									try {
										final String id = getString(cursorMembers, MediaStore.Audio.Playlists.Members._ID);
										final String audio_id = getString(cursorMembers, MediaStore.Audio.Playlists.Members.AUDIO_ID);
										final String play_order = getString(cursorMembers, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
										final String content_directory = getString(cursorMembers, MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
										final String content_default_sort_order = getString(cursorMembers, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);

										final JSONObject memberObject = new JSONObject();
										memberObject.put("audio.playlist.member.id", id);
										memberObject.put("audio.playlist.member.audio_id", audio_id);
										memberObject.put("audio.playlist.member.play_order", play_order);
										memberObject.put("audio.playlist.member.content_directory", content_directory);
										memberObject.put("audio.playlist.member.content_default_sort_order", content_default_sort_order);
										// A member that fails to read is logged and left out; the
										// rest are still added.
										members.put(memberObject);
									} catch (Exception e) {
										LOG.e(TAG, "transferPlaylists() problem creating audio playlist member: " + e.toString() + ", mTransferStatus was " + mTransferStatus);
									}
								}
								LOG.i(TAG, "transferPlaylists() members:" + members);
								cursorMembers.close();
								cursorMembers = null;
							}
						} catch(Exception e) {
							LOG.e(TAG, "transferPlaylists() problem creating audio playlist members: " + e.toString() + ", mTransferStatus was " + mTransferStatus);
						} finally {
							if (cursorMembers != null) {
								cursorMembers.close();
								cursorMembers = null;
							}
						}
						// members stays null for an empty playlist, and putting null removes the
						// key, so the object then carries no member array.
						playlist.put("audio.playlist.members", members);

						//create the playlist object
						final JioAudioPlaylistObject jioMusicPlaylist = new JioAudioPlaylistObject(playlist);
						LOG.i(TAG, "transferPlaylists() playlist:" + jioMusicPlaylist.toJsonString());

						// send the playlist
						repClient.replicate(jioMusicPlaylist);

					} catch(Exception e) {
						LOG.e(TAG, "transferPlaylists() problem transferring audio playlost file: " + e.toString() + ", mTransferStatus was " + mTransferStatus);
					}
				}
			}
		} catch(Exception e) {

			LOG.e(TAG, "transferPlaylists() problem transferring audio playlist files: " + e.toString() + ", mTransferStatus was " + mTransferStatus);
			// Only a failure of the outer query or loop sets status 4; per-playlist failures are
			// just logged.
			mTransferStatus = 4;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
	}

	/**
	 * Receive an object and save
	 */
	@Override
	public void handleObjectReceived(JioTransferObject transferObject) {
		// Dispatches on dataType: 12 for audio, 30 for a playlist, 4 for a contact ringtone,
		// matching SUPPORTED_DATA_TYPES. Any other type is ignored apart from the final log. Each
		// branch casts and saves inside its own try, so a wrong object class or a save failure is
		// logged rather than thrown.
		if (transferObject.dataType() == 12) {
			//inform data manager of status
			mDataManagerInterface.transferClassStatus(12, "");
			LOG.i(TAG, "didReceiveObject() was audio " + transferObject);
			try {
				JioAudioObject jioAudio = (JioAudioObject)transferObject;

				LOG.i(TAG, "jioAudio=" + jioAudio);
				saveAudio(jioAudio);

			} catch (Exception e) {
				LOG.e(TAG, "didReceiveObject() problem receiving audio object: " + e.toString());
				e.printStackTrace();
			}
		} else
		if (transferObject.dataType() == 30) {
			LOG.i(TAG, "didReceiveObject()  was audio playlist");
			try {
				JioAudioPlaylistObject jioAudioPlaylist = (JioAudioPlaylistObject)transferObject;
				saveAudioPlaylist(jioAudioPlaylist);
			} catch (Exception e) {
				LOG.e(TAG, "didReceiveObject() problem receiving audio playlist object: " + e.toString());
				e.printStackTrace();
			}
		} else
		if (transferObject.dataType() == 4) {
			LOG.i(TAG, "didReceiveObject() contact ringtone");
			try {
				JioContactRingtoneObject jioRingtone = (JioContactRingtoneObject)transferObject;
				saveContactRingtone(jioRingtone);
			} catch (Exception e) {
				LOG.e(TAG, "didReceiveObject() problem receiving contact ringtone object: " + e.toString());
				e.printStackTrace();
			}
		}
		LOG.i(TAG, "didReceiveObject() done");
	}

	/**
	 * Prepares a received contact ringtone. The destination is RINGTONE_DIR plus the display name.
	 * The method records sender path to destination in mFilePathMap and destination to sender URI
	 * in mCustomRingtoneMap, then inserts a media-store row unless one with the same title and
	 * size already exists in either store. Both maps are filled before that duplicate check, so
	 * the file is still moved and contacts still repointed when the insert is skipped.
	 */
	private void saveContactRingtone(JioContactRingtoneObject jioRingtone) {

		final String oldId = jioRingtone.getId();
		final String oldUri = jioRingtone.getUri();
		final String title = jioRingtone.getTitle();
		final String displayName = jioRingtone.getDisplayName();
		final String mimeType = jioRingtone.getMimeType();
		final String size = jioRingtone.getSize();
		final String oldFilePath = jioRingtone.getFilepath();

		LOG.i(TAG, "saveContactRingtone() ringtone: title=" + title + ", old device uri=" + oldUri + ", old device filepath=" + oldFilePath);
		LOG.i(TAG, "saveContactRingtone() ringtone: id=" + oldId + ", display name=" + displayName + ", mimetype=" + mimeType + ", size=" + size);

		//create file dir
		File newFileDir = new File(RINGTONE_DIR, "/");
		if (!newFileDir.exists()) {
			newFileDir.mkdirs();
		}

		//create file
		File newFile = new File(newFileDir, displayName);
		// Rejects a display name that resolves outside the ringtone directory, such as ../x.mp3,
		// before anything is recorded.
		if (!isWithinDir(RINGTONE_DIR, newFile)) {
			LOG.e(TAG, "saveContactRingtone() file " + newFile + " is not within " + RINGTONE_DIR);
			return;
		}
		final String newFilePath = newFile.getAbsolutePath();
		LOG.i(TAG, "saveContactRingtone() oldFilePath=" + oldFilePath + ", newFilePath=" + newFilePath);

		// record the oldfilepath to the newfilepath for onFileReceived()
		synchronized (this) {
			// Guarded by the same lock that handleFileReceived holds when it removes entries from
			// this map.
			mFilePathMap.put(oldFilePath, newFilePath);
		}

		//create the custom ringtone map to hold all ringtones again on receive uri
		if (mCustomRingtoneMap == null) {
			mCustomRingtoneMap = new HashMap<String, String>();
		}

		// regardless of whether the file exists, record the sent uri as a custom ringtone
		LOG.i(TAG, "saveRingtone() this is a custom ringtone, record the uri: " + oldUri);
		// Keyed by the local path so that createScanCompletedListener, given the same path after
		// the scan, finds the sender's URI.
		mCustomRingtoneMap.put(newFilePath, oldUri);

		LOG.i(TAG, "saveRingtone() mCustomRingtoneMap: " + mCustomRingtoneMap);

		//check the media content provider to see if we already have a ringtone - if so we don't want to add again
		final String[] mediaColumnsProjection = {
				MediaStore.MediaColumns.TITLE, 
				MediaStore.MediaColumns.SIZE 
		};
		// A ringtone counts as present when any row has both the same title and the same size. The
		// external store is checked before the internal one.
		final String mediaColumnsSelection =  "title=? AND _size=?";
		final String[] mediaColumnsValues = {
				title, 
				size 
		};
		Cursor ringtoneExtCur = sContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				                                                    mediaColumnsProjection, 
				                                                    mediaColumnsSelection, 
				                                                    mediaColumnsValues, 
				                                                    null);
		if (ringtoneExtCur != null) {

			int totalcount = ringtoneExtCur.getCount();
			LOG.i(TAG, "saveRingtone() there are " + totalcount + " external ringtones called " + title + " already");

			if (totalcount > 0) {
				while(ringtoneExtCur.moveToNext()) {
					final String ringtoneExistsTitle = getString(ringtoneExtCur, MediaStore.MediaColumns.TITLE);
					LOG.i(TAG, "saveContactRingtone() ringtone exists: " + ringtoneExistsTitle);
				}
				ringtoneExtCur.close();
				// Returning here skips the insert but keeps the map entries made above.
				return;
			}
		}

		Cursor ringtoneIntCur = sContext.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 
				                                                    mediaColumnsProjection, 
				                                                    mediaColumnsSelection, 
				                                                    mediaColumnsValues, 
				                                                    null);
		if (ringtoneIntCur != null) {

			int totalcount = ringtoneIntCur.getCount();
			LOG.i(TAG, "saveRingtone() there are " + totalcount + " internal ringtones called " + title + " already");

			if (totalcount > 0) {
				while(ringtoneIntCur.moveToNext()) {
					final String ringtoneExistsTitle = getString(ringtoneIntCur, MediaStore.MediaColumns.TITLE);
					LOG.i(TAG, "saveContactRingtone() ringtone exists: " + ringtoneExistsTitle);
				}
				ringtoneIntCur.close();
				return;
			}
		}

		if (!RINGTONE_DIR.exists()) {
			RINGTONE_DIR.mkdirs();
		}

		//add this ringtone to the media provider
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, newFilePath);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, size);
		// The row is flagged as ringtone, alarm and notification at once, and not as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// getContentUriForPath picks the internal or external audio URI from the path. The row is
		// inserted before the file arrives and points at where handleFileReceived will place it.
		final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(newFilePath);
		Uri newUri = sContext.getContentResolver().insert(contentUri, values);
		if (newUri != null) {
			LOG.i(TAG, "saveContactRingtone() added ringtone data to media provider: new uri=" + newUri.toString());
		}
		
	}

	/**
	 * Works out where a received audio file will live, records that in mFilePathMap, upserts its
	 * media-store row and maps the sender's id to the local one. Music goes to MUSIC_DIR plus the
	 * sent directory; other categories go to their category root; a file with no flag goes to the
	 * storage root. For example, music with directory /Rock and filename a.mp3 lands in
	 * MUSIC_DIR/Rock/a.mp3, while an alarm with the same values lands in ALARM_DIR/a.mp3.
	 */
	private void saveAudio(JioAudioObject jioAudio) {

		LOG.i(TAG, "saveAudio(" + jioAudio.toJsonString() + ")");

		// ID
		final String oldAudioId = jioAudio.getId();

		// DIR
		String directory = jioAudio.getDirectory();

		// FILENAME
		final String filename = jioAudio.getFilename();

		// FILEPATH
		final String oldFilePath = jioAudio.getFilepath();

		// TITLE
		final String title = jioAudio.getTitle();

		// DISPLAY_NAME
		final String displayName = jioAudio.getDisplayName();

		// MIME_TYPE
		final String mimeType = jioAudio.getMimeType();

		// SIZE
		final String size = jioAudio.getSize();

		// DATE_ADDED
		final String dateAdded = jioAudio.getDateAdded();

		// DATE_MODIFIED
		final String dateModified = jioAudio.getDateModified();

		// ALBUM
		final String album = jioAudio.getAlbum();

		// ALBUM_ID
		final String albumId = jioAudio.getAlbumId();

		// ARTIST
		final String artist = jioAudio.getArtist();

		// ARTIST_ID
		final String artistId = jioAudio.getArtistId();

		// BOOKMARK
		final String bookmark = jioAudio.getBookmark();

		// COMPOSER
		final String composer = jioAudio.getComposer();

		// DURATION 
		final int duration = jioAudio.getDuration();

		// TRACK
		final String track = jioAudio.getTrack();

		// YEAR
		final String year = jioAudio.getYear();

		// IS_ALARM
		final boolean isAlarm = jioAudio.isAlarm();

		// IS_MUSIC
		final boolean isMusic = jioAudio.isMusic();

		// IS_NOTIFICATION
		final boolean isNotification = jioAudio.isNotification();

		// IS_PODCAST
		final boolean isPodcast = jioAudio.isPodcast();

		// IS_RINGTONE
		final boolean isRingtone = jioAudio.isRingtone();

		// Only music keeps its subdirectory. Every other category, and music sent without a
		// directory, is saved directly in its base directory.
		if (! isMusic || directory == null) {
			directory = "/";
		}
		final String newFilename;
		// The display name is used when no filename was sent.
		if (filename == null) {
			newFilename = displayName;
		} else {
			newFilename = filename;
		}

		LOG.i(TAG, "saveAudio() oldAudioId=" + oldAudioId + ", filename=" + newFilename + ", directory=" + directory);

		//create dir
		File newFileDir;
		final File baseDir;
		// On receive, categories are tried in the order music, ringtone, alarm, notification,
		// podcast. A file flagged as several categories lands in the first match.
		if (isMusic) {
			baseDir = MUSIC_DIR;
			newFileDir = new File(MUSIC_DIR, directory);
		} else
		if (isRingtone) {
			baseDir = RINGTONE_DIR;
			newFileDir = new File(RINGTONE_DIR, directory);
		} else
		if (isAlarm) {
			baseDir = ALARM_DIR;
			newFileDir = new File(ALARM_DIR, directory);
		} else
		if (isNotification) {
			baseDir = NOTIFICATION_DIR;
			newFileDir = new File(NOTIFICATION_DIR, directory);
		} else
		if (isPodcast) {
			baseDir = PODCAST_DIR;
			newFileDir = new File(PODCAST_DIR, directory);
		} else {
			baseDir = EXT_DIR;
			newFileDir = EXT_DIR;
		}

		File newFile = new File(newFileDir, newFilename);
		// Both the directory and the file are checked after canonical resolution. A directory or
		// filename containing .. that leaves baseDir aborts the save with nothing recorded.
		if (!isWithinDir(baseDir, newFileDir) || !isWithinDir(baseDir, newFile)) {
			LOG.e(TAG, "saveAudio() file " + newFile + " is not within " + baseDir);
			return;
		}

		if (!newFileDir.exists()) {
			newFileDir.mkdirs();
		}
		LOG.i(TAG, "saveAudio() newFileDir=" + newFileDir);

		String newFilePath = newFile.getAbsolutePath();
		LOG.d(TAG, "saveAudio() oldFilePath=" + oldFilePath + ", newFilePath=" + newFilePath);

		// record the oldfilepath to the newfilepath for onFileReceived()
		synchronized (this) {
			// Keyed by the sender's path, which is the name the file arrives under.
			// handleFileReceived removes the entry under the same lock.
			mFilePathMap.put(oldFilePath, newFilePath);
		}

		//add this audio to the media provider
		final ContentValues values = new ContentValues();

		// DATA
		values.put(MediaStore.MediaColumns.DATA, newFilePath);

		// DISPLAY_NAME
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);

		// TITLE
		values.put(MediaStore.MediaColumns.TITLE, title);

		// MIME_TYPE
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

		// SIZE
		values.put(MediaStore.MediaColumns.SIZE, size);

		// DATE_ADDED
		values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);

		// DATE_MODIFIED
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);

		// ALBUM
		values.put(MediaStore.Audio.AudioColumns.ALBUM, album);

		// ALBUM_ID
		values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);

		// ARTIST
		values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);

		// ARTIST_ID
		values.put(MediaStore.Audio.AudioColumns.ARTIST_ID, artistId);

		// BOOKMARK
		values.put(MediaStore.Audio.AudioColumns.BOOKMARK, bookmark);

		// COMPOSER
		values.put(MediaStore.Audio.AudioColumns.COMPOSER, composer);

		// DURATION
		values.put(MediaStore.Audio.AudioColumns.DURATION, duration);

		// TRACK
		values.put(MediaStore.Audio.AudioColumns.TRACK, track);

		// YEAR
		values.put(MediaStore.Audio.AudioColumns.YEAR, year);

		// IS_PODCAST
		values.put(MediaStore.Audio.AudioColumns.IS_PODCAST, isPodcast);

		// IS_ALARM values
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, isAlarm);

		// IS_NOTIFICATION
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, isNotification);

		// IS_MUSIC
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, isMusic);

		// IS_RINGTONE 	
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, isRingtone);

		// Chooses the internal or external audio table from the destination path.
		final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(newFilePath);
		LOG.i(TAG, "upsert " + contentUri + " with " + values);

		// upsertMedia receives the full row; the id it returns enters mAudioIdMapping below when
		// the sender's id is also present.
		final String newAudioId = upsertMedia(contentUri, values);
		LOG.i(TAG, "newAudioId=" + newAudioId);

		//keep track of our audio ids
		LOG.i(TAG, "oldAudioId=" + oldAudioId);
		// Both ids must be present. After a failed upsert no mapping exists, and playlist members
		// pointing at that audio are inserted with a null AUDIO_ID.
		if (oldAudioId != null && newAudioId != null) {
			if (mAudioIdMapping == null) {
				mAudioIdMapping = new HashMap<String, String>();
			}
			mAudioIdMapping.put(oldAudioId, newAudioId);
		}
		LOG.i(TAG, "mAudioIdMapping:" + mAudioIdMapping);
	}

	/**
	 * Replaces any local external playlist with the same name: the existing one is deleted, a new
	 * one is inserted with a provider-assigned id, and its members are added through
	 * insertMembers. The sender's playlist id is never kept, because insertPlaylist strips _ID.
	 */
	private void saveAudioPlaylist(JioAudioPlaylistObject jioAudioPlaylist) {

		LOG.i(TAG, "saveAudioPlaylist(" + jioAudioPlaylist.toJsonString() + ")");

		final String playlistId = jioAudioPlaylist.getId();
		final String playlistName = jioAudioPlaylist.getName();

		final ContentValues playListValues = new ContentValues();
		// The sent _ID is added here only for insertPlaylist to remove it again; playlistExists
		// matches on NAME alone.
		playListValues.put(MediaStore.Audio.Playlists._ID, playlistId);
		playListValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
		LOG.i(TAG, "save playlist: [" + playListValues + "] with updated members");

		//check if playlist exists
		String existingPlaylistId = playlistExists(playListValues);
		LOG.i(TAG, "save playlist: [" + playlistId + "," + playlistName + "] existingPlaylistId=" + existingPlaylistId);
		// Only the first matching playlist is found, so if two local playlists share the name, one
		// is left in place.
		if (existingPlaylistId != null) {
			// delete the existing playlist, it is replaced by the new one below
			deletePlaylist(existingPlaylistId);
		}

		//insert
		String newPlaylistId = insertPlaylist(playListValues);
		LOG.i(TAG, "save playlist: [" + playlistId + "," + playlistName + "] newPlaylistId=" + newPlaylistId);

		//insert (update) members
		if (newPlaylistId != null) {
			insertMembers(newPlaylistId, jioAudioPlaylist.getMembers());
		}

	}

	/**
	 * Returns the _ID of the first external playlist whose name equals the NAME value. It returns
	 * null when none matches or the query throws.
	 */
	private String playlistExists(ContentValues values) {
		String id = null;

		final String[] playlistProjection = {
				MediaStore.Audio.Playlists._ID, 
				MediaStore.Audio.Playlists.NAME 
		};
		final String playlistSelection = "name =?";
		final String[] playlistValues = { 
				values.getAsString(MediaStore.Audio.Playlists.NAME) 
		};

		Cursor cursor = null;
		try {
			cursor = sContext.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
					                                     playlistProjection, 
					                                     playlistSelection, 
					                                     playlistValues, 
					                                     null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				id = getString(cursor, MediaStore.Audio.Playlists._ID);
			}
		} catch (Exception e) {
			LOG.e(TAG, "problem checking for playlist " + values);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return id;
	}

	/**
	 * Deletes by appending the id to the playlists URI. It returns true when at least one row was
	 * removed, and a thrown exception counts as zero rows. saveAudioPlaylist ignores the result.
	 */
	private boolean deletePlaylist(String playlistId) {

		int numDeleted = 0;
		try {
			Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.buildUpon().appendPath(playlistId).build();
			LOG.i(TAG, "playlist uri=" + uri);

			numDeleted = sContext.getContentResolver().delete(uri, null, null);
			
		} catch (Exception e) {
			LOG.e(TAG, "problem deleting playlist " + playlistId + ": " + e.toString());
		} 

		LOG.i(TAG, "deleted playlist " + playlistId + "? " + (numDeleted > 0));

		return (numDeleted > 0);
	}

	/**
	 * Removes _ID from the caller's values, changing them, so the provider assigns the id. The new
	 * id is the last path segment of the returned URI, so .../playlists/57 gives "57". It is null
	 * when insert returns null or throws.
	 */
	private String insertPlaylist(ContentValues values) {
		String id = null;

		try {
			values.remove(MediaStore.Audio.Playlists._ID);
			Uri newUri = sContext.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			LOG.i(TAG, "playlist newUri=" + newUri);
			if (newUri != null) {
				id = newUri.getLastPathSegment();
			}
			
		} catch (Exception e) {
			LOG.e(TAG, "problem checking for playlist " + values + ": " + e.toString());
			e.printStackTrace();
		} 

		LOG.i(TAG, "playlist newPlaylistId=" + id);

		return id;
	}

	/**
	 * Inserts each member object into the given playlist's members table. The sender's audio id is
	 * translated through mAudioIdMapping, and a missing mapping gives a null AUDIO_ID. A JSON
	 * failure skips only that member. A non-numeric playlistId makes parseLong throw before the
	 * loop, and the exception propagates to the caller.
	 */
	public void insertMembers(String playlistId, JSONArray members) {

		LOG.i(TAG, "insertMembers(" + playlistId + "," +members + ")");

		final Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId));
		LOG.i(TAG, "insertMembers() uri=" + membersUri);

		// A null members array, as sent for an empty playlist, gives zero iterations.
		final int numMembers = members == null ? 0 : members.length();
		for (int i=0; i<numMembers; i++) {
			try {
				JSONObject member = members.getJSONObject(i);
				LOG.i(TAG, "insertMembers() member[" + i + "]=" + member);

				ContentValues values = new ContentValues();

				// A key absent from the member object is left out of the row rather than set to
				// null.
				if (member.has("audio.playlist.member.audio_id")) {
					final String oldAudioId = member.getString("audio.playlist.member.audio_id");
					String newAudioId = null;
					if (mAudioIdMapping != null) {
						newAudioId = mAudioIdMapping.get(oldAudioId);
					}
					LOG.i(TAG, "insertMembers() oldAudioId: " + oldAudioId + ", newAudioId: " + newAudioId);
					values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, newAudioId);
				}
				if (member.has("audio.playlist.member.play_order")) {
					final String playOrder = member.getString("audio.playlist.member.play_order");
					values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
				}
				if (member.has("audio.playlist.member.content_directory")) {
					final String contentDirectory = member.getString("audio.playlist.member.content_directory");
					values.put(MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY, contentDirectory);
				}
				if (member.has("audio.playlist.member.content_default_sort_order")) {
					final String defaultSortOrder = member.getString("audio.playlist.member.content_default_sort_order");
					values.put(MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER, defaultSortOrder);
				}

				LOG.i(TAG, "insertMembers() add playlist member: " + values);

				Uri newMemberUri = sContext.getContentResolver().insert(membersUri, values);
				LOG.i(TAG, "addReminder() newMemberUri: " + newMemberUri);
				if (newMemberUri != null) {
					LOG.d(TAG, "insertMembers() Member Successfully Added, uri: " + newMemberUri);
				} else {
					LOG.e(TAG, "insertMembers() Member Not Added (" +member +")");
				}
			} catch(JSONException e) {
				LOG.e(TAG, "problem adding playlist member: " + e.toString());
				e.printStackTrace();
			}
		}
		
		LOG.i(TAG, "playlist members done");
	}

	/**
	 * Forwards byte progress under class type 12.
	 */
	@Override
	public void handleFileProgress(long bytesTransferred) {
		super.handleFileProgress(12, bytesTransferred);
	}

	/**
	 * Handles the peer's confirmation of a file: the path moves from mFilesToTransfer to
	 * mFilesTransferred. With a real size, the confirmed count rises, the size is subtracted from
	 * the outstanding byte count and the listener is told; once the queue is empty, a null status
	 * marks the class done.
	 */
	@Override
	public void handleFileConfirmed(String filePath, long fileSize) {

		LOG.e(TAG, ",handleFileConfirmed," + filePath + "," + fileSize);

		//file has been received on other end, so remove from send list
		if (mFilesToTransfer.contains(filePath)) {
			mFilesToTransfer.remove(filePath);
		}
		mFilesTransferred.add(filePath);

		// Only a size of -1 skips counting and notifications; a size of zero still counts as a
		// confirmed item.
		if (fileSize != -1) {
			//update native client count and bytes
			mClassItemsTransferred++;
			mBytesTransferred -= fileSize;
			LOG.d(TAG, "handleFileConfirmed() we have sent " + mClassItemsTransferred + " of " + mClassItemsTotal + " items");
			LOG.i(TAG, "handleFileConfirmed() there are now " + mFilesToTransfer.size() + " files left");
			LOG.i(TAG, "handleFileConfirmed() there are now " + mFilesTransferred.size() + " files done");
			LOG.i(TAG, "handleFileConfirmed(" + mFilesTransferred.size() + ") fileSize=" + fileSize + ": mBytes left to be confirmed=" + mBytesTransferred+ " bytes");

			//inform data manager of progress on confirmed file 
			mDataManagerInterface.transferCompleteforFile(12, fileSize);

			//check if all media files are sent, if so let the UI know
			if (mFilesToTransfer.size() == 0) {
				// Fires on every confirmation made while the queue is empty, not only the first
				// one.
				mDataManagerInterface.transferClassStatus(12, null);
			}
		}
	}

	/**
	 * Delegates to the base class with the class type and the same label that doP2PTransfer
	 * announces.
	 */
	@Override
	public void handleFilesConfirmed() {
		LOG.i(TAG, "handleFilesConfirmed()");
		super.handleFilesConfirmed(12, "AUDIO REPLICATION");
	}

	/**
	 * Only logs; progress and completion arrive through handleFileProgress and
	 * handleFileConfirmed.
	 */
	@Override
	public void handleFileSent(String filename, byte[] fileID, long filesize, int status) {
		LOG.i(TAG, "handleFileSent(" + filename + "," + new String(fileID) + "," + filesize + "," + status + ")");
	}

	/**
	 * Moves a received file from BusHandler.TRANSFER_DIR to the destination recorded by saveAudio
	 * or saveContactRingtone, scans it into the media store and updates progress. The mFilePathMap
	 * entry is removed on use, so a second arrival under the same path has no destination and is
	 * scanned where it lies. When mClassItemsProcessed reaches mClassItemsTotal, the class is
	 * reported finished with the current mTransferStatus.
	 */
	@Override
	public void handleFileReceived(String filePath, byte[] fileID, long filesize, int status) {
		LOG.i(TAG, "handleFileReceived(" + filePath + "," + fileID + "," + filesize + "," + status + ")");

		// A status of 12 returns before any counting, so such a call never advances
		// mClassItemsProcessed.
		if (status == 12) {
			return;
		}

		//get the filepath
		String newFilePath = null;
		File destFile = null;
		synchronized (this) {
			// Removed rather than read, so each recorded destination is used once.
			newFilePath = mFilePathMap.remove(filePath);
			LOG.i(TAG, "handleFileReceived() filePath=" + filePath + ", newFilePath=" + newFilePath);
			if (newFilePath != null) {
				destFile = new File(newFilePath);
				//check the directories exists			
				File destDir = destFile.getParentFile();
				// Creates the parent directory so that renameTo and copyFile below have somewhere
				// to write.
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
			} else {
				LOG.e(TAG, "handleFileReceived(" + filePath + ") does not have a filepath in mFilePathMap!");
			}
		}

		//move the received file to destination
		File tmpFile = new File(BusHandler.TRANSFER_DIR, filePath);
		LOG.i(TAG, "handleFileReceived() tmpFile=" + tmpFile.getAbsolutePath());
		// The file arrives under TRANSFER_DIR with the sender's path appended. If it is missing,
		// only the processed count moves.
		if (tmpFile.exists()) {

			// Counted on arrival, before the move, so a failed move still shows as progress.
			mClassItemsTransferred++;

			//inform data manager of progress on received file 
			if (mDataManagerInterface != null) {
				mDataManagerInterface.transferClassProgress(12, mClassItemsTransferred);
				mDataManagerInterface.transferCompleteforFile(12, tmpFile.length());
			} else{
				LOG.e(TAG, "handleFileReceived() mDataManagerInterface IS NULL");
			}
			
			if (destFile != null) {
				//if the destination differs in size then rename, otherwise add to media-scanner without renaming
				if(destFile.length() != tmpFile.length() ){
					// The move is skipped when the destination already has the same length.
					// Otherwise renameTo is tried first and copyFile is the fallback, for instance
					// across file systems. A missing destination has length 0, so any non-empty
					// temporary file is moved.
					if (!tmpFile.renameTo(destFile) && !copyFile(tmpFile, destFile)) {
						LOG.e(TAG, "handleFileReceived() could not move " + tmpFile + " to " + destFile);
					}
				}
				
				// The listener is looked up by destination path, so a ringtone recorded in
				// mCustomRingtoneMap can repoint contacts once the scan returns its new URI.
				MediaScannerConnection.OnScanCompletedListener scanCompletedListener = createScanCompletedListener(newFilePath);
				addToMediaStore(destFile, scanCompletedListener);			
				// After a rename the temporary file no longer exists. After a copy, or a skipped
				// move, the lengths match and the temporary file is deleted. If the copy failed,
				// the temporary file is kept.
				if(tmpFile.exists() && destFile.length() == tmpFile.length()){
					tmpFile.delete();
				}
				
			} else {
				//add file to the media store
				MediaScannerConnection.OnScanCompletedListener scanCompletedListener = createScanCompletedListener(tmpFile.getAbsolutePath());
				// With no recorded destination, the file is scanned in place in TRANSFER_DIR, and
				// the listener is looked up by the temporary path.
				addToMediaStore(tmpFile, scanCompletedListener);
			}
			
			
		} else {
			LOG.e(TAG, "handleFileReceived() problem moving downloaded file " + tmpFile + " to " + destFile + " - download file does not exist!");
		}

		mClassItemsProcessed++;
		LOG.i(TAG, "handleFileReceived() processed " + mClassItemsProcessed + " of " + mClassItemsTotal);
		// Equality is tested, so completion is reported only on the call that makes the two counts
		// meet.
		if (mClassItemsProcessed == mClassItemsTotal) {
			LOG.i(TAG, "handleFileReceived() data class completed, mListener=" + mDataManagerInterface);
			mDataManagerInterface.transferClassStatus(12, null);
			mDataManagerInterface.transferCompleteForDataClass(12, mTransferStatus);
		}

	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator suffix rules out sibling prefixes: with base /sdcard/Music, /sdcard/Music2/a.mp3
	 * fails while /sdcard/Music/a.mp3 passes, and the base itself counts as inside. An IOException
	 * during canonicalisation rejects the file.
	 */
	private static boolean isWithinDir(File baseDir, File file) {
		try {
			final String basePath = baseDir.getCanonicalPath();
			final String path = file.getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds the callback passed to addToMediaStore, or returns null when mCustomRingtoneMap or
	 * the path is null. If the map holds a sender URI for this path, the callback sets
	 * CUSTOM_RINGTONE to the newly scanned URI on every raw contact and contact that still holds
	 * the sender's URI; otherwise the callback only logs.
	 */
	private MediaScannerConnection.OnScanCompletedListener createScanCompletedListener(final String newFilePath) {

		LOG.i(TAG, "createScanCompletedListener(" + newFilePath + ") mCustomRingtoneMap: " + mCustomRingtoneMap);
		MediaScannerConnection.OnScanCompletedListener scanCompletedListener = null;

		if (mCustomRingtoneMap != null && newFilePath != null) {

			final String oldCustomRingtoneUri = mCustomRingtoneMap.get(newFilePath);
			LOG.i(TAG, "createScanCompletedListener(" + newFilePath + ") oldCustomRingtoneUri=" + oldCustomRingtoneUri);
			if (oldCustomRingtoneUri != null) {
				scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						LOG.i(TAG, "createScanCompletedListener().onScanCompleted() path: " + path + ", uri: " + uri);

						// if we have a new uri, then we have to set all rawcontacts, then contacts custom ringtone to the new uri
						if (uri != null) {
							// Nothing is updated when the scan yields no URI, so contacts keep the
							// sender's URI.
							final String newUri = uri.toString();

							//replace the old custom ringtone uri of all rawcontacts with the new uri
							ContentValues values = new ContentValues();
							values.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, newUri);

							// Raw contacts are updated first, then the aggregate contacts table,
							// with the same new value and the same match on the old URI.
							int numberOfRows = sContext.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, 
									                                                values, 
									                                                ContactsContract.RawContacts.CUSTOM_RINGTONE + "=?", 
									                                                new String[] { oldCustomRingtoneUri });
							LOG.i(TAG, "createScanCompletedListener().onScanCompleted() number of RawContact rows updated: " + numberOfRows);

							//replace the old custom ringtone uri of all contacts with the new uri
							numberOfRows = sContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, 
									                                            values, 
									                                            ContactsContract.Contacts.CUSTOM_RINGTONE + "=?", 
									                                            new String[] { oldCustomRingtoneUri });
							LOG.i(TAG, "createScanCompletedListener().onScanCompleted() number of Contact rows updated: " + numberOfRows);

						}
					}
				};
			} else {
				scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						LOG.i(TAG, "createScanCompletedListener().onScanCompleted() path: " + path + ", new uri: " + (uri != null ? uri.toString() : "NULL"));
					}
				};
			}
						
			LOG.i(TAG, "createScanCompletedListener(" + newFilePath + ") scanCompletedListener=" + scanCompletedListener);
		}
		return scanCompletedListener;
	}
	
}
