/*
 * Tracks one transfer session at a time and records it through CardDatabaseHelper. startTransfer
 * opens a session, first ending the open one, or one whose transfer type or card changed, with the
 * status "unknown". The logging methods write against the current transferId, and endTransfer,
 * completeCurrentTransfer and cancelCurrentTransfer close or restart the session.
 * saveCardsFromRemoteConfig turns remote configuration entries into info cards and a dismissed
 * transfer template. cleanupExcessCards keeps the undismissed cards within maxCards by dismissing
 * info cards and deleting the others. All of this state lives in the singleton, so every caller
 * shares one session.
 */
package com.zenlerio.jio.jioswitch.card;

import android.content.Context;

import com.zenlerio.jio.jiocore.model.PeerDevice;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.config.RemoteConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class CardManager {

	private final CardDatabaseHelper store;
	
	/**
	 * Created on the first getInstance call; peekInstance returns null before then.
	 */
	private static CardManager instance;
	
	/**
	 * Starts at 0, so until saveCardsFromRemoteConfig sets it, any cleanup reduces the undismissed
	 * cards to none.
	 */
	private long maxCards;
	/**
	 * -1 means no card; adopted through isCardChanged or startTransfer and reset to -1 by
	 * endTransfer.
	 */
	private long cardId = -1;
	private int transferType = -1;
	/**
	 * -1 means no open session; getAndSet in endTransfer reads the id and clears it in one step.
	 */
	private final AtomicLong transferId = new AtomicLong(-1);
	private static final FileLogger logger = FileLogger.getInstance();
	private PeerDevice peerDevice; 

	private CardManager(Context context) {
		store = new CardDatabaseHelper(context);
	}

	public static CardManager getInstance(Context context) {
		if(instance == null) {
			// The application context is kept, not the caller's context.
			instance = new CardManager(context.getApplicationContext());
		}
		return instance;
	}
	
	private void cleanupExcessCards() {
		logger.debug("CardManager", "cleanupExcessCards: there should be at most " + maxCards + " cards");
		CardDatabaseHelper.CardCursor currentCards = queryCards();
		int cnt = currentCards.getCount();

		// Re-queries after each change so that the count reflects it; for example, with maxCards 3
		// and 5 cards, two passes each handle the last card, and the loop stops at 3.
		while (cnt > maxCards) {
			logger.debug("CardManager", "cleanupExcessCards: we currently have " + cnt + " visible cards, max should be " + maxCards);
			
			currentCards.moveToLast();
			Card card = currentCards.getCard();
			logger.debug("CardManager", "cleanupExcessCards: last card " + card);
			
			// Info cards are dismissed, which keeps their rows but removes them from the
			// undismissed query; every other card is deleted.
			if (card instanceof InfoCard) {
				applyCardDisplayMax(card);
			} else {
				deleteCard(card);
			}
			currentCards.close();
			currentCards = queryCards();
			cnt = currentCards.getCount();
			logger.debug("CardManager", "cleanupExcessCards: we now have " + cnt + " visible cards");
		}
		
		// Closes the cursor from the last query, which is the first query if the loop never ran.
		if(!currentCards.isClosed()) {
			currentCards.close();
		}
	}
	
	public static CardManager peekInstance() {
		return instance;
	}
	
	public CardDatabaseHelper.CardCursor queryCards() {
		return (store.getUndismissedCards());
	}

	public void completeCurrentTransfer() {
		logger.info("CardManager", "restartTransfer: mCardId " + cardId + ", mTransferId " + transferId);
		// Acts only when a card is set; clearing transferId first lets startTransfer, with the
		// type and card unchanged, open a fresh "completed" session without ending the current one
		// as "unknown".
		if(cardId != -1) {
			transferId.set(-1);
			peerDevice = null;
			startTransfer(transferType, cardId, "completed");
		}
	}
	
	public void cancelCurrentTransfer() {		
		logger.info("CardManager", "restartTransfer: mCardId " + cardId + ", mTransferId " + transferId);
		// Unlike completeCurrentTransfer, this is gated on an open session, and it opens a new
		// session with the status "cancelled".
		if(transferId.get() != -1) {
			peerDevice = null;
			transferId.set(-1);
			startTransfer(transferType, cardId, "cancelled");
		}
	}

	/**
	 * Saves the cards defined in the remote configuration.
	 */
	public int saveCardsFromRemoteConfig() {
		long index;
		int count;
		int i;
		String key;
		String text;

		RemoteConfigManager config = RemoteConfigManager.getInstance();

		// Runs first so that maxCards is current, and shrinking it may already dismiss or delete
		// cards.
		applyRemoteDisplayMax(config);
		logger.debug("CardManager", "saveCardsFromRemoteConfig: we should show a max of " + maxCards + " cards");

		index = config.getLong("card_index_max");
		logger.debug("CardManager", "saveCardsFromRemoteConfig: local card index max " + index);
		
		count = 0;
		// Keys are 1-based up to card_index_max inclusive; a maximum of 3 reads feature_card_1,
		// feature_card_2 and feature_card_3.
		for (i = 1; i < index + 1; i++) {
			 
            text = config.getString("feature_card_" + i);
			if (text != null)
				count += saveRemoteCard("feature_card_" + i, text);
		}
		logger.debug("CardManager", "saveCardsFromRemoteConfig: processed " + count + " built-in feature cards");
		
		// Every key with this prefix becomes an info card named by the full key.
		Set<String> remoteCards = config.getKeys("info_card_");
		logger.debug("CardManager", "saveCardsFromRemoteConfig: remote cards " + remoteCards);
		
		for (String card : remoteCards) {
			key = card;
			text = config.getString(key);
			count += saveRemoteCard(key, text);
		}
		logger.debug("CardManager", "saveCardsFromRemoteConfig: processed " + count + " remote info cards");
		
		text = config.getString("transfer_template_summary");
		logger.debug("CardManager", "saveCardsFromRemoteConfig: transfer_template_summary \"" + text + "\"");
		
		String back = config.getString("transfer_template_peers");
		logger.debug("CardManager", "saveCardsFromRemoteConfig: transfer_template_peers \"" + back + "\"");
			
		// A template is saved only when both texts exist; dismissing it keeps it out of the
		// undismissed query and cleanup. Here an id other than -1 counts as an insert, while
		// saveRemoteCard counts only ids above 0.
		if (text != null && back != null) {
			TransferCard card = new TransferCard();
			card.setName("transfer_template");
			// the result should only be used as a template
			card.setDismissed(true);
			card.setSummaryText(text);
			card.setPeerText(back);
			
			index = store.insertCard(card);
			if (index != -1) {
				count += 1;
			}				
		}
		logger.debug("CardManager", "saveCardsFromRemoteConfig: processed " + count + " info and template cards");

		return (count);
	}

	/**
	 * For a given data class ID, log the fact that a certain count of items is expected to be sent/received.
	 * @see com.zenlerio.jio.jioswitch.card.CardManager#logTransferItemActual(int, int)
	 */
	public boolean logTransferItemExpected(int dataClass, int count) {
		logger.debug("CardManager", "logTransferItemExpected: class " + dataClass + ", expect " + count);
		// Uses the current session id, which is -1 when no session is open.
		return (store.logTransferItemExpected(transferId.get(), dataClass, count));
	}
	
	public void applyCardDisplayMax(Card card) {
		card.setDismissed(true);
		store.updateCard(card);
	}

	public HashMap<Integer, Integer> getActualItemCounts(long cardId) {
		return store.getCardTransferredData(cardId);
	}
		
	// returns true if peer changed
	private boolean isPeerChanged(PeerDevice deviceAddress) {
		// The first peer is adopted without counting as a change, and a null device never counts.
		// Otherwise the combined names are compared ignoring case, and on a change the stored peer
		// is left for the caller to replace.
		boolean peerChanged = false;
		if (peerDevice == null) {
			peerDevice = deviceAddress;			
		} else if (deviceAddress != null && (!deviceAddress.getCombinedName().equalsIgnoreCase(peerDevice.getCombinedName()))) {
			peerChanged = true;
		}  
		return peerChanged;
	}

	private boolean isCardChanged(long newCardId) {
		logger.debug("CardManager", "isCardChanged: cardId " + newCardId + ", mCardId " + cardId + ", mTransferId " + transferId);
		// The first card is adopted without counting as a change, and -1 never counts; with cardId
		// 5, an id of 7 returns true and an id of -1 returns false.
		boolean isChanged = false;
		// first time card set?
		if (cardId == -1) {
			cardId = newCardId;
		} else {
			if (newCardId != -1 && newCardId != cardId) {
				isChanged = true;
			}
		}
		return (isChanged);
	}

	public CardDatabaseHelper.CardCursor getCurrentCard() {
		return store.getLatestCard();
	}

	/**
	 * Signal the start of a data transfer, providing the kind of transfer and the relevant card ID.
	 *
	 * @param transferType the kind of transfer.
	 * @param newCardId the new card identifier.
	 * @param reason the status stored for the new transfer session.
	 *
	 * @return the new transfer session identifier
	 */
	public long startTransfer(
		int transferType, long newCardId, String reason) {
		logger.debug("CardManager", "startTransfer: transferType " + transferType + ", cardId " + newCardId + ", mCardId " + cardId + ", mTransferId " + transferId.get());

		// an open session, or a changed transfer type or card, ends the previous transfer as unknown
		if (transferId.get() != -1 || isTransferTypeChanged(transferType) || isCardChanged(newCardId)) {
			store.endTransfer(transferId.get(), cardId, "unknown");
			cardId = newCardId;
			transferId.set(-1);
		}

		// transferId is -1 here in every case, so cleanup always runs and a new session is always
		// opened.
		if (transferId.get() == -1) {
			cleanupExcessCards();
			if (newCardId != -1) {
				// Reset card id, 
				cardId = newCardId;
			}
			// start transfer session
			this.transferType = transferType;
			// The id returned by the store becomes the current session.
			transferId.set(store.startTransfer(this.transferType, cardId, reason));
			logger.info("CardManager", "startTransfer: new session ... mTransferType " + this.transferType + ", mCardId " + cardId + ", mTransferId " + transferId.get());
		}
		return transferId.get();
	}
	
	public void deleteCard(Card card) {
		logger.info("CardManager", "deleteCard: " + card.getId());
		store.deleteCard(card);
	}
	
	public boolean logTransferData(String peerName, long cardId) {
		// Only asks whether the peer is already recorded for the card; it writes nothing.
		return store.isPeerRecordedForCard(peerName, cardId);
	}

	public boolean logPeerDevice(PeerDevice peerAddress) {
		// On a peer change, the session is restarted as "completed" and the new peer adopted, so
		// the peer below is logged against the new session id; a null peer returns false without
		// logging.
		if (isPeerChanged(peerAddress)) {
			// peer changed and current transfer session is incomplete
			logger.info("CardManager", "logPeerDevice: peer changed .. need to restartTransfer");
			completeCurrentTransfer();
			peerDevice = peerAddress;
		}
		if (peerAddress != null) {
			return store.logPeerDevice(transferId.get(), peerAddress);
		} else
			return false;
	}

	/**
	 * For a given data class ID, log the confirmed count of items sent/received.
	 * @see com.zenlerio.jio.jioswitch.card.CardManager#logTransferItemExpected(int, int)
	 */
	public boolean logTransferItemActual(int dataClass, int count) {
		logger.debug("CardManager", "logTransferItemActual: class " + dataClass + ", actual " + count);
		return store.logTransferItemActual(transferId.get(), dataClass, count, cardId);
	}

	public boolean logTransferFile(int dataClass, String peerAddress, long size, String reason, long timeDuration) {
		// The peerAddress argument is logged and stored as the file path.
		logger.debug("CardManager", "logTransferFile: class " + dataClass + ", path " + peerAddress + ", size " + size);
		return store.logTransferFile(transferId.get(), dataClass, peerAddress, size, reason, timeDuration);
	}

	public boolean logTransferFileBatch(int dataClass, String peerAddress, long size, String reason, int batchCount) {
		logger.debug("CardManager", "logTransferFiles: class " + dataClass + ", path " + peerAddress +", size " + size);
		boolean transferFlag= store.logTransferAllFiles(transferId.get(), dataClass, peerAddress, size, reason, batchCount, cardId);
		logger.debug("CardManager", "logTransferFiles: transferFlag= " + transferFlag);
		return (transferFlag);
	}

	public boolean endTransfer(String reason) {
		logger.debug("CardManager", "endTransfer: status " + reason);
		// A second call finds -1 and only logs; the method returns true either way, and reason
		// must be non-null when a session is open.
		long id = transferId.getAndSet(-1);

		if (id == -1) {
			logger.debug("CardManager", "endTransfer: transfer was already closed");
		} else {
			logger.debug("CardManager", "endTransfer: transferId was " + id + ", mCardId " + cardId);
			long temp = store.endTransfer(id, cardId, reason);
			
			// Cleanup runs only when the store returns a positive id different from the current
			// card.
			if (temp > 0 && temp != cardId) {
				cleanupExcessCards();
			}				
			// Both branches reset cardId, but only "completed" also forgets the peer.
			if (reason.equals("completed")) {
				cardId = -1;
				peerDevice = null;
			} else
				cardId = -1;
		}
		
		logger.info("CardManager", "endTransfer: transfer id was " + id + " now " + transferId.get() + ", card id " + cardId);
		return true;
	}
	
	public HashMap<Integer, Integer> getExpectedItemCounts(long cardId) {
		// Returns the store's failed-data counts for the card.
		return store.getCardFailedData(cardId);
	}
	
	public ArrayList<String> getTransferPaths(long cardId, int dataClass, String status) {
		return store.getTransferredPaths(cardId, dataClass, status);
	}
	
	private int saveRemoteCard(String key, String text) {
		logger.debug("CardManager", "saveCardsFromRemoteConfig: " + key + " .. \"" + text + "\"");
		long temp = 0;
		// Null or empty text inserts nothing; whitespace-only text passes this check and is stored
		// empty after InfoCard trims it.
		if (text != null && !text.isEmpty()) {
			InfoCard ic = new InfoCard();
			ic.setName(key);
			ic.setText(text);
			temp = store.insertCard(ic);
		}
		int i = 0;
		// only one card inserted
		if (temp > 0) {
			i++;
		}
		return i;
	}

	private boolean isTransferTypeChanged(int newTransferType) {
		// Follows the same adopt-first rule as isCardChanged: -1 never counts as a change.
		boolean isChanged = false;
		if (transferType == -1) {
			transferType = newTransferType;
		} else {
			if (newTransferType != -1 && newTransferType != transferType) {
				isChanged = true;
			}
		}
		return isChanged;	
	}

	private void applyRemoteDisplayMax(RemoteConfigManager config) {
		long newMax;
		boolean cleanup;

		newMax = config.getLong("card_display_max");
		// Cleanup runs only when the maximum shrinks, after the new value is stored; a change from
		// 5 to 3 cleans up, but one from 3 to 5 does not.
		cleanup = newMax < maxCards;
		maxCards = newMax;
		
		if (cleanup)
			cleanupExcessCards();
	}
}
