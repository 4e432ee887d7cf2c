package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.Card;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.card.TransferCard;
import com.zenlerio.jio.jioswitch.ui.controllers.CardAdapter;

/**
 * The home screen: Send, Receive and Web share, and the list of transfer history and info cards.
 * Other screens return here with FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP.
 */
public class StartActivity extends JioBaseActivity {
    private static final FileLogger logger = FileLogger.getInstance();
    private CardAdapter cardAdapter;

    /**
     * CardAdapter reports a row that opens (false) or closes (true), and the card actions: 1
     * resend, 2 summary, 4 resume.
     */
    public interface CardActionListener {
        void onStateChanged(boolean open);

        void onCardAction(Card card, int actionType);
    }

    public StartActivity() {
        super("StartActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_start, this.fragmentContainer, true);
        setDrawerLockAndTitle(0, getString(R.string.app_name));
        ((Button) findViewById(R.id.send_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartActivity.this.acceptTnCs();
                StartActivity.this.gotoSenderListMerge();
            }
        });
        ((Button) findViewById(R.id.receive_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartActivity.this.logTransferStart();
                StartActivity.this.acceptTnCs();
                StartActivity.this.gotoWifiDirectScreen();
            }
        });
        ((Button) findViewById(R.id.web_share_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartActivity.this.acceptTnCs();
                StartActivity.this.gotoWebShareScreen();
            }
        });
        RecyclerView cardList = (RecyclerView) findViewById(R.id.card_list);
        cardList.setLayoutManager(new LinearLayoutManager(this));
        this.cardAdapter = new CardAdapter(this, CardManager.getInstance(this).queryCards(), new CardActionListener() {
            @Override
            public void onStateChanged(boolean open) {
                // While a card row is swiped open the drawer stays shut, so the swipe cannot open it.
                StartActivity.this.setDrawerLockAndTitle(open ? 0 : 1, StartActivity.this.getString(R.string.app_name));
            }

            @Override
            public void onCardAction(Card card, int actionType) {
                StartActivity.this.showCardTransfer((TransferCard) card, actionType);
            }
        });
        cardList.setAdapter(this.cardAdapter);
        if (JioSwitchApplication.isRetailBuild()) {
            setStoreCodeItem(true, JioSwitchApplication.getStringPreference("StoreCodeId", ""));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The cards are read again on return, so a transfer that just ended shows its card.
        this.cardAdapter.changeCursor(CardManager.getInstance(this).queryCards(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.info("StartActivity", "onNewIntent: " + intent);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // StoreCodeActivity answers request 7 with result code 7 and the code in "StoreCodeId".
        if (requestCode == 7 && responseCode == 7 && data != null) {
            String storeCodeId = data.getStringExtra("StoreCodeId");
            JioSwitchApplication.recordStringPreference("StoreCodeId", storeCodeId);
            setStoreCodeItem(true, storeCodeId);
        }
    }

    void showCardTransfer(TransferCard card, int cardAction) {
        logger.info("StartActivity", "showCardTransfer: action " + cardAction + ", card " + card);
        acceptTnCs();
        this.transferType = 0;
        Intent intent = new Intent(this, SenderListMergeClassesActivity.class);
        intent.putExtra("com.zenlerio.jio.jioswitch.transfer_type", this.transferType);
        intent.putExtra("com.zenlerio.jio.jioswitch.peer_type", this.peerType);
        intent.putExtra("com.zenlerio.jio.jioswitch.return_to_activity", getIntent());
        intent.putExtra("card_action", cardAction);
        intent.putExtra("card_details", card);
        startNextActivity(intent, false);
    }

    /**
     * A receive starts its transfer session here. Send and web share start theirs on the next
     * screens.
     */
    void logTransferStart() {
        startTransferSession(1, -1L, "unknown");
    }

    @Override
    protected Fragment createContentFragment() {
        return null;
    }

    @Override
    protected void clearListeners() {
    }
}
