package com.zenlerio.jio.jioswitch.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jiocore.support.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TextFormatter {
    public static Typeface boldTypeface;
    private static final TextFormatter instance;
    private static final FileLogger logger = FileLogger.getInstance();
    public static int blueColor;
    public static int darkGreyColor;
    public static int hotspotEnableTextColor;
    public static int orangeColor;
    public static Typeface notoSansRegularTypeface;
    public static Typeface regularTypeface;
    public static int redColor;
    public static int whiteColor;
    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        new SimpleDateFormat("d MMM,yyyy", Locale.US);
        instance = new TextFormatter();
    }

    private TextFormatter() {
    }

    public static TextFormatter getInstance(Context context) {
        if (regularTypeface == null) {
            regularTypeface = FontCache.loadTypeface("JioType-Medium", context);
            logger.debug("TextFormatter", "JioBasesActivity.onCreate: roboto regular font style: " + (regularTypeface == null ? "-" : Integer.valueOf(regularTypeface.getStyle())));
        }
        if (boldTypeface == null) {
            boldTypeface = FontCache.loadTypeface("JioType-Bold", context);
            logger.debug("TextFormatter", "JioBasesActivity.onCreate: roboto bold font style: " + (boldTypeface == null ? "-" : Integer.valueOf(boldTypeface.getStyle())));
        }
        if (notoSansRegularTypeface == null) {
            notoSansRegularTypeface = FontCache.loadTypeface("NotoSansDisplay-Regular", context);
            logger.debug("TextFormatter", "JioBasesActivity.onCreate: Noto SansDisplay regular font style: " + (notoSansRegularTypeface != null ? Integer.valueOf(notoSansRegularTypeface.getStyle()) : "-"));
        }
        if (redColor == 0) {
            redColor = context.getResources().getColor(R.color.red);
        }
        if (orangeColor == 0) {
            orangeColor = context.getResources().getColor(R.color.orange);
        }
        if (blueColor == 0) {
            blueColor = context.getResources().getColor(R.color.blue);
        }
        if (darkGreyColor == 0) {
            darkGreyColor = context.getResources().getColor(R.color.dark_grey);
        }
        if (whiteColor == 0) {
            whiteColor = context.getResources().getColor(R.color.white);
        }
        if (hotspotEnableTextColor == 0) {
            hotspotEnableTextColor = context.getResources().getColor(R.color.hotspot_enable_text_color);
        }
        return instance;
    }

    public TextView toTextView(View view, Typeface typeface) {
        if (view == null || !(view instanceof TextView)) {
            logger.error("TextFormatter", "NOT A TEXTVIEW: " + view);
            return null;
        }
        TextView textView = (TextView) view;
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        return textView;
    }

    public Spannable applyFormatSpans(String text, int colorId, int styleId, float scaleProportion) {
        int previousEnd = 0;
        String plainText = text.replaceAll("FORMAT@", "").replaceAll("@FORMAT", "");
        Spannable styledString = new SpannableString(plainText);
        int startIndex;
        do {
            startIndex = text.indexOf("FORMAT@", previousEnd);
            if (startIndex >= 0) {
                // End of the marked section once the opening marker is removed
                previousEnd = text.indexOf("@FORMAT", startIndex) - 7;
                text = text.replaceFirst("FORMAT@", "").replaceFirst("@FORMAT", "");
                if (previousEnd >= 0) {
                    if (colorId != 0) {
                        styledString.setSpan(new ForegroundColorSpan(colorId), startIndex, previousEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (styleId >= 0) {
                        styledString.setSpan(new StyleSpan(styleId), startIndex, previousEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (scaleProportion >= 0.0f) {
                        styledString.setSpan(new RelativeSizeSpan(scaleProportion), startIndex, previousEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } while (startIndex >= 0);
        return styledString;
    }

    public Button toButton(View view, Typeface typeface) {
        TextView textView = toTextView(view, typeface);
        if (textView instanceof Button) {
            return (Button) textView;
        }
        logger.error("TextFormatter", "NOT A BUTTON: " + textView);
        return null;
    }

    public String formatFileSize(long fileBytes) {
        if (fileBytes < 0) {
            return "-";
        }
        if (((float) fileBytes) < 1024.0f) {
            return String.format(Locale.US, "%d Bytes", fileBytes);
        }
        if (((float) fileBytes) < 100.0f * 1024.0f) {
            return String.format(Locale.US, "%.2fKB", ((float) fileBytes) / 1024.0f);
        }
        if (((float) fileBytes) < 100.0f * 1024.0f * 1024.0f) {
            return String.format(Locale.US, "%.2fMB", ((float) fileBytes) / (1024.0f * 1024.0f));
        }
        return String.format(Locale.US, "%.1fMB", ((float) fileBytes) / (1024.0f * 1024.0f));
    }
}
