package com.zenlerio.jio.jioswitch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.card.TransferCard;
import com.zenlerio.jio.jioswitch.model.MediaItem;
import com.zenlerio.jio.jioswitch.ui.controllers.CardAdapter;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every job of the home screen starts from there: Receive, Web share, each drawer item and the
 * history cards (Send is in LaunchFlowTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

    private static final String TRANSFER_TYPE = "com.zenlerio.jio.jioswitch.transfer_type";

    /** The next screen that home starts, after the handler (and a worker thread) ran. */
    private static Intent next(StartActivity home) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; intent == null && i < 200; i++) {
            ShadowLooper.idleMainLooper();
            intent = shadowOf(home).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull("no screen started", intent);
        return intent;
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Drawer positions count the profile header as 0. */
    private static void pressDrawerItem(StartActivity home, int position) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, 0);
    }

    @Test
    public void receiveAndWebShareOpenTheirScreens() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.findViewById(R.id.receive_button).performClick();
        Intent receive = next(home);
        assertOpens(WifiDirectActivity.class, receive);
        assertEquals(1, receive.getIntExtra(TRANSFER_TYPE, -1));

        home.findViewById(R.id.web_share_button).performClick();
        Intent webShare = next(home);
        assertOpens(WebShareSelectionActivity.class, webShare);
        assertEquals(2, webShare.getIntExtra(TRANSFER_TYPE, -1));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        File video = new File(movies, "clip.mkv");
        video.createNewFile();
        ArrayList<MediaItem> unsupported = new ArrayList<MediaItem>();
        unsupported.add(new MediaItem(14, "clip.mkv", "video/x-matroska", "Movies", Uri.fromFile(video)));
        try (ObjectOutputStream out = new ObjectOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput("unsupported_videos", 0))) {
            out.writeObject(unsupported);
        }
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();

        pressDrawerItem(home, 2);
        Intent send = next(home);
        assertOpens(SenderListMergeClassesActivity.class, send);
        assertEquals(0, send.getIntExtra(TRANSFER_TYPE, -1));
        pressDrawerItem(home, 3);
        assertOpens(WifiDirectActivity.class, next(home));
        pressDrawerItem(home, 4);
        assertOpens(WebShareSelectionActivity.class, next(home));
        pressDrawerItem(home, 7);
        assertOpens(UnsupportedContentActivity.class, next(home));
        pressDrawerItem(home, 8);
        assertOpens(StoreCodeActivity.class, next(home));
        ListView drawer = home.findViewById(R.id.left_drawer);
        drawer.findViewById(R.id.tandcLink).performClick();
        assertOpens(TandCsActivity.class, next(home));

        // The two app lists leave home.
        pressDrawerItem(home, 6);
        Intent oldApps = next(home);
        assertOpens(JioAppsListActivity.class, oldApps);
        assertEquals(1, oldApps.getIntExtra("com.zenlerio.jio.jioswitch.which_app_list", -1));
        home = Robolectric.buildActivity(StartActivity.class).setup().get();
        pressDrawerItem(home, 5);
        Intent recommended = next(home);
        assertOpens(JioAppsListActivity.class, recommended);
        assertEquals(2, recommended.getIntExtra("com.zenlerio.jio.jioswitch.which_app_list", -1));
    }

    @Test
    public void historyCardsReopenTheirTransferInSenderSelection() throws Exception {
        CardManager cards = CardManager.getInstance(RuntimeEnvironment.getApplication());
        cards.startTransfer(0, -1, "started");
        cards.logPeerDevice(new PeerDevice(new JSONObject().put("profileName", "Asha's phone")));
        cards.logTransferItemExpected(13, 3);
        cards.logTransferItemActual(13, 3);
        cards.endTransfer("completed");
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = home.findViewById(R.id.card_list);
        RecyclerView.ViewHolder card = null;
        for (int i = 0; card == null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof CardAdapter.TransferViewHolder) {
                card = holder;
            }
        }

        card.itemView.findViewById(R.id.resendButton).performClick();
        Intent resend = next(home);
        assertOpens(SenderListMergeClassesActivity.class, resend);
        assertEquals(1, resend.getIntExtra("card_action", -1));
        assertEquals("completed", ((TransferCard) resend.getParcelableExtra("card_details")).getStatus());

        card.itemView.findViewById(R.id.homecardrow).performClick();
        assertEquals(2, next(home).getIntExtra("card_action", -1));
    }
}
