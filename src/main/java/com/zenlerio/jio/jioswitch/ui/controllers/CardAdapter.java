/*
 * Binds rows of a card cursor to swipeable card views in a RecyclerView and sends the user's taps
 * back out. CursorAdapter picks a view type for each row, onCreateViewHolder builds an info or
 * transfer holder from that type, and bindViewHolder casts the cursor to
 * CardDatabaseHelper.CardCursor to fill the holder. Each holder's buttons report to the
 * StartActivity.CardActionListener and to the analytics sender through trackCardAction, and a
 * delete swaps in a freshly queried cursor. Swipe open and close events come back through the
 * SwipeListener methods, which read the card id stored as the swipe layout's tag and share the
 * openedCardId field.
 */
package com.zenlerio.jio.jioswitch.ui.controllers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.card.Card;
import com.zenlerio.jio.jioswitch.card.CardDatabaseHelper;
import com.zenlerio.jio.jioswitch.card.CardManager;
import com.zenlerio.jio.jioswitch.card.InfoCard;
import com.zenlerio.jio.jioswitch.card.TransferCard;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.StartActivity;
import com.zenlerio.jio.jioswitch.ui.elements.SwipeLayout.SwipeLayoutManager;
import com.zenlerio.jio.jioswitch.ui.elements.SwipeLayout.SwipeRevealLayout;
import com.zenlerio.jio.jioswitch.utils.AnalyticsEventSender;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The adapter is its own swipe listener, so every bound row's swipe layout reports to this one
 * instance.
 */
public class CardAdapter extends CursorAdapter<CardAdapter.CardViewHolder> implements SwipeRevealLayout.SwipeListener{
    private static final AnalyticsEventSender analytics;
    StartActivity.CardActionListener callback;
    Context context;
    TextFormatter fontUtil;
    /**
     * One manager serves all rows; bindViewHolder hands it each row's swipe layout, keyed by the
     * card id as a string.
     */
    private final SwipeLayoutManager viewBinder = new SwipeLayoutManager();
    /**
     * Thumbnail edge in pixels. The constructor replaces the initial 50 with 100 dp converted to
     * pixels.
     */
    float imageSize = 50;
    /**
     * Id of the card whose swipe row was opened most recently. It stays -1 until onOpened first
     * runs, and onClosed compares against it.
     */
    long openedCardId = -1;

    static {
        // The static block runs once per class load and fetches both singletons before any
        // instance exists; the FileLogger result is not kept.
        analytics = AnalyticsEventSender.getInstance();
        FileLogger.getInstance();
    }

