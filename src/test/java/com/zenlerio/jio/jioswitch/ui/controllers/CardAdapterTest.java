package com.zenlerio.jio.jioswitch.ui.controllers;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.Card;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.ui.StartActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardAdapterTest {

    @Test
    public void aCompletedTransferCardCanBeResentAndDeleted() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CardManager cards = CardManager.getInstance(host);
        cards.startTransfer(0, -1, "started");
        cards.logPeerDevice(new PeerDevice(new JSONObject().put("profileName", "Asha's phone")));
        cards.logTransferItemExpected(13, 3);
        cards.logTransferItemActual(13, 3);
        cards.endTransfer("completed");
        int shown = cards.queryCards().getCount();

        final List<String> events = new ArrayList<String>();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new CardAdapter(host, cards.queryCards(), new StartActivity.CardActionListener() {
            @Override
            public void onStateChanged(boolean closed) {
                events.add("closed=" + closed);
            }

            @Override
            public void onCardAction(Card card, int actionType) {
                events.add(card.getType() + " action " + actionType);
            }
        }));
        host.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
        newest.itemView.findViewById(R.id.resendButton).performClick();
        newest.itemView.findViewById(R.id.deleteButton).performClick();

        assertEquals("[transfer action 1, closed=true]", events.toString());
        assertEquals(shown - 1, cards.queryCards().getCount());
        assertEquals(shown - 1, list.getAdapter().getItemCount());
    }
}
