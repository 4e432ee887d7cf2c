/*
 * Moves audio between two devices through MediaStore. When sending, it gathers readable audio rows
 * into AudioItem lists, adds contact ringtones that point at internal audio, and announces
 * ringtones, songs and playlists as objects of types 4, 12 and 30, then announces the files. When
 * receiving, it holds each announced object, keyed by the sender's file path, until the matching
 * file arrives, writes the file under a public folder and, after the media scan, updates its
 * MediaStore row. New content URIs are recorded against old song ids so playlists can be rebuilt
 * once every announced song is saved.
 */
package com.zenlerio.jio.jiocore.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.zenlerio.jio.jiocore.ContentConstants;
import com.zenlerio.jio.jiocore.ObjectSender;
import com.zenlerio.jio.jiocore.model.AudioItem;
import com.zenlerio.jio.jiocore.model.AudioObject;
import com.zenlerio.jio.jiocore.model.CustomRingtone;
import com.zenlerio.jio.jiocore.model.PlaylistObject;
import com.zenlerio.jio.jiocore.model.RingtoneObject;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the shared JioMediaManager fields bytesTotal, itemsTotal, selectedBytes,
 * selectedCount, transferStatus, filesToTransfer, filesTransferred and listener. Here
 * transferStatus is set to 0 when a transfer or ringtone scan starts and to 4 when a step fails,
 * and every sending loop checks it for 3 to stop early. Counting (countItems, runTransfer or
 * transferUris) fills the lists and totals that onTransferStart2 later sends.
 */
public class JioAudioManager extends JioMediaManager {
    private static final transient FileLogger logger = FileLogger.getInstance();