    public CardAdapter(Context context, Cursor items, StartActivity.CardActionListener callback) {
        super(context,items);
        this.context = context;
        // At densityDpi 320 this is 100 * 320 / 160 = 200 pixels, which loadCardImage uses as the
        // Glide override size.
        imageSize = dpToPx(100, context);
        fontUtil = TextFormatter.getInstance(this.context);
        this.callback = callback;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.card, parent, false);
        // View types 1 and 2 match what CursorAdapter.getItemViewType returns for "info" and "transfer"
        // rows. Type 0, from any other or unreadable row, returns null.
        switch (viewType) {
            case 1:
                return new InfoViewHolder(v);

            case 2:
                return new TransferViewHolder(v);

            default:
                return null;
        }
    }

    /**
     * Maps a card's data class number to a placeholder icon. Numbers without a case, such as 4 or
     * 10, return null.
     */
    Drawable getPlaceholderIcon(int fileType) {
        Drawable drawable = null;
        switch (fileType) {
            case 3:
                drawable = DrawableLoader.load(context, R.xml.ic_contact_placeholder);
                break;
            case 5:
                drawable = DrawableLoader.load(context, R.xml.ic_image_placeholder);
                break;
            case 6:
                drawable = DrawableLoader.load(context, R.xml.ic_calander_placeholder_icon);
                break;
            case 7:
                drawable = DrawableLoader.load(context, R.xml.ic_doc_placeholeder_icon);
                break;
            case 8:
                drawable = DrawableLoader.load(context, R.xml.ic_message_placeholder_icon);
                break;
            case 9:
                drawable = DrawableLoader.load(context, R.xml.ic_calllog_placeholder_icon);
                break;
            case 11:
                drawable = DrawableLoader.load(context, R.xml.ic_app_placeholder);
                break;
            case 12:
                drawable = DrawableLoader.load(context, R.xml.ic_audio_placeholder);
                break;
            case 13:
                drawable = DrawableLoader.load(context, R.xml.ic_image_placeholder);
                break;
            case 14:
                drawable = DrawableLoader.load(context, R.xml.ic_video_placeholder);
                break;
        }
        return drawable;
    }

    @Override
    public void bindViewHolder(CardViewHolder holder, Cursor cursor) {
        viewBinder.setSyncEnabled(true);
        // The cast requires the cursor given to the constructor or to changeCursor to be a
        // CardDatabaseHelper.CardCursor; a plain Cursor throws ClassCastException here.
        final Card card = ((CardDatabaseHelper.CardCursor) cursor).getCard();
        holder.swipeLayout.setSwipeListener(this);
        // The boxed Long id stored here is read back by onOpened and onClosed to learn which
        // card's row moved.
        holder.swipeLayout.setTag(card.getId());
        viewBinder.bindLayout(holder.swipeLayout, String.valueOf(card.getId()));

        // Dismissed cards get only the swipe setup above; no text, image or click handlers are
        // bound.
        if (!card.isDismissed()) {

            switch (card.getType()) {
                case "transfer":
                    // The cast matches the holder class because getItemViewType read the type
                    // column of this same row to choose it.
                    TransferCard transferCard = (TransferCard)card;
                    TransferViewHolder newHolder = (TransferViewHolder) holder;

                    newHolder.timeText.setText(formatRelativeTime(transferCard.getLastChanged()));

                    // Status "completed" gives RESEND and the summary text; "interrupted" gives
                    // RESUME, so the details line shows the interrupted string instead.
                    String cardSummary = getResumeLabel(transferCard.getStatus());
                    String text = "";
                    if (cardSummary.equalsIgnoreCase("RESEND")) {
                        text = transferCard.getSummaryText();
                    } else {
                        text = context.getString(R.string.interrupted_text);
                    }
                    boolean cardResend = cardSummary.equalsIgnoreCase("RESEND");
                    CharSequence text2 = text;
                    if(!cardResend){
                        // Only RESUME cards get the red formatting; RESEND cards keep the plain
                        // summary.
                        text2 = fontUtil.applyFormatSpans(text, TextFormatter.redColor, 0, 0.9f);
                    }
                    newHolder.detailsText.setText(text2);

                    loadCardImage(transferCard.getDataClass(), transferCard.getIcon(), newHolder.cardImage, cardSummary);

                    newHolder.userNameText.setText(transferCard.getPeerText());

                    newHolder.resendText.setText(cardSummary);

                    Drawable resendDrawableIcon = cardResend ? DrawableLoader.load(context, R.xml.ic_sendicon) : DrawableLoader.load(context, R.xml.ic_resume);
                    newHolder.resendIcon.setImageDrawable(resendDrawableIcon);
                    // Listeners are rebound on every bind, so the buttons of a recycled holder act
                    // on the card it now shows.
                    newHolder.bindActions(transferCard);
                    if (transferCard.isSending()) {
                        newHolder.transferTypeIcon.setImageDrawable(DrawableLoader.load(context, R.xml.ic_sendicon));
                    } else {
                        newHolder.transferTypeIcon.setImageDrawable(DrawableLoader.load(context, R.xml.ic_receiveicon));
                    }

                    // A tap on the card body reports action 2, which trackCardAction maps to the
                    // summary event.
                    newHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CardAdapter.this.trackCardAction(transferCard,2);
                            CardAdapter.this.onCardAction(transferCard, 2);
                        }
                    });
                    return;

                case "info":
                    InfoCard infoCard = (InfoCard)card;
                    InfoViewHolder newInfoHolder = (InfoViewHolder) holder;
                    // Info cards with a lastChanged of 0 or less get no time text set here.
                    if (infoCard.getLastChanged() > 0) {
                        newInfoHolder.timeText.setText(formatRelativeTime(infoCard.getLastChanged()));
                    }
                    newInfoHolder.detailsText.setText(infoCard.getText());
                    // No click listener is set on the card body for info cards, and InfoViewHolder
                    // also disables the CardView.
                    newInfoHolder.bindActions(infoCard);
                    return;

                default:
                    return;

            }
        }
    }

    @Override
    public void onSlide(SwipeRevealLayout view, float slideOffset) {
    }

    @Override
    public void onOpened(SwipeRevealLayout view) {
        // Remembers the open card so that onClosed can tell whether the row being closed is this
        // one.
        openedCardId = (Long) view.getTag();
        Log.d("CardAdapter","onSLide onOpened "+openedCardId + " view.getId() "+ view.getTag());
        // false is sent when a row opens and true when the remembered row closes; the delete
        // button also sends true.
        callback.onStateChanged(false);
    }

    @Override
    public void onClosed(SwipeRevealLayout view) {
        Log.d("CardAdapter","onSLide onClosed "+openedCardId + " view.getId() "+ view.getTag());
        // Unboxes the tag and compares it numerically with openedCardId, so closing a row other
        // than the last opened one reports nothing.
        if((Long)view.getTag() == openedCardId){
            callback.onStateChanged(true);
        }
    }

    /**
     * Picks a label from the minutes elapsed since the given time. For example, 30 minutes gives
     * "30 mins ago", 90 minutes is 1 hour and gives "1 hrs ago", 30 hours gives "Yesterday, " plus
     * the clock time, and 50 hours gives the full date. A time in the future gives negative
     * minutes and keeps "Now", and so does a difference of exactly one minute, which matches no
     * branch.
     */
    String formatRelativeTime(long time) {
        Date cardTime = new Date(time);
        Date systemTime = new Date(System.currentTimeMillis());
        String timeString = "Now";
        long cardMinutes = minutesBetween(cardTime, systemTime);
        long cardhours = toHours(cardMinutes);
        if (cardMinutes < 1) {
            timeString = "Now";
        } else if (cardMinutes > 1 && cardMinutes < 60) {
            timeString = cardMinutes + " mins ago";
        } else if (cardhours >= 1 && cardhours < 24) {
            timeString = cardhours + " hrs ago";
        } else if (cardhours >= 24 && cardhours < 48) {
            // SimpleDateFormat here uses the device's default locale and time zone.
            timeString = "Yesterday, " + new SimpleDateFormat("h:mm a").format(cardTime);
        } else if (cardhours >= 48) {
            timeString = new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(cardTime);
        }
        return timeString;
    }

    long toHours(long minutes) {
        return TimeUnit.MINUTES.toHours(minutes);
    }

    /**
     * "cancelled" and "interrupted" give RESUME; "completed", "unknown" and any other string give
     * RESEND. The label is shown on the button and is also compared by bindViewHolder and
     * loadCardImage.
     */
    String getResumeLabel(String status) {
        switch (status) {
            case "completed":
                return "RESEND";
            case "cancelled":
            case "interrupted":
                return "RESUME";

            case "unknown" :
                return "RESEND";

            default:
                return "RESEND";
        }
    }

    public long minutesBetween(Date time1, Date time2) {
        // TimeUnit.convert truncates toward zero, so 119 seconds counts as 1 minute and -30
        // seconds counts as 0.
        return TimeUnit.MINUTES.convert(time2.getTime() - time1.getTime(), TimeUnit.MILLISECONDS);
    }

    public static float dpToPx(float dp, Context context) {
        // Android's baseline density is 160 dpi, so the factor is 1 at 160 dpi and 3 at 480 dpi.
        return dp * (((float) context.getResources().getDisplayMetrics().densityDpi) / 160.0f);
    }

    public void onCardAction(TransferCard card, int actionType) {
        this.callback.onCardAction(card, actionType);
    }

    /**
     * Sends an analytics event array chosen by card type and action code: 1 for resend, 2 for a
     * card tap, 3 for delete and 4 for resume. For codes 1 and 3, isSending chooses between the
     * sender and receiver arrays. Unknown codes and unknown card types send nothing, and info
     * cards send the clear-card event whatever the code.
     */
    void trackCardAction(Card card, int actionType){
        switch (card.getType()) {
            case "transfer":
                TransferCard transferCard = (TransferCard)card;
                switch (actionType) {
                    case 1:
                        if (transferCard.isSending()) {
                            analytics.sendEvents(context.getResources().getStringArray(R.array.hs_resend_card_sender), context.getApplicationContext());
                            return;
                        } else {
                            analytics.sendEvents(context.getResources().getStringArray(R.array.hs_resend_card_receiver), context.getApplicationContext());
                            return;
                        }
                    case 2:
                        if (transferCard.isSending()) {
                            analytics.sendEvents(context.getResources().getStringArray(R.array.hs_summary_card_sender), context.getApplicationContext());
                            return;
                        } else {
                            analytics.sendEvents(context.getResources().getStringArray(R.array.hs_summary_card_sender), context.getApplicationContext());
                            return;
                        }
                    case 3:
                        if (transferCard.isSending()) {
                            analytics.sendEvents(context.getResources().getStringArray(R.array.hs_clear_card_sender), context.getApplicationContext());
                            return;
                        } else {
                            analytics.sendEvents(context.getResources().getStringArray(R.array.hs_clear_card_receiver), context.getApplicationContext());
                            return;
                        }
                    case 4:
                        analytics.sendEvents(context.getResources().getStringArray(R.array.hs_resume_card_sender), context.getApplicationContext());
                        return;

                    default:
                        return;

                }

            // Every branch of the transfer switch returns, so control never falls through into
            // this case.
            case "info":
                analytics.sendEvents(context.getResources().getStringArray(R.array.hs_clear_card_info), context.getApplicationContext());
                break;

            default:
                break;

        }
    }

    /**
     * Only RESEND cards try to load the file as a thumbnail, and RESUME cards get the interrupt
     * icon. The chosen drawable also serves as Glide's placeholder and error image, so a file that
     * is missing or fails to load ends on that same icon.
     */
    void loadCardImage(int fileType, String fileName, ImageView cardImage, String cardSummary) {

        int iconSize = (int) imageSize;
        Drawable errorDrawable;
        if(cardSummary.equalsIgnoreCase("RESEND")){
            errorDrawable = getPlaceholderIcon(fileType);
        } else {
            errorDrawable = DrawableLoader.load(context, R.xml.ic_interrupt);
        }

        boolean cardResend = cardSummary.equalsIgnoreCase("RESEND");
        if (cardResend) {
            if (TextUtils.isEmpty(fileName)) {
                cardImage.setImageDrawable(errorDrawable);
            } else {
                Log.d("CardAdapter", "filePath " + fileName);
                BitmapRequestBuilder<String, Bitmap> thumbnailRequest = Glide.with(context)
                        .load(fileName)
                        .asBitmap();
                // Decodes to an iconSize square that centerCrop fills; dontAnimate turns off
                // Glide's fade-in.
                thumbnailRequest.override(iconSize, iconSize);
                thumbnailRequest.placeholder(errorDrawable);
                thumbnailRequest.error(errorDrawable);
                thumbnailRequest.centerCrop();
                thumbnailRequest.dontAnimate();
                thumbnailRequest.into(cardImage);
            }
        }else{
            cardImage.setImageDrawable(errorDrawable);
        }
    }

    /**
     * Base holder for both layouts, which looks up every view of R.layout.card once. It is an
     * inner class because it reads the adapter's fontUtil, context and callback.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public ImageView cardImage;
        public TextView detailsText;
        RelativeLayout deleteButton;
        ImageView deleteIcon;
        CardView cardView;
        RelativeLayout resendButton;
        TextView resendText;
        ImageView resendIcon;
        public SwipeRevealLayout swipeLayout;
        ImageView transferTypeIcon;
        TextView userNameText;
        public TextView timeText;
        public CardViewHolder(View itemView) {
            super(itemView);
            this.cardView = (CardView) itemView.findViewById(R.id.homecardrow);
            this.swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe_layout);
            this.timeText = fontUtil.toTextView(itemView.findViewById(R.id.time_tv), TextFormatter.regularTypeface);
            this.detailsText = fontUtil.toTextView(itemView.findViewById(R.id.carddetails_tv), TextFormatter.regularTypeface);
            this.cardImage = (ImageView) itemView.findViewById(R.id.card_imageview);
            this.deleteButton = (RelativeLayout) itemView.findViewById(R.id.deleteButton);
            this.deleteIcon = (ImageView) itemView.findViewById(R.id.deletecard_iv);
            this.resendButton = (RelativeLayout) itemView.findViewById(R.id.resendButton);
            this.resendText = (TextView) itemView.findViewById(R.id.resendtv);
            this.resendIcon = (ImageView) itemView.findViewById(R.id.resendcard_iv);
            this.userNameText = fontUtil.toTextView(itemView.findViewById(R.id.cardUserName_tv), TextFormatter.boldTypeface);
            this.transferTypeIcon = (ImageView) itemView.findViewById(R.id.transfer_type_iv);
            // Both icons get their default drawables here; bindViewHolder replaces the resend icon
            // for each card.
            deleteIcon.setImageDrawable(DrawableLoader.load(context, R.xml.ic_delete));
            resendIcon.setImageDrawable(DrawableLoader.load(context, R.xml.ic_sendicon));
        }

        /**
         * Lets the anonymous listeners in bindActions reach the enclosing adapter.
         */
        final CardAdapter outerAdapter(){return CardAdapter.this;}

        public void bindActions(final Card card) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports true before deleting, the same value onClosed sends when the open
                    // row closes.
                    callback.onStateChanged(true);
                    CardManager.getInstance(context).deleteCard(card);
                    // The delete runs first so that the freshly queried cursor no longer contains
                    // the card.
                    CardDatabaseHelper.CardCursor cursor = CardManager.getInstance(context).queryCards();
                    // The false reaches swapCursor as its notify flag, so the swap itself does not
                    // call notifyDataSetChanged(). changeCursor still closes the previous cursor.
                    changeCursor(cursor, false);
                    // The position comes from the holder, so it is still the deleted row's old
                    // index; notifyItemRemoved lets RecyclerView animate only that row.
                    CardViewHolder.this.outerAdapter().notifyItemRemoved(CardViewHolder.this.getAdapterPosition());
                    trackCardAction(card,3);
                }
            });

            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast assumes a transfer card; InfoViewHolder hides this button for info
                    // cards.
                    String status = ((TransferCard) card).getStatus();
                    // Completed transfers are resent, all other known states are resumed
                    switch (status) {
                        case "completed":
                            trackCardAction(card,1);
                            onCardAction((TransferCard) card, 1);
                            return;
                        case "cancelled":
                        case "interrupted":
                        // Statuses other than these four match no case, so the tap does nothing.
                        case "unknown":
                            trackCardAction(card,4);
                            onCardAction((TransferCard) card, 4);

                    }
                }
            });
        }
    }

    /**
     * Info layout: it hides the peer name, the direction icon and the resend button, shows a fixed
     * info icon that bindViewHolder never replaces, and allows three detail lines.
     */
    public class InfoViewHolder extends CardViewHolder {
        public InfoViewHolder(View itemView) {
            super(itemView);
            this.userNameText.setVisibility(View.GONE);
            this.transferTypeIcon.setVisibility(View.GONE);
            this.cardImage.setImageDrawable(DrawableLoader.load(context, R.xml.ic_infocard));
            this.cardImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.detailsText.setMaxLines(3);
            this.resendButton.setVisibility(View.GONE);
            this.cardView.setEnabled(false);
        }
    }

    /**
     * Transfer layout: because both holders share R.layout.card, it explicitly shows the views
     * that InfoViewHolder hides and re-enables the card. The image is centered without scaling.
     */
    public class TransferViewHolder extends CardViewHolder {
        public TransferViewHolder(View itemView) {
            super(itemView);
            this.resendButton.setVisibility(View.VISIBLE);
            this.userNameText.setVisibility(View.VISIBLE);
            this.transferTypeIcon.setVisibility(View.VISIBLE);
            this.cardImage.setScaleType(ImageView.ScaleType.CENTER);
            this.detailsText.setMaxLines(2);
            this.cardView.setEnabled(true);
        }
    }
}
