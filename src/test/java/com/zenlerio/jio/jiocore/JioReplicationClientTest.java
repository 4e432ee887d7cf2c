package com.zenlerio.jio.jiocore;

import static org.junit.Assert.assertEquals;

import com.zenlerio.jio.jiocore.model.AccountObject;
import com.zenlerio.jio.jiocore.model.AppObject;
import com.zenlerio.jio.jiocore.model.AudioObject;
import com.zenlerio.jio.jiocore.model.CallLogObject;
import com.zenlerio.jio.jiocore.model.ContactObject;
import com.zenlerio.jio.jiocore.model.DeviceDescriptor;
import com.zenlerio.jio.jiocore.model.EventObject;
import com.zenlerio.jio.jiocore.model.FileObject;
import com.zenlerio.jio.jiocore.model.GroupObject;
import com.zenlerio.jio.jiocore.model.JioTransferObject;
import com.zenlerio.jio.jiocore.model.JsonItem;
import com.zenlerio.jio.jiocore.model.MessageObject;
import com.zenlerio.jio.jiocore.model.PhotoInfo;
import com.zenlerio.jio.jiocore.model.PlaylistObject;
import com.zenlerio.jio.jiocore.model.RingtoneObject;
import com.zenlerio.jio.jiocore.model.TransferProgress;
import com.zenlerio.jio.jiocore.model.VideoObject;
import com.zenlerio.jio.jiocore.model.WifiSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the engine hands the client, and how the client passes it to the screen and the data
 * managers.
 */
@RunWith(RobolectricTestRunner.class)
public class JioReplicationClientTest {

    private final JioReplicationClient client = JioReplicationClient.getInstance();
    private final JioReplicationEngine engine = Robolectric.buildService(JioReplicationEngine.class).create().get();
    private final List<Object> received = new ArrayList<>();

    @Test
    public void eachReceivedTypeIsBuiltAsTheClassItsManagerReads() throws Exception {
        Class<?>[] classes = { null, JsonItem.class, GroupObject.class, ContactObject.class, RingtoneObject.class,
                DeviceDescriptor.class, EventObject.class, FileObject.class, MessageObject.class, CallLogObject.class,
                WifiSettings.class, AppObject.class, AudioObject.class, PhotoInfo.class, VideoObject.class };
        engine.setDelegate(client);
        client.addTransferListener(new Manager(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 20, 30));
        for (int type = 1; type < classes.length; type++) {
            engine.didReceiveObject(new JSONObject().put("data.type", type));
        }
        engine.didReceiveObject(new JSONObject().put("data.type", 20));
        engine.didReceiveObject(new JSONObject().put("data.type", 30));
        // a batch: each entry takes the outer type
        engine.didReceiveObject(new JSONObject().put("data.type", 6).put("data.array", new JSONArray().put(new JSONObject()).put(new JSONObject())));

        assertEquals(classes.length + 3, received.size());
        for (int type = 1; type < classes.length; type++) {
            assertEquals(classes[type], received.get(type - 1).getClass());
        }
        assertEquals(AccountObject.class, received.get(classes.length - 1).getClass());
        assertEquals(PlaylistObject.class, received.get(classes.length).getClass());
        assertEquals(EventObject.class, received.get(classes.length + 2).getClass());
    }

    @Test
    public void eventsBeforeTheScreenListensAreReplayedOneByOne() throws Exception {
        engine.setDelegate(client);
        client.unsetClientListener(null);
        engine.didReceiveTransferCancel();
        engine.didReceivePrepareToReceive(new JSONObject().put("data.type", 101).toString());

        ClientListener screen = new ClientListener() {
            @Override public void onTransferCompleteConfirmed() { }
            @Override public void onShowScreen(int aScreenType) { }
            @Override public void onPrepareToReceive(TransferProgress aSetup) { received.add(aSetup); }
            @Override public void onTransferComplete() { }
            @Override public void onTransferCancel() { received.add("cancel"); }
        };
        client.setClientListener(screen);
        assertEquals("cancel", received.get(0));
        assertEquals(1, received.size());
        client.setClientListener(screen);
        assertEquals(TransferProgress.class, received.get(1).getClass());
        client.unsetClientListener(screen);
    }

    /** A data manager's side of the client, keeping what reaches it. */
    private class Manager implements JioReplicationClient.TransferListener {
        private final int[] types;

        Manager(int... types) { this.types = types; }

        @Override public int[] getDataTypes() { return types; }
        @Override public void onObjectReceived(JioTransferObject aObj) { received.add(aObj); }
        @Override public void onFileChunk(String aFileName, long aNumItemsLeft) { }
        @Override public void onFileProgress(String aFileName, long aLength, long aLengthLeft) { }
        @Override public File createFile(String aFileName, byte[] aDataType, long aFileSize, int aMessageId) { return null; }
        @Override public void onFileDone(String aItemId, long aItemCount, long aTotalItems) { }
        @Override public void onTransferFinished() { }
        @Override public void onTransferStart() { }
    }
}
