package com.zenlerio.jio.jioswitch.ui;

import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.ThreadManager;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the files that another app shares with JioSwitch (ACTION_SEND / SEND_MULTIPLE) to the
 * data managers: photos (13), videos (14), music (12) and any other file (7). The listener first
 * sets up the managers, then hears each class's count, and last whether a shared file was not
 * found, so that the sender picks the data itself.
 */
public class SharedFileLoader {

    private static final FileLogger logger = FileLogger.getInstance();

    public interface SharedFileLoaderListener {
        void onStorageStateChanged(boolean accessible);

        void updateTransferProgress(int itemType, int itemCount, long progress);

        void showSenderListMergeScreen(boolean show);
    }

    private final SharedFileLoaderListener listener;
    private int itemsFound = 0;

    public SharedFileLoader(final List<Uri> uris, final SharedFileLoaderListener listener) {
        this.listener = listener;
        listener.onStorageStateChanged(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                load(uris);
            }
        }, "LOAD SHARED FILES");
    }

    private void load(List<Uri> uris) {
        Map<Integer, ArrayList<Uri>> urisByType = new LinkedHashMap<Integer, ArrayList<Uri>>();
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            int dataType = getDataType(uri);
            if (!urisByType.containsKey(dataType)) {
                urisByType.put(dataType, new ArrayList<Uri>());
            }
            urisByType.get(dataType).add(uri);
        }
        DataManager.ProgressListener progressListener = new DataManager.ProgressListener() {
            @Override
            public void onProgress(int type, int items, long bytes) {
                itemsFound += items;
                listener.updateTransferProgress(type, items, bytes);
            }
        };
        for (Map.Entry<Integer, ArrayList<Uri>> entry : urisByType.entrySet()) {
            DataManager manager = BasePeerTransferActivity.transferManagers == null ? null
                    : BasePeerTransferActivity.transferManagers.get(entry.getKey());
            if (manager == null) {
                logger.error("SharedFileLoader", "load: no data manager for type " + entry.getKey());
                continue;
            }
            manager.transferUris(progressListener, entry.getValue());
        }
        logger.info("SharedFileLoader", "load: " + itemsFound + " of " + uris.size() + " shared files found");
        listener.showSenderListMergeScreen(itemsFound < uris.size());
    }

    private static int getDataType(Uri uri) {
        String mimeType = JioSwitchApplication.getAppContext().getContentResolver().getType(uri);
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (mimeType == null) {
            return 7;
        } else if (mimeType.startsWith("image/")) {
            return 13;
        } else if (mimeType.startsWith("video/")) {
            return 14;
        } else if (mimeType.startsWith("audio/")) {
            return 12;
        }
        return 7;
    }
}
