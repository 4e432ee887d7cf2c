package com.zenlerio.jio.jioswitch.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenlerio.jio.jiocore.media.ContactsTransfer;
import com.zenlerio.jio.jiocore.model.ContactObject;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jiocore.support.JioNotificationManager;
import com.zenlerio.jio.jiocore.support.ServiceBinder;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Saves the received contacts waiting in the snw_contacts folder into the contacts provider.
 * Each file there (written by ContactsTransfer on receipt) holds a JSON array of contact objects
 * (ContactObject JSON), saved through ContactsTransfer.saveContact; a file is deleted once its
 * contacts are saved. Started by JioSwitchApplication.startContactSaveService with
 * service_action 2; progress shows in JioNotificationManager's contact-save notification.
 */
public class ContactSaveService extends Service {
    private static final FileLogger log = FileLogger.getInstance();
    private static final String TAG = "ContactSaveService";

    private final ContactSaveBinder binder = new ContactSaveBinder();
    private JioNotificationManager notificationHelper;
    private Thread saveThread;

    private final ServiceBinder.ForegroundCallback foregroundCallback = new ServiceBinder.ForegroundCallback() {
        @Override
        public void onStartForeground() {
            if (notificationHelper != null) {
                startForeground(5, notificationHelper.getContactSaveNotification());
            }
        }

        @Override
        public void onStopForeground() {
            stopForeground(false);
        }
    };

    public class ContactSaveBinder extends ServiceBinder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.info(TAG, "onBind: " + intent);
        binder.setForegroundCallback(foregroundCallback);
        if (intent != null && intent.getIntExtra("service_action", 0) == 2 && saveThread == null) {
            saveThread = new Thread(new Runnable() {
                public void run() {
                    saveContacts();
                    JioSwitchApplication.stopContactSaveService();
                }
            });
            saveThread.start();
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        binder.setForegroundCallback(null);
        return false;
    }

    /**
     * Returns the number of contacts saved.
     */
    int saveContacts() {
        long start = System.currentTimeMillis();
        File[] files = new File(getDir("snw_contacts", MODE_PRIVATE).getPath()).listFiles();
        ArrayList<JSONArray> batches = new ArrayList<JSONArray>();
        int total = 0;
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                JSONArray contacts = new JSONArray(readFile(files[i]));
                batches.add(contacts);
                total += contacts.length();
            } catch (IOException | JSONException e) {
                log.error(TAG, "saveContacts: cannot read " + files[i] + ": " + e.toString());
                batches.add(null);
            }
        }
        notificationHelper = new JioNotificationManager(this);
        notificationHelper.initContactSaveNotification();
        ContactsTransfer contactsTransfer = new ContactsTransfer();
        int saved = 0;
        for (int i = 0; i < batches.size(); i++) {
            JSONArray contacts = batches.get(i);
            boolean allSaved = contacts != null;
            for (int j = 0; contacts != null && j < contacts.length(); j++) {
                try {
                    if (contactsTransfer.saveContact(new ContactObject(contacts.getJSONObject(j)))) {
                        saved++;
                    } else {
                        allSaved = false;
                    }
                } catch (JSONException e) {
                    allSaved = false;
                }
                notificationHelper.updateContactSaveProgress(saved, total);
            }
            if (allSaved) {
                files[i].delete();
            }
        }
        notificationHelper.showAllContactSaveComplete((System.currentTimeMillis() - start) / 1000);
        log.info(TAG, "saveContacts: saved " + saved + " of " + total);
        return saved;
    }

    private static String readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }
}
