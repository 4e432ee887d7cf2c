package com.zenlerio.jio.jioswitch.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlerio.jio.jiocore.model.PeerDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {

    @Test
    public void aCompletedTransferBecomesTheNewestCardWrittenFromTheTemplates() throws Exception {
        CardManager cards = CardManager.getInstance(RuntimeEnvironment.getApplication());
        // the two feature cards and the transfer template of remote_config_defaults
        assertEquals(3, cards.saveCardsFromRemoteConfig());

        cards.startTransfer(0, -1, "started");
        assertTrue(cards.logPeerDevice(new PeerDevice(new JSONObject().put("profileName", "Asha's phone"))));
        cards.logTransferItemExpected(13, 3);
        cards.logTransferItemActual(13, 3);
        cards.logTransferItemExpected(3, 5);
        cards.logTransferItemActual(3, 5);
        cards.endTransfer("completed");

        CardDatabaseHelper.CardCursor cursor = cards.queryCards();
        cursor.moveToFirst();
        TransferCard card = (TransferCard) cursor.getCard();
        cursor.close();
        assertEquals("You sent 3 Photos, and Contacts", card.getSummaryText());
        assertEquals("with Asha's phone", card.getPeerText());
        assertEquals("completed", card.getStatus());
        assertTrue(card.isSending());
    }
}