    /**
     * Public storage folders resolved once when the class loads; they give the path prefixes
     * stripped when sending and the destination folders chosen when receiving.
     */
    public final static File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    public final static File alarmDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
    public final static File notificationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
    public final static File podcastDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
    public final static File ringtoneDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);

    /**
     * Prefix test for contact ringtones: initCustomRingtoneMap2 keeps only ringtone URIs that
     * start with this string.
     */
    static final String internalAudioUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString();
    /**
     * Received song metadata keyed by the sender's file path. createFile removes an entry when its
     * file arrives, so an empty map after songs were received means every announced song has
     * arrived.
     */
    public transient HashMap<String, AudioObject> audioMetaData;
    /**
     * Received playlists, appended in arrival order and restored by the scan listener once
     * audioMetaData is empty.
     */
    public transient ArrayList<PlaylistObject> audioPlaylists;
    /**
     * Received ringtone metadata keyed by the sender's file path; createFile looks here only when
     * no song entry matches the arriving file.
     */
    public transient HashMap<String, RingtoneObject> ringtoneMetaData;
    /**
     * Rebuilt by initCustomRingtoneMap2 only when at least one contact has a ringtone; its sizes
     * are added into byte totals by getSelectedBytes and updateSelectedAudio.
     */
    public HashMap<String, CustomRingtone> customRingtoneMap; //file path to ringtone info
    /**
     * Filled by saveAudioId when a received song is scanned and read by insertPlaylistMembers; the
     * whole map is written to a private file after each put.
     */
    public HashMap<String, String> audioIdMap; //old device audio id to new content uri
    /**
     * Every eligible song from the last MediaStore query; loadItems, runTransfer and
     * queryAudioByUris each replace it with a new list.
     */
    List<AudioItem> extAudioFiles;
    /**
     * Songs chosen for sending. When it holds any song, transferExtAudio announces this list
     * instead of extAudioFiles.
     */
    List<AudioItem> filesToTransfer2;
    /**
     * Songs offered for selection; getSelectedAudio builds it lazily through prepareSelectedAudio.
     */
    private List<AudioItem> selectedAudio;
    /**
     * Running count of items replicated in this transfer, shown in status text as filesToTransfer
     * size over this value; onTransferStart2 resets it to 0.
     */
    private int replicatedCount;

    /**
     * The three object types this manager handles, matching the three branches of
     * onObjectReceived: 12 for songs, 4 for ringtones, 30 for playlists.
     */
    private final static int[] transferTypes = {12, 4, 30};

    /**
     * Returns the last path segment of the given content uri, or null.
     */
    private String getMediaId(String contentId) {
        logger.debug("JioAudioManager", "getMediaId: contentUri=" + contentId);
        String mediaId = null;
        if (contentId != null) {
            try {
                Uri contentUri = Uri.parse(contentId);
                mediaId = contentUri.getLastPathSegment();
            } catch (Exception e) {
                // A parse failure is logged and null is returned instead of an exception.
                logger.error("JioAudioManager", "getMediaId: " + e.toString());
            }
        }
        return mediaId;
    }


    /**
     * Builds selectedAudio and filesToTransfer2 from the file paths returned by
     * fetchTransferredFiles(12), matched against extAudioFiles. It runs at most once: when either
     * list already exists, the songs already chosen are the selection. It does nothing when no
     * paths are returned or no songs have been loaded.
     */
    public void prepareSelectedAudio() {
        // The file paths returned for type 12 are the ones to preselect; null means there is
        // nothing to match.
        List<String> selectedUris = fetchTransferredFiles(12);
        if (selectedUris == null || extAudioFiles == null)
            return;

        // Either list existing means a selection was already made, so only selectedAudio is
        // filled, copied from filesToTransfer2, and the totals are left alone.
        if (filesToTransfer2 != null || selectedAudio != null) {
            if (selectedAudio == null) {
                selectedAudio = new ArrayList<>(filesToTransfer2);
            }
            return;
        }

        selectedAudio = new ArrayList<>();
        filesToTransfer2 = new ArrayList<>();
        // The set drops duplicate paths, so countToMatch counts each distinct path once and
        // lookups stay constant time.
        Set<String> uriSet = new HashSet<>();
        uriSet.addAll(selectedUris);

        // Totals restart at zero so they sum only the matched songs.
        selectedBytes = 0;
        selectedCount = 0;

        int countToMatch = uriSet.size();
        int countMatched = 0;

        for (AudioItem audio : extAudioFiles) {
            String uri = audio.getFilePath();
            if (uriSet.contains(uri)) {
                audio.setPreselected(true);
                audio.setSelected(true);
                audio.setTransferable(true);
                selectedAudio.add(audio);
                filesToTransfer2.add(audio);
                // getSize holds the byte length as a decimal string written in createAudioEntry,
                // so parseLong succeeds for every loaded song.
                selectedBytes += Long.parseLong(audio.getSize());
                selectedCount++;
                countMatched++;
            }
            // Stops scanning once every distinct path has matched. Example: with 3 paths, finding
            // the third match at song 10 of 500 ends the loop there.
            if (countMatched >= countToMatch) {
                break;
            }
        }
        // The class totals are replaced by the selection totals, so later progress reports cover
        // only the chosen songs.
        bytesTotal = selectedBytes;
        itemsTotal = selectedCount;
        // Some paths had no loaded song, for example 3 paths with only 2 matched, so the selection
        // is flagged as partial.
        if (countMatched < countToMatch) {
            partiallySelected = true;
        }
    }

    /**
     * Announces every song of filesToTransfer2, or of extAudioFiles when that list is null or
     * empty, skipping paths already in filesTransferred. A song that is also a contact ringtone
     * carries that ringtone's URI. Any exception ends the step, sets status 4 and reports ERROR
     * for type 12.
     */
    protected void transferExtAudio() {
        logger.debug("JioAudioManager", "transferExtAudio: mCustomRingtoneMap=" + customRingtoneMap);
        logger.debug("JioAudioManager", "transferExtAudio: mFilesTransferred=" + filesTransferred);
        logger.debug("JioAudioManager", "transferExtAudio: mFilesToTransfer=" + filesToTransfer);

        long startTIme = System.currentTimeMillis();
        try {
            if (filesToTransfer2 != null && filesToTransfer2.size() > 0) {
                logger.info("JioAudioManager", "transferExtAudio: there are " + filesToTransfer2.size() + " ext audio files");
                // The full list size is added, including songs later skipped as already
                // transferred, so the status denominator counts them too.
                replicatedCount += filesToTransfer2.size();

                if (listener != null) {
                    listener.transferClassStatus(12, "REPLICATING " + filesToTransfer.size() + "/" + replicatedCount);
                }
                int index = 0;
                for (AudioItem audio : filesToTransfer2) {
                    index++;
                    // Status 3 ends the loop; songs not yet reached are not announced.
                    if (transferStatus == 3) {
                        logger.error("JioAudioManager", "transferExtAudio: mTransferStatus=" + transferStatus);
                        break;
                    }
                    if (filesTransferred.contains(audio.getFilePath())) {
                        logger.info("JioAudioManager", "transferExtAudio: " + audio.getFilePath() + " has been transferred already");
                    } else {
                        // The ringtone URI is attached so the receiver learns the song is also a
                        // contact ringtone.
                        if (customRingtoneMap != null && customRingtoneMap.containsKey(audio.getFilePath())) {
                            Log.d("JioAudioManager", "audio file path " + audio.getFilePath());
                            String ringtoneUri = customRingtoneMap.get(audio.getFilePath()).getUri();
                            audio.setRingtoneUri(ringtoneUri);
                            logger.error("JioAudioManager", "transferExtAudio: this is file is being used as a custom ringtone, Uri=" + ringtoneUri);
                        }
                        // index also counts skipped songs, so lastItem is true only when the song
                        // at the final list position is itself announced.
                        announceAudioItem(audio, index == filesToTransfer2.size());
                    }
                }
            } else if (extAudioFiles != null && extAudioFiles.size() > 0) {
                logger.info("JioAudioManager", "transferExtAudio: there are " + extAudioFiles.size() + " ext audio files");
                replicatedCount += extAudioFiles.size();

                if (listener != null) {
                    listener.transferClassStatus(12, "REPLICATING " + filesToTransfer.size() + "/" + replicatedCount);
                }
                int index = 0;
                for (AudioItem audio : extAudioFiles) {
                    index++;
                    if (transferStatus == 3) {
                        logger.error("JioAudioManager", "transferExtAudio: mTransferStatus=" + transferStatus);
                        break;
                    }
                    if (filesTransferred.contains(audio.getFilePath())) {
                        logger.info("JioAudioManager", "transferExtAudio: " + audio.getFilePath() + " has been transferred already");
                    } else {
                        if (customRingtoneMap != null && customRingtoneMap.containsKey(audio.getFilePath())) {
                            Log.d("JioAudioManager", "audio file path " + audio.getFilePath());
                            String ringtoneUri = customRingtoneMap.get(audio.getFilePath()).getUri();
                            audio.setRingtoneUri(ringtoneUri);
                            logger.error("JioAudioManager", "transferExtAudio: this is file is being used as a custom ringtone, Uri=" + ringtoneUri);
                        }
                        announceAudioItem(audio, index == extAudioFiles.size());
                    }
                }
            }
            logger.info("JioAudioManager", "startTransfer: replication done, now transfer files? mTransferStatus=" + transferStatus + ", files available for transfer " + filesToTransfer.size() + "/" + replicatedCount);
            if (listener != null) {
                listener.transferClassStatus(12, "REPLICATING " + filesToTransfer.size() + "/" + replicatedCount);
            }
            logger.info("JioAudioManager", "transferExtAudio: there are " + filesToTransfer.size() + " audio files to transfer");
        } catch (Exception e) {
            logger.error("JioAudioManager", "transferExtAudio: problem with audio files transfer: " + e.toString() + ", mTransferStatus was " + transferStatus);
            transferStatus = 4;
            if (listener != null) {
                listener.transferClassStatus(12, "ERROR");
            }
        }
        long stopTime = System.currentTimeMillis();
        logger.info("JioAudioManager", "transferExtAudio: DONE time taken: " + (stopTime - startTIme) + "mS, mTransferStatus=" + transferStatus + ", bytes transferred: " + bytesTransferred);
    }

    /**
     * Sends every external playlist with its members as an PlaylistObject. A failure on one
     * playlist is logged and the next is tried. Only a failure of the playlist query itself sets
     * status 4.
     */
    protected void transferPlaylists() {
        // Playlists are sent after songs and ringtones in onTransferStart2; this step ignores any
        // earlier status 4 and runs anyway.
        logger.error("JioAudioManager", "transferPlaylists: mTransferStatus=" + transferStatus);
        Cursor playlistCursor = null;
        try {
            // The projection supplies the _ID and NAME columns read for each playlist below.
            playlistCursor = JioSwitchApplication.getAppContext().getContentResolver().query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, ContentConstants.idNameProjection,
                    null, null, null);
            if (playlistCursor != null && playlistCursor.getCount() > 0) {
                ObjectSender objectSender = ObjectSender.getInstance();
                logger.info("JioAudioManager", "transferPlaylists: there are " + playlistCursor.getCount() + " external playlists");
                // Status 3 stops this loop and the member loop; a playlist interrupted between
                // members is still sent with the members gathered so far.
                while (playlistCursor.moveToNext() && transferStatus != 3) {
                    try {
                        String playlistId = getStringColumn(playlistCursor, MediaStore.Audio.Playlists._ID);
                        String playlistName = getStringColumn(playlistCursor, MediaStore.Audio.Playlists.NAME);

                        JSONObject playlistData = new JSONObject();
                        playlistData.put("audio.playlist.id", playlistId);
                        playlistData.put("audio.playlist.name", playlistName);

                        // Stays null when the playlist has no members or the member query fails;
                        // org.json put with a null value leaves the members key absent.
                        JSONArray playlistMembers = null;
                        Cursor membersCursor = null;
                        try {
                            // The members URI needs the playlist id as a number; a non-numeric id
                            // throws here and the playlist is sent without members.
                            Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId));
                            logger.info("JioAudioManager", "transferPlaylists: playlist uri: " + membersUri);
                            membersCursor = JioSwitchApplication.getAppContext().getContentResolver().query(membersUri, null, null, null, null);

                            logger.info("JioAudioManager", "transferPlaylists: playlist members cursor=" + membersCursor + " members count: " + (membersCursor == null ? "-" : membersCursor.getCount()));

                            if (membersCursor != null && membersCursor.getCount() > 0) {
                                playlistMembers = new JSONArray();
                                while (membersCursor.moveToNext()) {
                                    logger.info("JioAudioManager", "transferPlaylists: mTransferStatus=" + transferStatus);
                                    if (transferStatus == 3) {
                                        break;
                                    }
                                    try {
                                        String id = getStringColumn(membersCursor, MediaStore.Audio.Playlists.Members._ID);
                                        String audioId = getStringColumn(membersCursor, MediaStore.Audio.Playlists.Members.AUDIO_ID);
                                        String playOrder = getStringColumn(membersCursor, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                                        // Reads a column literally named "members"; its value
                                        // travels under the content_directory key and is written
                                        // back to the same column on restore.
                                        String members = getStringColumn(membersCursor, "members");
                                        String contentDefaultSortOrder = getStringColumn(membersCursor, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);

                                        JSONObject member = new JSONObject();
                                        member.put("audio.playlist.member.id", id);
                                        member.put("audio.playlist.member.audio_id", audioId);
                                        member.put("audio.playlist.member.play_order", playOrder);
                                        member.put("audio.playlist.member.content_directory", members);
                                        member.put("audio.playlist.member.content_default_sort_order", contentDefaultSortOrder);
                                        playlistMembers.put(member);
                                    } catch (Exception e) {
                                        logger.error("JioAudioManager", "transferPlaylists: problem creating audio playlist member: " + e.toString() + ", mTransferStatus was " + transferStatus);
                                    }
                                }
                                logger.info("JioAudioManager", "transferPlaylists: members:" + playlistMembers);
                            }
                        } catch (Exception e) {
                            logger.error("JioAudioManager", "transferPlaylists: problem creating audio playlist members: " + e.toString() + ", mTransferStatus was " + transferStatus);
                        } finally {
                            // The member cursor is closed in every case before the playlist is
                            // sent.
                            if (membersCursor != null) {
                                membersCursor.close();
                                membersCursor = null;
                            }
                        }
                        playlistData.put("audio.playlist.members", playlistMembers);
                        PlaylistObject audioPlaylist = new PlaylistObject(playlistData);
                        logger.info("JioAudioManager", "transferPlaylists: playlist:" + audioPlaylist.toJsonString());
                        // Each playlist goes out on its own through the shared ObjectSender
                        // instance, not through the batch used for songs.
                        objectSender.sendObject(audioPlaylist);
                    } catch (Exception e) {
                        logger.error("JioAudioManager", "transferPlaylists: problem transferring audio playlost file: " + e.toString() + ", mTransferStatus was " + transferStatus);
                    }


                }
            }
        } catch (Exception e) {
            logger.error("JioAudioManager", "transferPlaylists: problem transferring audio playlist files: " + e.toString() + ", mTransferStatus was " + transferStatus);
            // Only failures outside a single playlist, such as the playlist query itself, reach
            // here and set status 4.
            transferStatus = 4;
        } finally {
            if (playlistCursor != null) {
                playlistCursor.close();
            }
        }
        logger.error("JioAudioManager", "transferPlaylists: mTransferStatus=" + transferStatus);
    }

    /**
     * Replicates each custom ringtone whose file still exists, is readable, is within the size
     * limit and has not been transferred, as a RingtoneObject built from the map entry. A failure
     * on one ringtone sets status 4 and reports ERROR for type 4, but the loop goes on, since only
     * status 3 stops it.
     */
    protected void transferRingtones() {
        logger.debug("JioAudioManager", "transferRingtone: mCustomRingtoneMap=" + customRingtoneMap);
        logger.debug("JioAudioManager", "transferRingtone: mFilesTransferred=" + filesTransferred);
        logger.debug("JioAudioManager", "transferRingtone: mFilesToTransfer=" + filesToTransfer);

        int ringtoneCount = (customRingtoneMap == null ? 0 : customRingtoneMap.size());
        if (ringtoneCount > 0) {
            // Counted from the map size before any ringtone is skipped, so skipped ones still
            // raise the denominator.
            replicatedCount += ringtoneCount;
            if (listener != null) {
                listener.transferClassStatus(4, "REPLICATING " + filesToTransfer.size() + "/" + replicatedCount);
            }
            Iterator<CustomRingtone> iterator = customRingtoneMap.values().iterator();
            while (iterator.hasNext() && transferStatus != 3) {
                try {
                    CustomRingtone jioRingtone = iterator.next();
                    if (jioRingtone != null) {
                        String filePath = jioRingtone.getFilePath();
                        Log.d("JioAudioManager", "audio file path " + filePath);

                        if (filesTransferred.contains(filePath)) {
                            logger.info("JioAudioManager", "transferRingtone: " + filePath + " has been transferred already");
                        } else {
                            // The file is checked again at send time because it can change after
                            // the map was built during counting.
                            File ringtoneFile = new File(filePath);
                            if (ringtoneFile.exists() && ringtoneFile.canRead()) {
                                long ringtoneFileSize = ringtoneFile.length();
                                if (exceedsFileSizeLimit(ringtoneFileSize)) {
                                    logger.info("JioAudioManager", "transferRingtone: will NOT announce file at " + ringtoneFile.getAbsolutePath() + " IT'S TOO BIG. size=" + ringtoneFileSize);
                                } else {
                                    JSONObject jsonRingtone = new JSONObject();
                                    jsonRingtone.put("media.filepath", filePath);
                                    jsonRingtone.put("ringtone.uri", jioRingtone.getUri());
                                    jsonRingtone.put("ringtone.title", jioRingtone.getTitle());
                                    jsonRingtone.put("ringtone.displayname", jioRingtone.getTitle());
                                    jsonRingtone.put("ringtone.mimetype", jioRingtone.getMimeType());
                                    jsonRingtone.put("ringtone.size", jioRingtone.getSize());
                                    RingtoneObject objectToSend = new RingtoneObject(jsonRingtone);
                                    // replicate takes no last-item flag, unlike batchReplicate
                                    // used for songs.
                                    replicate(objectToSend);
                                    if (listener != null) {
                                        listener.transferClassStatus(4, "REPLICATING " + filesToTransfer.size() + "/" + replicatedCount);
                                    }
                                }
                            } else {
                                logger.info("JioAudioManager", "transferRingtone: will NOT announce file at " + ringtoneFile.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("JioAudioManager", "transferRingtone: Problem with transfer " + e.toString() + ", mTransferStatus was " + transferStatus);
                    transferStatus = 4;
                    if (listener != null) {
                        listener.transferClassStatus(4, "ERROR");
                    }
                }
            }
        }
    }

    /**
     * Returns list of media data types that map to this manager
     *
     * @return int array containing data types
     */
    @Override
    public int[] getDataTypes() {
        return transferTypes;
    }

    /**
     * Sets the explicit selection that transferExtAudio prefers; null or an empty list makes it
     * send every loaded song instead.
     */
    public void setFilesToTransfer(List<AudioItem> filesToTransfer) {
        filesToTransfer2 = filesToTransfer;
    }

    /**
     * Resets totals, rebuilds the ringtone map, which adds ringtone items and bytes, then fills
     * filesToTransfer2 from the recorded type-12 paths through collectSelectedPhotos and reports
     * the totals under type 12. extAudioFiles is left as a new empty list.
     */
    @Override
    public void runTransfer(DataManager.ProgressListener progressListener) {
        bytesTotal = 0;
        itemsTotal = 0;
        logger.error("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + itemsTotal + ", mBytesTotal=" + bytesTotal);

        initCustomRingtoneMap2();

        logger.error("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + itemsTotal + ", mBytesTotal=" + bytesTotal);
        extAudioFiles = new ArrayList<>();
        Cursor cursor = JioSwitchApplication.getAppContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ContentConstants.audioProjection, MediaStore.MediaColumns.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.MediaColumns.DATA, null, null);
        collectSelectedPhotos(cursor);
        progressListener.onProgress(12, itemsTotal, bytesTotal);
        logger.error("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + itemsTotal + ", mBytesTotal=" + bytesTotal);
    }

    /**
     * Sets the base selection size that getSelectedBytes adds ringtone sizes to.
     */
    public void setSelectedBytes(long selectedBytes) {
        this.selectedBytes = selectedBytes;
    }

    /**
     * Returns a summary String describing the progress of this item.
     *
     * @return a String describing the progress
     */
    @Override
    public String getSummary() {
        return super.statusSummary("Music");
    }


    /**
     * Replicates the custom ringtones, the external audio files and the playlists, then announces the files.
     */
    @Override
    protected void onTransferStart2() {
        // Order: ringtones, then songs, then playlists, each adding to replicatedCount; none
        // checks the earlier step's status, so all three run.
        logger.error("JioAudioManager", "startTransfer");
        long startTIme = System.currentTimeMillis();
        logger.debug("JioAudioManager", "startTransfer: music dir = " + musicDir.getAbsolutePath());
        logger.debug("JioAudioManager", "startTransfer: alarm dir = " + alarmDir.getAbsolutePath());
        logger.debug("JioAudioManager", "startTransfer: notification dir = " + notificationDir.getAbsolutePath());
        logger.debug("JioAudioManager", "startTransfer: podcast dir = " + podcastDir.getAbsolutePath());
        logger.debug("JioAudioManager", "startTransfer: ringtone dir = " + ringtoneDir.getAbsolutePath());
        logger.debug("JioAudioManager", "startTransfer: ext dir = " + externalStorageDir.getAbsolutePath());
        // Status starts at 0; a step that sets 4 blocks the file announcement at the end.
        transferStatus = 0;
        if (listener != null) {
            listener.transferClassStatus(12, "REPLICATING");
        }
        replicatedCount = 0;
        // Holding DataManager.lock while clearing keeps this clear ordered with any other block
        // synchronized on that lock.
        synchronized (DataManager.lock) {
            filesToTransfer.clear();
        }
        transferRingtones();
        long endTime1 = System.currentTimeMillis();
        logger.error("JioAudioManager", "startTransfer: ringtones done at " + (endTime1 - startTIme) + " mSeconds");
        transferExtAudio();
        endTime1 = System.currentTimeMillis();
        logger.error("JioAudioManager", "startTransfer: ext audio done at " + (endTime1 - startTIme) + " mSeconds");
        transferPlaylists();
        endTime1 = System.currentTimeMillis();
        logger.error("JioAudioManager", "startTransfer: playlists done at " + (endTime1 - startTIme) + " mSeconds");
        long endTime = System.currentTimeMillis();
        logger.info("JioAudioManager", "startTransfer: all replication done at " + (endTime - startTIme) + " mSeconds. mTransferStatus=" + transferStatus);
        // Files are announced only when no step set status 4 and no stop set 3.
        if (transferStatus == 0) {
            if (listener != null) {
                listener.transferClassStatus(12, "TRANSFERRING");
            }
            announceFiles2("AUDIO REPLICATION " + System.currentTimeMillis());
            long endTime2 = System.currentTimeMillis();
            logger.info("JioAudioManager", "startTransfer: files announced after " + (endTime2 - startTIme) + " mSeconds. mTransferStatus=" + transferStatus);
        }
    }

    /**
     * Returns the list object itself; a later load replaces the field with a new list, so an
     * earlier reference keeps the old songs.
     */
    public List<AudioItem> getCurrentTransferItems() {
        return extAudioFiles;
    }

    /**
     * Builds the selection on first use. It returns null while no songs have been loaded.
     */
    public List<AudioItem> getSelectedAudio() {
        // A non-empty list is returned as is; otherwise a build is tried, which returns early and
        // may leave null or an empty list.
        if (selectedAudio != null && selectedAudio.size() > 0) {
            return selectedAudio;
        }
        prepareSelectedAudio();
        return selectedAudio;
    }

    public List<AudioItem> getFilesToTransfer() {
        return filesToTransfer2;
    }

    /**
     * Returns the live map, which is null until a ringtone scan finds at least one contact
     * ringtone.
     */
    public Map<String, CustomRingtone> getCustomRingtoneMap() {
        return customRingtoneMap;
    }

    /**
     * Each call adds every custom ringtone size to a local copy of selectedBytes, not to the
     * field itself.
     */
    public long getSelectedBytes() {
        long bytes = selectedBytes;
        if (customRingtoneMap != null && customRingtoneMap.size() > 0) {
            for (CustomRingtone jioRingtone : customRingtoneMap.values()) {
                // Ringtone sizes are decimal strings written with Long.toString in
                // initCustomRingtoneMap2. Example: selectedBytes 5000 with ringtones of 100 and
                // 200 bytes returns 5300 while the field stays 5000.
                bytes += Long.parseLong(jioRingtone.getSize());
            }
        }
        return bytes;
    }

    /**
     * Loads every eligible song into a new extAudioFiles, using the same one-row-per-path query as
     * runTransfer; each kept song adds its size and one item to the totals through
     * createAudioEntry, so callers reset the totals first.
     */
    public void loadItems() {
        extAudioFiles = new ArrayList<>();
        Cursor cursor = JioSwitchApplication.getAppContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ContentConstants.audioProjection, MediaStore.MediaColumns.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.MediaColumns.DATA, null, null);
        collectSelectedAudio(cursor);
    }

    /**
     * Builds the map of contact ringtones stored as internal audio, counting their items and bytes.
     */
    void initCustomRingtoneMap2() {
        String[] projection = {ContactsContract.RawContacts.CUSTOM_RINGTONE};
        Cursor cursor = null, innerCrs = null;

        try {
            // Status is reset here as well, so a count run clears an earlier 3 or 4.
            transferStatus = 0;
            logger.info("JioAudioManager", "initCustomRingtoneMap() internal audio content uri:" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + ", path=" + internalAudioUri);

            // Only raw contacts with a custom ringtone set are returned.
            cursor = JioSwitchApplication.getAppContext().getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI, projection,
                    ContactsContract.RawContacts.CUSTOM_RINGTONE + " IS NOT NULL", null, null);

            if (cursor != null) {
                int count = cursor.getCount();
                logger.info("JioAudioManager", "initCustomRingtoneMap: there are " + count + " custom ringtones");
                if (count > 0) {
                    // A new map is made only when some contact has a ringtone; with none, the
                    // earlier map, if any, is kept.
                    customRingtoneMap = new HashMap<String, CustomRingtone>(count);

                    while (cursor.moveToNext()) {
                        try {
                            String uri = getStringColumn(cursor, ContactsContract.RawContacts.CUSTOM_RINGTONE);
                            // Ringtones that do not point at internal audio are skipped and
                            // logged.
                            if (uri.startsWith(internalAudioUri)) {
                                String[] fileProjection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
                                // Queries the ringtone's own content URI with the one-row-per-path
                                // selection; only the first row is used.
                                innerCrs = JioSwitchApplication.getAppContext().getContentResolver().query(
                                        Uri.parse(uri), ContentConstants.fileProjection,
                                        MediaStore.MediaColumns.DATA + " IS NOT NULL) GROUP BY (" + MediaStore.MediaColumns.DATA, null, null);
                                if (innerCrs != null && innerCrs.moveToNext()) {
                                    String filePath = getStringColumn(innerCrs, MediaStore.MediaColumns.DATA);
                                    File ringtoneFile2 = new File(filePath);
                                    if (ringtoneFile2.exists() && ringtoneFile2.canRead()) {
                                        long fileSize = ringtoneFile2.length();
                                        // Empty files and files over the size limit are left out
                                        // of the map and totals.
                                        if (!exceedsFileSizeLimit(fileSize) && fileSize > 0) {
                                            String fileName = getStringColumn(innerCrs, MediaStore.MediaColumns.DISPLAY_NAME);
                                            String title = getStringColumn(innerCrs, MediaStore.MediaColumns.TITLE);
                                            String mimeType = getStringColumn(innerCrs, MediaStore.MediaColumns.MIME_TYPE);
                                            logger.info("JioAudioManager", "initCustomRingtoneMap: filePath:" + filePath + ", fileSize:" + fileSize);
                                            // The inner cursor is closed once its columns are
                                            // read; nulling it keeps the finally block from
                                            // closing it again.
                                            innerCrs.close();
                                            innerCrs = null;
                                            CustomRingtone jioRingtone = new CustomRingtone();
                                            jioRingtone.setTitle(title);
                                            jioRingtone.setFilePath(filePath);
                                            jioRingtone.setUri(uri);
                                            jioRingtone.setDisplayName(fileName);
                                            jioRingtone.setSize(Long.toString(fileSize));
                                            jioRingtone.setMimeType(mimeType);
                                            // Keyed by file path, so contacts sharing one ringtone
                                            // file give one entry. Example: three contacts using
                                            // the same file add 1 to itemsTotal and its size once
                                            // to bytesTotal.
                                            CustomRingtone preexisting = customRingtoneMap.put(filePath, jioRingtone);
                                            if (uri.startsWith(internalAudioUri) && preexisting == null) {
                                                itemsTotal++;
                                                if (fileSize > 0) {
                                                    bytesTotal += fileSize;
                                                }
                                            }
                                        } else {
                                            logger.info("JioAudioManager", "initCustomRingtoneMap: will NOT announce file at " + ringtoneFile2.getAbsolutePath() + ", size:" + fileSize);
                                        }
                                    } else {
                                        logger.info("JioAudioManager", "initCustomRingtoneMap: will NOT announce file at " + ringtoneFile2.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
                                    }
                                }
                            } else {
                                logger.error("JioAudioManager", "transferRingtone: we skip non-internal files " + uri + ", mTransferStatus=" + transferStatus);
                            }
                        } catch (Exception e) {
                            logger.error("JioAudioManager", "initCustomRingtoneMap: problem getting custom ringtone info ... " + e.toString());
                        } finally {
                            // Closes the inner cursor when the row was skipped or failed, before
                            // the next contact is read.
                            if (innerCrs != null) {
                                innerCrs.close();
                                innerCrs = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("JioAudioManager", "initCustomRingtoneMap: Problem getting custom ringtone URIs ... " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        logger.info("JioAudioManager", "initCustomRingtoneMap: total size to transfer=" + bytesTotal + ", mClassItemsTotal=" + itemsTotal);
    }

    /**
     * Deletes by appending the id to the external playlists URI; returns true only when at least
     * one row was deleted, and false when the delete throws.
     */
    private boolean deletePlaylist(String id) {
        boolean deleted = false;
        int rows = 0;
        try {
            Uri deleteUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id).build();
            rows = JioSwitchApplication.getAppContext().getContentResolver().delete(deleteUri, null, null);
        } catch (Exception e) {
            logger.error("JioAudioManager", "problem deleting playlist " + id + ": " + e.toString());
        }
        if (rows > 0) {
            deleted = true;
        }
        return deleted;
    }

    /**
     * Return items total, bytes total, and set countReady=true
     *
     * @param progressListener to get call back
     */
    @Override
    public void countItems(DataManager.ProgressListener progressListener) {
        // Totals are reset because initCustomRingtoneMap2 and loadItems add to them. Ringtones
        // are counted first, so the report covers both.
        bytesTotal = 0;
        // Both totals restart so the report below covers ringtones plus every loaded song, not a
        // selection.
        itemsTotal = 0;
        logger.error("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + itemsTotal + ", mBytesTotal=" + bytesTotal);
        initCustomRingtoneMap2();
        logger.error("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + itemsTotal + ", mBytesTotal=" + bytesTotal);
        // loadItems counts every eligible song, so the reported totals are for the whole library
        // plus ringtones.
        loadItems();
        progressListener.onProgress(12, itemsTotal, bytesTotal);
        logger.error("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + itemsTotal + ", mBytesTotal=" + bytesTotal);
        // countReady set to true makes collectSelectedPhotos do nothing on later runTransfer
        // calls.
        countReady = true;
    }

    /**
     * Overwrites itemsTotal with the caller's count, discarding the sum built while counting.
     */
    public void dataClassFinished(int classItemsTotal) {
        itemsTotal = classItemsTotal;
    }

    /**
     * Adds to extAudioFiles each row whose path is not already transferred, exists, is readable
     * and has a size above zero and within the limit. A failing row is printed and skipped. The
     * cursor is closed on every path and the list is sorted by AudioItem's natural order.
     */
    private void collectSelectedAudio(Cursor cursor) {
        try {
            if (cursor != null && cursor.getCount() > 0) {
                logger.info("Audio cursor count", "Count " + cursor.getCount());
                while (cursor.moveToNext()) {
                    try {
                        String filePath = getStringColumn(cursor, MediaStore.MediaColumns.DATA);
                        File audioFile = new File(filePath);
                        if (filesTransferred.contains(filePath)) {
                            logger.info("JioAudioManager", "selectedAudio: " + filePath + " has been transferred already");
                        } else {
                            if (audioFile.exists() && audioFile.canRead()) {
                                long fileSize = audioFile.length();
                                if (exceedsFileSizeLimit(fileSize) || fileSize <= 0) {
                                    logger.info("JioAudioManager", "selectedAudio: will NOT announce file at " + audioFile.getAbsolutePath() + " IT'S TOO BIG OR SIZE lESS THAN ZERO. size=" + fileSize);
                                } else {
                                    AudioItem audio = createAudioEntry(cursor, filePath, fileSize);
                                    extAudioFiles.add(audio);
                                }
                            } else {
                                logger.info("JioAudioManager", "selectedAudio: will NOT announce file at " + audioFile.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Closing and nulling here keeps the finally block from closing the cursor again.
                cursor.close();
                cursor = null;
                Collections.sort(extAudioFiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Counts only the files behind the given URIs: the totals reset, queryAudioByUris loads them
     * into extAudioFiles adding their sizes, and the totals are reported under type 12.
     */
    @Override
    public void transferUris(DataManager.ProgressListener progressListener, ArrayList<Uri> uris) {
        bytesTotal = 0;
        itemsTotal = 0;
        logger.error("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + itemsTotal + ", mBytesTotal=" + bytesTotal);
        queryAudioByUris(uris);
        progressListener.onProgress(12, itemsTotal, bytesTotal);
        logger.error("JioAudioManager", "initItemCountAsync() mClassItemsTotal=" + itemsTotal + ", mBytesTotal=" + bytesTotal);
        countReady = true;
    }

    public void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    /**
     * Passes type 12 and a label holding the current time in milliseconds to
     * handleFilesConfirmed2.
     */
    @Override
    public void onTransferFinished() {
        logger.info("JioAudioManager", "handleFilesConfirmed()");
        super.handleFilesConfirmed2(12, "AUDIO REPLICATION " + System.currentTimeMillis());
    }

    /**
     * Sets the selected flag on every offered song and rebuilds filesToTransfer2 to match: every
     * song when selectAll is true, none when false, with count and bytes recomputed from zero.
     * With no offered songs nothing changes, so earlier totals stay.
     */
    public void setAllAudioSelected(boolean selectAll) {

        if (selectedAudio != null && selectedAudio.size() > 0) {
            selectedCount = 0;
            selectedBytes = 0;
            // An existing list is cleared in place, so any holder of the same list object sees the
            // change.
            if (filesToTransfer2 == null) {
                filesToTransfer2 = new ArrayList<>();
            } else {
                filesToTransfer2.clear();
            }

            for (AudioItem audio : selectedAudio) {
                audio.setSelected(selectAll);
                if (selectAll == true) {
                    filesToTransfer2.add(audio);
                    selectedCount++;
                    selectedBytes += Long.parseLong(audio.getSize());
                }
            }

        }
    }

    /**
     * Stores the caller's count and bytes, with every custom ringtone size added to the bytes, and
     * returns true if either value changed. Example: count 4 and bytes 9000 with one 500-byte
     * ringtone store 9500; repeating the same call returns false.
     */
    public boolean updateSelectedAudio(int count, long bytes) {
        boolean updated = false;
        if (customRingtoneMap != null && customRingtoneMap.size() > 0) {
            for (CustomRingtone jioRingtone : customRingtoneMap.values()) {
                bytes += Long.parseLong(jioRingtone.getSize());
            }
        }

        if (count != selectedCount) {
            selectedCount = count;
            updated = true;
        }
        if (bytes != selectedBytes) {
            selectedBytes = bytes;
            updated = true;
        }
        logger.error("JioAudioManager", "update selected Audio data: there was " + (updated ? "a" : "no") + " change in the list");
        logger.debug("JioAudioManager", "update selected Audio data:: there are now " + selectedCount + " selected of " + extAudioFiles.size());
        logger.debug("JioAudioManager", "update selected Audio data:: mClassItemsTotal=" + selectedCount);
        logger.debug("JioAudioManager", "update selected Audio data:: mBytesTotal=" + selectedBytes);
        return updated;
    }

    /**
     * Looks up an external playlist whose NAME equals the given name ignoring case, and returns
     * the first row's id, or null when none matches or the query fails.
     */
    private String findPlaylistId(ContentValues playlistValues) {
        String id = null;
        String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor cursor = null;
        try {
            cursor = JioSwitchApplication.getAppContext().getContentResolver().query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Playlists.NAME + " =? COLLATE NOCASE",
                    new String[]{playlistValues.getAsString(MediaStore.Audio.Playlists.NAME)}, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                id = getStringColumn(cursor, MediaStore.Audio.Playlists._ID);
            }
        } catch (Exception e) {
            logger.error("JioAudioManager", "problem checking for playlist " + playlistValues);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }


    /**
     * Packs the song's fields into the JSON keys the receiving AudioObject reads and queues it
     * with batchReplicate, where lastItem marks the final song. A JSONException from put
     * propagates, and transferExtAudio treats it as a failure of the whole step.
     */
    private void announceAudioItem(AudioItem audio, boolean lastItem) throws JSONException {
        JSONObject audioData = new JSONObject();
        audioData.put("media.id", audio.getId());
        audioData.put("media.filepath", audio.getFilePath());
        audioData.put("album.name", audio.getAlbumName());
        audioData.put("media.filename", audio.getFileName());
        audioData.put("media.title", audio.getTitle());
        audioData.put("media.displayname", audio.getDisplayName());
        audioData.put("media.mimetype", audio.getMimeType());
        audioData.put("media.size", audio.getSize());
        audioData.put("media.date.added", audio.getDateAdded());
        audioData.put("media.date.modified", audio.getDateModified());
        audioData.put("audio.album", audio.getAlbum());
        audioData.put("audio.album.id", audio.getAlbumId());
        audioData.put("audio.album.key", audio.getAlbumKey());
        audioData.put("audio.artist", audio.getArtist());
        audioData.put("audio.artist.id", audio.getArtistId());
        audioData.put("audio.artist.key", audio.getArtistKey());
        audioData.put("audio.bookmark", audio.getBookmark());
        audioData.put("audio.composer", audio.getBookmark());
        audioData.put("audio.duration", audio.getDuration());
        audioData.put("audio.title.key", audio.getTitle());
        audioData.put("audio.track", audio.getTrack());
        audioData.put("audio.year", audio.getYear());
        audioData.put("audio.alarm", audio.isAlarm());
        audioData.put("audio.music", audio.isMusic());
        audioData.put("audio.notification", audio.isNotification());
        audioData.put("audio.podcast", audio.isPodcast());
        audioData.put("audio.ringtone", audio.isRingtone());
        // Null for songs that are no contact's ringtone; org.json put with null leaves the key
        // out.
        audioData.put("audio.ringtone.uri", audio.getRingtoneUri());

        AudioObject objectToSend = new AudioObject(audioData);

        batchReplicate(objectToSend, lastItem);

        if (listener != null) {
            // Status text shows filesToTransfer size over replicatedCount after each song.
            listener.transferClassStatus(12, "REPLICATING " + filesToTransfer.size() + "/" + replicatedCount);
        }
        logger.info("JioAudioManager", "startTransfer: there are now " + filesToTransfer.size() + " files to transfer");

    }

    /**
     * Forwards to handleFileStart with type 12 and the given totals.
     */
    @Override
    public void onFileDone(String filePath, long totalBytes, long totalItemsInTransfer) {
        super.handleFileStart(12, filePath, totalBytes, totalItemsInTransfer);
    }

    /**
     * Forwards to handleFilesCancelled2 with type 12 and a label holding the current time in
     * milliseconds.
     */
    @Override
    public void onTransferStart() {
        logger.info("JioAudioManager", "handleFilesCancelled()");
        super.handleFilesCancelled2(12, "AUDIO REPLICATION " + System.currentTimeMillis());
    }

    /**
     * Picks a scan callback by object type: ringtones get their new MediaStore row flagged as
     * ringtone, alarm and notification; anything else is cast to AudioObject and saved as a song.
     */
    @Override
    protected MediaScannerConnection.OnScanCompletedListener createScanListener(final JioTransferObject obj) {
        return obj instanceof RingtoneObject ?
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri contentUri) {
                        RingtoneObject ringtone = (RingtoneObject) obj;
                        saveContactRingtone(contentUri, ringtone);
                    }
                } :
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri contentUri) {
                        AudioObject audio = (AudioObject) obj;
                        saveAudioFile(contentUri, audio);
                        // restore the playlists once all received audio files are saved
                        if (audioPlaylists != null && audioMetaData != null && audioMetaData.isEmpty()) {
                            for (PlaylistObject audioPlaylist : audioPlaylists) {
                                restorePlaylist(audioPlaylist);
                            }
                        }
                    }
                };
    }

    /**
     * Runs only while countReady is false. Starts filesToTransfer2 afresh and adds each readable,
     * non-empty, within-limit row whose path is among the recorded type-12 paths, adding its size
     * and one item to the totals. The cursor is closed on every path.
     */
    private void collectSelectedPhotos(Cursor cursor) {
        try {
            if (!countReady) {
                filesToTransfer2 = new ArrayList<>();
                List<String> uris = fetchTransferredFiles(12);
                int n = 0;
                if (uris != null && uris.size() > 0) {
                    if (cursor != null && cursor.getCount() > 0) {
                        logger.info("Audio cursor count", "Count " + cursor.getCount());
                        Set<String> uriSet = new HashSet<>();
                        uriSet.addAll(uris);
                        int numSelected = uriSet.size();
                        while (cursor.moveToNext()) {
                            try {
                                String filePath = getStringColumn(cursor, MediaStore.MediaColumns.DATA);
                                File audioFile = new File(filePath);
                                if (audioFile.exists() && audioFile.canRead()) {
                                    long fileSize = audioFile.length();
                                    if (exceedsFileSizeLimit(fileSize) || fileSize <= 0) {
                                        logger.info("JioAudioManager", "selectedAudio: will NOT announce file at " + audioFile.getAbsolutePath() + " IT'S TOO BIG OR SIZE lESS THAN ZERO. size=" + fileSize);
                                    } else {
                                        if (uriSet.contains(filePath)) {
                                            logger.info("JioAudioManager", "selectedPhoto: file " + filePath + " needs to be transferred");
                                            AudioItem photo = createAudioEntry(cursor, filePath, fileSize);
                                            filesToTransfer2.add(photo);
                                            n++;
                                        } else if (n >= numSelected) {
                                            break;
                                        }
                                    }
                                } else {
                                    logger.info("JioAudioManager", "selectedAudio: will NOT announce file at " + audioFile.getAbsolutePath() + " IT DOESN'T EXIST OR CAN'T BE READ");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        cursor.close();
                        cursor = null;
                        Collections.sort(filesToTransfer2);
                        // selectedBytes takes the whole bytesTotal, which in runTransfer already
                        // holds the ringtone bytes counted before this call.
                        selectedBytes = bytesTotal;
                        // Fewer matches than distinct paths, such as 2 of 3, flags the selection
                        // as partial.
                        if (n < numSelected) {
                            partiallySelected = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Build an audio file data object based on the data in the provided cursor.
     */
    private AudioItem createAudioEntry(Cursor cursor, String filePath, long fileSize) {
        // Every created entry adds to the class totals, so counting callers reset them first.
        bytesTotal += fileSize;
        itemsTotal++;
        String fileName, parentName, relFilePath;
        Boolean isMusic, isRingtone, isAlarm, isNotification, isPodcast;
        isRingtone = isColumnPositive(cursor, MediaStore.Audio.Media.IS_RINGTONE);
        String ringtoneUri = null;
        // A song also used as a contact ringtone carries that ringtone's URI to the receiver.
        if (customRingtoneMap != null && customRingtoneMap.containsKey(filePath)) {
            ringtoneUri = customRingtoneMap.get(filePath).getUri();
            logger.error("JioAudioManager", "selectedAudio: this is file is being used as a custom ringtone, Uri=" + ringtoneUri);
        }
        isAlarm = isColumnPositive(cursor, MediaStore.Audio.Media.IS_ALARM);
        isMusic = isColumnPositive(cursor, MediaStore.Audio.Media.IS_MUSIC);
        isNotification = isColumnPositive(cursor, MediaStore.Audio.Media.IS_NOTIFICATION);
        isPodcast = isColumnPositive(cursor, MediaStore.Audio.Media.IS_PODCAST);
        // The first true flag in the order music, alarm, notification, podcast, ringtone chooses
        // which public folder is passed to stripPrefix first; the external storage root is always
        // offered after it and is the only prefix when no flag is set.
        if (isMusic) {
            relFilePath = stripPrefix(filePath, new String[]{musicDir.getAbsolutePath(), externalStorageDir.getAbsolutePath()});
        } else if (isAlarm) {
            relFilePath = stripPrefix(filePath, new String[]{alarmDir.getAbsolutePath(), externalStorageDir.getAbsolutePath()});
        } else if (isNotification) {
            relFilePath = stripPrefix(filePath, new String[]{notificationDir.getAbsolutePath(), externalStorageDir.getAbsolutePath()});
        } else if (isPodcast) {
            relFilePath = stripPrefix(filePath, new String[]{podcastDir.getAbsolutePath(), externalStorageDir.getAbsolutePath()});
        } else if (isRingtone) {
            relFilePath = stripPrefix(filePath, new String[]{ringtoneDir.getAbsolutePath(), externalStorageDir.getAbsolutePath()});
        } else {
            relFilePath = stripPrefix(filePath, new String[]{externalStorageDir.getAbsolutePath()});
        }
        // The last part of the relative path becomes the file name and its parent the directory
        // stored on the item.
        File relFile = new File(relFilePath);
        fileName = relFile.getName();
        parentName = relFile.getParent();
        AudioItem audio = new AudioItem();
        audio.setId(getIntColumn(cursor, MediaStore.Audio.AudioColumns._ID));
        audio.setFilePath(filePath);
        audio.setDirectory(parentName);
        audio.setFileName(fileName);
        audio.setTitle(getStringColumn(cursor, MediaStore.Audio.AudioColumns.TITLE));
        audio.setDisplayName(getStringColumn(cursor, MediaStore.Audio.AudioColumns.DISPLAY_NAME));
        audio.setMimeType(getStringColumn(cursor, MediaStore.Audio.AudioColumns.MIME_TYPE));
        audio.setSize(String.valueOf(fileSize));
        audio.setDateAdded(getStringColumn(cursor, MediaStore.Audio.AudioColumns.DATE_ADDED));
        audio.setDateModified(getStringColumn(cursor, MediaStore.Audio.AudioColumns.DATE_MODIFIED));
        audio.setAlbum(getStringColumn(cursor, MediaStore.Audio.AudioColumns.ALBUM));
        audio.setAlbumId(getStringColumn(cursor, MediaStore.Audio.AudioColumns.ALBUM_ID));
        audio.setAlbumKey(getStringColumn(cursor, MediaStore.Audio.AudioColumns.ALBUM_KEY));
        audio.setArtist(getStringColumn(cursor, MediaStore.Audio.AudioColumns.ARTIST));
        audio.setArtistId(getStringColumn(cursor, MediaStore.Audio.AudioColumns.ARTIST_ID));
        audio.setArtistKey(getStringColumn(cursor, MediaStore.Audio.AudioColumns.ARTIST_KEY));
        audio.setBookmark(getStringColumn(cursor, MediaStore.Audio.AudioColumns.BOOKMARK));
        audio.setComposer(getStringColumn(cursor, MediaStore.Audio.AudioColumns.COMPOSER));
        audio.setDuration(getStringColumn(cursor, MediaStore.Audio.AudioColumns.DURATION));
        audio.setTitleKey(getStringColumn(cursor, MediaStore.Audio.AudioColumns.TITLE_KEY));
        audio.setTrack(getStringColumn(cursor, MediaStore.Audio.AudioColumns.TRACK));
        audio.setYear(getStringColumn(cursor, MediaStore.Audio.AudioColumns.YEAR));
        audio.setAlarm(isAlarm);
        audio.setMusic(isMusic);
        audio.setNotification(isNotification);
        audio.setPodcast(isPodcast);
        audio.setRingtone(isRingtone);
        audio.setRingtoneUri(ringtoneUri);
        return audio;
    }

    /**
     * Resolves each URI to a file path and queries the external files table with those paths as
     * arguments of the selection from buildPlaceholders; a null projection returns every column.
     * Rows go through collectSelectedAudio, which fills a new extAudioFiles and adds to the
     * totals.
     */
    public void queryAudioByUris(ArrayList<Uri> uris) {
        extAudioFiles = new ArrayList<>();
        String[] projection = null;
        String[] selectionArgs = new String[uris.size()];
        String placeholders = JioMediaManager.buildPlaceholders(uris.size());
        String selection = placeholders;
        for (int i = 0; i < uris.size(); i++) {
            selectionArgs[i] = getRealPathFromUri(uris.get(i));
        }
        Cursor cursor = JioSwitchApplication.getAppContext().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                projection, selection, selectionArgs, null);
        collectSelectedAudio(cursor);
    }

    /**
     * A null argument is ignored and the current list kept.
     */
    public void setSelectedAudio(List<AudioItem> selectedAudio) {
        if (selectedAudio != null) {
            this.selectedAudio = selectedAudio;
        }
    }

    /**
     * Synchronized on this manager, the same lock createFile takes to remove entries, so storing
     * and removing never interleave. Songs and ringtones are keyed by sender file path, so a
     * second object with the same path replaces the first; playlists are appended. Without
     * permissions the object is dropped.
     */
    @Override
    public synchronized void onObjectReceived(JioTransferObject jioObject) {
        if (!arePermissionsGranted()) {
            logger.error("JioAudioManager", "Permissions are required");
            return;
        }
        logger.debug("JioAudioManager", "handleObjectReceived: audioMetaData has " + (audioMetaData == null ? "-" : audioMetaData.size()) + " items");
        logger.debug("JioAudioManager", "handleObjectReceived: audioPlaylistData has " + (audioPlaylists == null ? "-" : audioPlaylists.size()) + " items");
        logger.debug("JioAudioManager", "handleObjectReceived: ringtoneMetaData has " + (ringtoneMetaData == null ? "-" : ringtoneMetaData.size()) + " items");
        if (jioObject.getDataType() == 12) {
            if (listener != null) {
                listener.transferClassStatus(12, "REPLICATING");
            }
            if (audioMetaData == null) {
                audioMetaData = new HashMap<>();
            }
            logger.debug("JioAudioManager", "handleObjectReceived: was audio " + jioObject);
            try {
                // An object whose class does not match its type fails this cast; the error is
                // logged and the object dropped.
                AudioObject jioAudio = (AudioObject) jioObject;
                logger.info("JioAudioManager", "handleObjectReceived: add to mAudioMetaData " + (jioAudio == null ? "-" : (jioAudio.getFilePath())) + " <-> " + jioAudio);
                audioMetaData.put(jioAudio.getFilePath(), jioAudio);
            } catch (Exception e) {
                logger.error("JioAudioManager", "handleObjectReceived: problem receiving audio object: " + e.toString());
                e.printStackTrace();
            }
        } else if (jioObject.getDataType() == 30) {
            logger.debug("JioAudioManager", "handleObjectReceived: was audio playlist");
            if (audioPlaylists == null) {
                audioPlaylists = new ArrayList<>();
            }
            try {
                PlaylistObject jioAudioPlaylist = (PlaylistObject) jioObject;
                logger.info("JioAudioManager", "handleObjectReceived: jioAudioPlaylist=" + jioAudioPlaylist);
                audioPlaylists.add(jioAudioPlaylist);
            } catch (Exception e) {
                logger.error("JioAudioManager", "handleObjectReceived: problem receiving audio playlist object: " + e.toString());
                e.printStackTrace();
            }
        } else if (jioObject.getDataType() == 4) {
            logger.debug("JioAudioManager", "handleObjectReceived: was contact ringtone");
            if (ringtoneMetaData == null) {
                ringtoneMetaData = new HashMap<>();
            }
            logger.debug("JioAudioManager", "handleObjectReceived: was contact ringtone " + jioObject);
            try {
                RingtoneObject jioRingtone = (RingtoneObject) jioObject;
                logger.info("JioAudioManager", "handleObjectReceived: add to mRingtoneMetaData " + (jioRingtone == null ? "-" : (jioRingtone.getFilePath())) + " <-> " + jioRingtone);
                ringtoneMetaData.put(jioRingtone.getFilePath(), jioRingtone);
            } catch (Exception e) {
                logger.error("JioAudioManager", "handleObjectReceived: problem receiving contact ringtone object: " + e.toString());
                e.printStackTrace();
            }
        }
        logger.info("JioAudioManager", "handleObjectReceived: done");
        logger.debug("JioAudioManager", "handleObjectReceived: now audioMetaData has " + (audioMetaData == null ? "-" : audioMetaData.size()) + " items");
        logger.debug("JioAudioManager", "handleObjectReceived: now audioPlaylistData has " + (audioPlaylists == null ? "-" : audioPlaylists.size()) + " items");
        logger.debug("JioAudioManager", "handleObjectReceived: now ringtoneMetaData has " + (ringtoneMetaData == null ? "-" : ringtoneMetaData.size()) + " items");
    }

    /**
     * Updates the scanned file's MediaStore row with its display name and title when present,
     * flags it as ringtone, alarm and notification, and clears the music flag. The other ringtone
     * fields are read only for logging.
     */
    void saveContactRingtone(Uri contentUri, RingtoneObject jioRingtone) {
        logger.info("JioAudioManager", "saveContactRingtone: contentUri=" + contentUri + ", jioRingtone=" + jioRingtone);
        String id = jioRingtone.getMediaId();
        String oldDeviceUri = jioRingtone.getUri();
        String title = jioRingtone.getTitle();
        String displayName = jioRingtone.getDisplayName();
        String mimeType = jioRingtone.getMimeType();
        String size = jioRingtone.getSize();
        String oldDevicePath = jioRingtone.getFilePath();

        logger.debug("JioAudioManager", "saveContactRingtone: title=" + title + ", old device uri=" + oldDeviceUri + ", old device filepath=" + oldDevicePath);
        logger.debug("JioAudioManager", "saveContactRingtone: id=" + id + ", display name=" + displayName + ", mimetype=" + mimeType + ", size=" + size);
        ContentValues values = new ContentValues();
        if (displayName != null) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        }
        if (title != null) {
            values.put(MediaStore.MediaColumns.TITLE, title);
        }

        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        updateMediaMetadata2(contentUri, values);
    }

    /**
     * Copies the sender's metadata onto the new MediaStore row; null fields are left out so the
     * scanner's values stay, while the five type flags are always written. The old id is mapped to
     * the new content URI before the row is updated.
     */
    protected void saveAudioFile(Uri contentUri, AudioObject jioAudio) {
        String id = jioAudio.getMediaId();
        String title = jioAudio.getTitle();
        String displayName = jioAudio.getDisplayName();
        String mimeType = jioAudio.getMimeType();
        jioAudio.getSize();
        jioAudio.getDateAdded();
        jioAudio.getDateModified();
        String album = jioAudio.getAlbum();
        String albumId = jioAudio.getAlbumId();
        String artist = jioAudio.getArtist();
        String artistId = jioAudio.getArtistId();
        String bookmark = jioAudio.getBookmark();
        String composer = jioAudio.getComposer();
        String track = jioAudio.getTrack();
        String year = jioAudio.getYear();
        boolean alarm = jioAudio.isAlarm();
        boolean music = jioAudio.isMusic();
        boolean notification = jioAudio.isNotification();
        boolean podcast = jioAudio.isPodcast();
        boolean ringtone = jioAudio.isRingtone();

        ContentValues values = new ContentValues();
        if (mimeType != null) {
            values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, mimeType);
        }
        if (displayName != null) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        }
        if (title != null) {
            values.put(MediaStore.MediaColumns.TITLE, title);
        }
        if (album != null) {
            values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        }
        if (albumId != null) {
            values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);
        }
        if (artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        }
        if (artistId != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST_ID, artistId);
        }
        if (bookmark != null) {
            values.put(MediaStore.Audio.AudioColumns.BOOKMARK, bookmark);
        }
        if (composer != null) {
            values.put(MediaStore.Audio.AudioColumns.COMPOSER, composer);
        }
        if (track != null) {
            values.put(MediaStore.Audio.AudioColumns.TRACK, track);
        }
        if (year != null) {
            values.put(MediaStore.Audio.AudioColumns.YEAR, year);
        }

        values.put(MediaStore.Audio.AudioColumns.IS_PODCAST, podcast);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, alarm);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, music);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone);

        saveAudioId(id, contentUri);
        updateMediaMetadata2(contentUri, values);
    }


    /**
     * Records the sender's song id against the new content URI and writes the whole map to
     * audio_ids.json; nothing is stored when either value is null.
     */
    private void saveAudioId(String oldDeviceId, Uri outputPath) {
        if (oldDeviceId != null && outputPath != null) {
            if (audioIdMap == null) {
                audioIdMap = new HashMap<>();
            }
            audioIdMap.put(oldDeviceId, outputPath.toString());
            saveMapToFile("audio_ids.json", audioIdMap);
        }
    }

    /**
     * Writes on a new thread per call so the caller returns at once; the thread gets the same map
     * object, so it serializes whatever the map holds when it runs.
     */
    private void saveMapToFile(final String fileName, final HashMap<String, String> map) {
        Runnable r = new Runnable() {
            public void run() {
                saveObjToFile(fileName, map);
                logger.debug("JioAudioManager", "saveObjectMapToFile: DONE");
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }


    /**
     * Replaces any playlist with the same name, ignoring case, by a newly inserted one and then
     * adds its members; if the insert fails no members are added.
     */
    void restorePlaylist(PlaylistObject audioPlaylist) {
        String playlistId = audioPlaylist.getPlaylistId();
        String playlistName = audioPlaylist.getPlaylistName();
        ContentValues playlistValues = new ContentValues();
        playlistValues.put(MediaStore.Audio.Playlists._ID, playlistId);
        playlistValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
        String id = findPlaylistId(playlistValues);

        // Deleting first leaves one playlist of that name after a rerun, not two.
        if (id != null) {
            deletePlaylist(id);
        }
        id = insertPlaylist(playlistValues);

        if (id != null) {
            insertPlaylistMembers(id, audioPlaylist.getPlaylistMembers());
        }
    }

    private String insertPlaylist(ContentValues playlistValues) {
        String deviceId = null;
        try {
            // The sender's _ID is removed so the provider assigns a new id; the last segment of
            // the returned URI is that id, or null when the insert fails.
            playlistValues.remove(MediaStore.Audio.Playlists._ID);

            Uri uri = JioSwitchApplication.getAppContext().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
            if (uri != null) {
                deviceId = uri.getLastPathSegment();
            }
        } catch (Exception e) {
            logger.error("JioAudioManager", "problem checking for playlist " + playlistValues + ": " + e.toString());
            e.printStackTrace();
        }
        return deviceId;
    }

    public void insertPlaylistMembers(String audioDeviceId, JSONArray playlistMembers) {
        // audioDeviceId is the numeric id returned by insertPlaylist.
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(audioDeviceId));
        int membersCount = (playlistMembers == null ? 0 : playlistMembers.length());
        for (int i = 0; i < membersCount; i++) {
            try {
                JSONObject playlistMember = playlistMembers.getJSONObject(i);
                ContentValues memberValues = new ContentValues();
                if (playlistMember.has("audio.playlist.member.audio_id")) {
                    String audioId = playlistMember.getString("audio.playlist.member.audio_id");
                    // Translates the sender's audio id to this device's id. Example: old id "42"
                    // maps to ".../audio/media/117", so AUDIO_ID becomes "117"; a song that never
                    // arrived gives null.
                    String deviceId = getMediaId(audioIdMap == null ? null : audioIdMap.get(audioId));
                    memberValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, deviceId);
                }
                if (playlistMember.has("audio.playlist.member.id")) {
                    String id = playlistMember.getString("audio.playlist.member.play_order");
                    memberValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, id);
                }
                if (playlistMember.has("audio.playlist.member.play_order")) {
                    String playOrder = playlistMember.getString("audio.playlist.member.play_order");
                    memberValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
                }
                if (playlistMember.has("audio.playlist.member.content_directory")) {
                    String contentDirectory = playlistMember.getString("audio.playlist.member.content_directory");
                    memberValues.put("members", contentDirectory);
                }
                if (playlistMember.has("audio.playlist.member.content_default_sort_order")) {
                    String sortOrder = playlistMember.getString("audio.playlist.member.content_default_sort_order");
                    memberValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, sortOrder);
                }

                Uri uri = JioSwitchApplication.getAppContext().getContentResolver().insert(membersUri, memberValues);
                if (uri != null) {
                    logger.debug("JioAudioManager", "insertPlaylistMembers: Member Successfully Added, uri: " + uri);
                } else {
                    logger.error("JioAudioManager", "insertPlaylistMembers: Member Not Added (" + playlistMember + ")");
                }
            } catch (JSONException e) {
                logger.error("JioAudioManager", "insertPlaylistMembers: problem adding playlist member: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards per-file progress to handleFileProgress with type 12.
     */
    @Override
    public void onFileProgress(String fileName, long bytesSoFar, long totalBytes) {
        super.handleFileProgress(12, fileName, bytesSoFar, totalBytes);
    }

    /**
     * Forwards a confirmed file and its byte count to handleFileConfirmed2 with type 12.
     */
    @Override
    public void onFileChunk(String fileName, long bytesSent) {
        logger.info("JioAudioManager", "handleFileConfirmed(" + fileName + "," + bytesSent + ")");
        super.handleFileConfirmed2(12, fileName, bytesSent);
    }

    /**
     * Matches an arriving file to its metadata by name: the song map first, then the ringtone map,
     * removing the matched entry so each file is handled once. Result code 101 returns null before
     * any lookup, and an unmatched name returns null. Both kinds are saved through
     * handleFileReceived with type 12.
     */
    @Override
    public File createFile(String fileName, byte[] fileData, long fileSize, int resultCode) {
        logger.info("JioAudioManager", "handleFileReceived(" + fileName + ") declared filesize=" + fileSize + ", status=" + resultCode);
        if (resultCode == 101) {
            return null;
        }
        AudioObject jioAudio;
        synchronized (this) {
            // Removing under this lock keeps onObjectReceived from changing the map at the same
            // moment.
            jioAudio = (audioMetaData == null ? null : audioMetaData.remove(fileName));
        }
        logger.info("JioAudioManager", "handleFileReceived: jioAudio=" + jioAudio);
        File saveFile = null;
        if (jioAudio != null) {
            File destFile = getAudioDestFile(jioAudio);
            saveFile = super.handleFileReceived(12, jioAudio, destFile, fileName, fileSize);
            logger.debug("JioAudioManager", "handleFileReceived(" + fileName + ") saved to " + (saveFile == null ? "-" : saveFile.getAbsolutePath()));
        } else {
            RingtoneObject jioRingtone;
            synchronized (this) {
                jioRingtone = (ringtoneMetaData == null ? null : ringtoneMetaData.remove(fileName));
            }
            logger.info("JioAudioManager", "handleFileReceived: jioRingtone=" + jioRingtone);
            if (jioRingtone != null) {
                File destFile = getRingtoneDestFile(jioRingtone);
                saveFile = super.handleFileReceived(12, jioRingtone, destFile, fileName, fileSize);
                logger.debug("JioAudioManager", "handleFileReceived(" + fileName + ") saved to " + (saveFile == null ? "-" : saveFile.getAbsolutePath()));
            } else {
                logger.error("JioAudioManager", "handleFileReceived(" + fileName + ") no meta data matches");
            }
        }
        return saveFile;
    }


    /**
     * Chooses the folder from the first true flag in the order music, ringtone, alarm,
     * notification, podcast, with the album name as a subfolder kept inside it; with no flag the
     * external storage root is used without a subfolder. Example: a music song with album Live and
     * file song.mp3 lands at Music/Live/song.mp3.
     */
    private File getAudioDestFile(AudioObject jioAudio) {
        boolean isMusic = (jioAudio != null && jioAudio.isMusic());
        boolean isRingtone = (jioAudio != null && jioAudio.isRingtone());
        boolean isAlarm = (jioAudio != null && jioAudio.isAlarm());
        boolean isNotification = (jioAudio != null && jioAudio.isNotification());
        boolean isPodcast = (jioAudio != null && jioAudio.isPodcast());
        logger.info("JioAudioManager", "getDestFile: isMusic? " + isMusic + ", isRingtone? " + isRingtone + ", isAlarm? " + isAlarm + ", isNotification? " + isNotification + ", isPodcast=" + isPodcast);
        String dirName = (jioAudio == null ? null : jioAudio.getAlbumName());
        logger.info("JioAudioManager", "getDestFile: directory=" + dirName);
        if (dirName == null) {
            // A "/" child name canonically resolves to the base folder, so dirWithin accepts it
            // and no subfolder is added.
            dirName = "/";
        }
        String displayName = (jioAudio == null ? null : jioAudio.getDisplayName());
        logger.info("JioAudioManager", "getDestFile: displayName=" + displayName);
        if (displayName == null) {
            // With no display name, a name built from the current time in milliseconds is used,
            // and it also stands in for a missing file name.
            displayName = System.currentTimeMillis() + ".jpg";
        }
        String filename = (jioAudio == null ? null : jioAudio.getFileName());
        logger.info("JioAudioManager", "getDestFile: filename=" + filename);
        if (filename == null) {
            filename = displayName;
        }
        File audioDirectory;
        if (isMusic) {
            audioDirectory = dirWithin(musicDir, dirName);
        } else if (isRingtone) {
            audioDirectory = dirWithin(ringtoneDir, dirName);
        } else if (isAlarm) {
            audioDirectory = dirWithin(alarmDir, dirName);
        } else if (isNotification) {
            audioDirectory = dirWithin(notificationDir, dirName);
        } else if (isPodcast) {
            audioDirectory = dirWithin(podcastDir, dirName);
        } else {
            audioDirectory = externalStorageDir;
        }
        // Creates the whole folder chain when it is missing.
        if (!audioDirectory.exists()) {
            audioDirectory.mkdirs();
        }
        File audioFile = fileWithin(audioDirectory, filename);
        return audioFile;
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first. The separator
     * is appended before the prefix test so a sibling such as /sdcard/Music2 is not counted as
     * inside /sdcard/Music; equal paths count as within.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Returns base/dirName when it resolves inside base, otherwise base itself. Example: an album
     * name of "../../x" resolves outside Music, so the file goes straight into Music.
     */
    private File dirWithin(File base, String dirName) {
        File dir = new File(base, dirName);
        try {
            if (isWithin(base, dir)) {
                return dir;
            }
        } catch (IOException e) {
            logger.error("JioAudioManager", "dirWithin: " + e.toString());
        }
        logger.error("JioAudioManager", "dirWithin: directory " + dirName + " is outside " + base.getAbsolutePath());
        return base;
    }

    /**
     * Returns dir/fileName only when it resolves strictly inside dir; a name that resolves to dir
     * itself, such as ".", or outside it, or a canonical-path failure, gets a name made of the
     * current time in milliseconds with no extension.
     */
    private File fileWithin(File dir, String fileName) {
        File file = new File(dir, fileName);
        try {
            if (!file.getCanonicalPath().equals(dir.getCanonicalPath()) && isWithin(dir, file)) {
                return file;
            }
        } catch (IOException e) {
            logger.error("JioAudioManager", "fileWithin: " + e.toString());
        }
        logger.error("JioAudioManager", "fileWithin: file " + fileName + " is outside " + dir.getAbsolutePath());
        return new File(dir, String.valueOf(System.currentTimeMillis()));
    }


    /**
     * Same naming rules as for songs, but always under the ringtone folder with the album name as
     * subfolder.
     */
    private File getRingtoneDestFile(RingtoneObject jioRingtone) {
        String dirName = (jioRingtone == null ? null : jioRingtone.getAlbumName());
        if (dirName == null) {
            dirName = "/";
        }
        String displayName = (jioRingtone == null ? null : jioRingtone.getDisplayName());
        if (displayName == null) {
            displayName = System.currentTimeMillis() + ".jpg";
        }
        String filename = (jioRingtone == null ? null : jioRingtone.getFileName());
        if (filename == null) {
            filename = displayName;
        }
        File ringtoneDirectory = dirWithin(ringtoneDir, dirName);
        if (!ringtoneDirectory.exists()) {
            ringtoneDirectory.mkdirs();
        }
        File ringtoneFile = fileWithin(ringtoneDirectory, filename);
        return ringtoneFile;
    }

    /**
     * Serializes obj with Java object serialization into a private app file, replacing earlier
     * contents. Runtime errors are logged at info level and other exceptions with the object;
     * streams are closed on every path, and closing the object stream also closes the streams
     * beneath it.
     */
    protected void saveObjToFile(String outFileName, Object obj) {
        logger.debug("JioAudioManager", "saveObjToFile: " + outFileName + " of type " + (obj == null ? "-" : obj.getClass().getName()));
        FileOutputStream fos = null;
        OutputStream buffos = null;
        ObjectOutputStream os = null;
        try {
            fos = JioSwitchApplication.getAppContext().openFileOutput(outFileName, Context.MODE_PRIVATE);
            buffos = new BufferedOutputStream(fos);
            os = new ObjectOutputStream(buffos);
            os.writeObject(obj);
            os.close();
            logger.error("JioAudioManager", "saveObjToFile: " + outFileName + " DONE");
        } catch (RuntimeException rex) {
            logger.info("JioAudioManager", "retrieveObjFromFile: permission required? " + rex.toString());
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    //ignore
                }
                os = null;
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
                fos = null;
            }
        } catch (Exception e) {
            logger.error("JioAudioManager", "saveObjToFile: EXCEPTION " + e.toString());
            logger.error("JioAudioManager", "saveObjToFile: EXCEPTION " + outFileName + " of type " + (obj == null ? "-" : obj.getClass().getName()));
            logger.error("JioAudioManager", "saveObjToFile: EXCEPTION " + obj);
            e.printStackTrace();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    //ignore
                }
                os = null;
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    //ignore
                }
                fos = null;
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    //ignore
                }
                os = null;
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore
                }
                fos = null;
            }
        }
    }

    /**
     * Get the data type associated with this manager.
     *
     * @return the data type associated with this data manager
     * @see #getName2
     */
    @Override
    public int getDataType() {
        return 12;
    }

    /**
     * @return always false for audio
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * Get the UI display name associated with this JioMediaManager (e.g. "Photos")
     *
     * @return a name to be displayed in UI
     * @see #getDataType
     */
    @Override
    public String getName2() {
        return "Music";
    }

    /**
     * Get the order of the type associated with this manager, which determines its relative order in a list.
     *
     * @return the order associated with this data manager
     */
    @Override
    public int getOrder() {
        return 1;
    }

    /**
     * Does nothing for audio.
     */
    @Override
    public void updateUi() {
    }
}
