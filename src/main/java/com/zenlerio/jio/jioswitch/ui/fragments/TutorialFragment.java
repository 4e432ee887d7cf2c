/*
 * Shows one page of a three-page tutorial: an illustration, styled instruction text and a
 * breadcrumb image, each chosen by mPageNum, plus next and skip buttons. The page number comes
 * from the arguments set by newInstance. onAttach builds the shared static colour, bold and size
 * spans, which the page-text builders attach to line ranges split at newlines. Both buttons report
 * themselves to the hosting activity through OnButtonPressedListener; on the last page next
 * becomes finish and skip is hidden. onAttach must run before onCreateView, because the text
 * builders read the spans it creates.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.R;

public class TutorialFragment extends Fragment {

    private static final Logging LOG = Logging.getInstance();
    private static final String TAG = "TutorialFragment";
    
    /**
     * Page indices for mPageNum; any other value gets -1 image ids and null text from the lookup
     * methods.
     */
    public static final int FIRST_PAGE = 0;
    public static final int SECOND_PAGE = 1;
    public static final int LAST_PAGE = 2;
    
    private static final String EXTRA_TUTORIAL_PAGE = "com.zenlerio.jio.jiodrive.tutorial_page";
    
    public int mPageNum;
    
    protected OnButtonPressedListener mCallback;
        
    public interface OnButtonPressedListener {
        void onButtonPressed(Button button);
    }
    
    /**
     * Static, and replaced on every onAttach, so all instances use the spans from the latest
     * attach.
     */
    private static ForegroundColorSpan sGreySpan;
    private static ForegroundColorSpan sPinkSpan1;
    private static ForegroundColorSpan sPinkSpan2; // a span object can only be attached once per text
    private static StyleSpan sBoldSpan;
    private static RelativeSizeSpan sSmallTextSpan1;
    /**
     * Kept separate from sSmallTextSpan1 for the same reason as sPinkSpan2: page one applies the
     * small size to two lines of one text.
     */
    private static RelativeSizeSpan sSmallTextSpan3;
    private static int sPinkColour;
    private static int sGreyColour;
    
    /**
     * Passes the page through the arguments, which onCreate reads back, so a recreated fragment
     * keeps its page.
     */
    public static TutorialFragment newInstance(final int pageNum) {
        final Bundle args = new Bundle();
        args.putInt(EXTRA_TUTORIAL_PAGE, pageNum);
        final TutorialFragment f = new TutorialFragment();
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i(TAG, "onCreate()");
        if (savedInstanceState != null) {
            mPageNum = savedInstanceState.getInt(EXTRA_TUTORIAL_PAGE);
            LOG.i(TAG, "savedInstanceState: mPageNum: " + mPageNum);
        }  
        Bundle args = getArguments();
        LOG.i(TAG, "onCreate() args:" + args);
        // When both sources exist the arguments win, because they are read second and overwrite
        // the saved value.
        if (args != null) {
            mPageNum = args.getInt(EXTRA_TUTORIAL_PAGE);
            LOG.i(TAG, "args: mPageNum: " + mPageNum);
        }
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        
        ImageView tutorialImageView = (ImageView)v.findViewById(R.id.tutorialImage);
        tutorialImageView.setImageResource(getTutorialImageId());
        
        final SpannableStringBuilder spannedText = getTutorialText();
        TextView instructionView = (TextView)v.findViewById(R.id.tutorialText);
        instructionView.setText(spannedText);
        
        ImageView tutorialBreadcrumbImageView = (ImageView)v.findViewById(R.id.breadcrumbImage);
        tutorialBreadcrumbImageView.setImageResource(getTutorialBreadcrumbImageId());
        
        final Button nextButton = (Button)v.findViewById(R.id.buttonNext);
        if (nextButton != null) {
            nextButton.setText(getResources().getString(R.string.button_next));
            nextButton.setTag(R.string.button_next);
        
            // On the last page the label and tag switch to finish, so the activity's tag check can
            // tell finishing from moving on.
            if (mPageNum == LAST_PAGE) {
                nextButton.setText(getResources().getString(R.string.button_finish));
                nextButton.setTag(R.string.button_finish);
            }
            nextButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mCallback.onButtonPressed(nextButton);
                }
            });
        }

        final Button skipButton = (Button)v.findViewById(R.id.buttonSkip);
        if (skipButton != null) {
            skipButton.setText(getResources().getString(R.string.button_skip));
            skipButton.setTag(R.string.button_skip);
            skipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCallback.onButtonPressed(skipButton);
                }
            });
            if (mPageNum == LAST_PAGE) {
                skipButton.setEnabled(false);
                // INVISIBLE rather than GONE leaves the button still taking up its space in the
                // layout.
                skipButton.setVisibility(Button.INVISIBLE);
            }
        }
        
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnButtonPressedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PicturePairingSelectionListener");
        }
        
        // Colours and spans are rebuilt from resources on each attach and stored statically for
        // the page-text builders.
        sPinkColour = getResources().getColor(R.color.pink);
        sGreyColour = getResources().getColor(R.color.dark_grey);
        
        sPinkSpan1 = new ForegroundColorSpan(sPinkColour);
        sPinkSpan2 = new ForegroundColorSpan(sPinkColour);
        sGreySpan = new ForegroundColorSpan(sGreyColour);
        sBoldSpan = new StyleSpan(Typeface.BOLD);   
        
        sSmallTextSpan1 = new RelativeSizeSpan(0.75f);
        sSmallTextSpan3 = new RelativeSizeSpan(0.75f);
    }
    
    private int getTutorialImageId() {
        int resourceId = -1;
        
        switch (mPageNum) {
        case FIRST_PAGE:
            resourceId = R.drawable.tutorial_page1;
            break;
        case SECOND_PAGE:
            resourceId = R.drawable.tutorial_page2;
            break;
        case LAST_PAGE:
            resourceId = R.drawable.tutorial_page3;
            break;
        }
        return resourceId;
    }
    
    private SpannableStringBuilder getTutorialText() {
        SpannableStringBuilder txt = null;
        
        switch (mPageNum) {
        case FIRST_PAGE:
            txt = getFirstPageText();
            break;
        case SECOND_PAGE:
            txt = getSecondPageText();
            break;
        case LAST_PAGE:
            txt = getLastPageText();
            break;
        }
        
        return txt;
    }
    
    /**
     * The string needs at least three newlines, because a missing earlier one leaves an end of -1,
     * which setSpan rejects; only the last line may end without one. For "Ab\nCd\nEf\nGh" the
     * ranges are pink and bold [0,2), small [3,5), and pink and small [9,11), while the third line
     * stays plain.
     */
    private SpannableStringBuilder getFirstPageText() {
        String pageText = getString(R.string.tutorial_page1);
        int firstLineStart = 0;
        int firstLineEnd = pageText.indexOf('\n', firstLineStart);
        int secondLineStart = firstLineEnd + 1;
        int secondLineEnd = pageText.indexOf('\n', secondLineStart);
        int thirdLineStart = secondLineEnd + 1;
        int thirdLineEnd = pageText.indexOf('\n',thirdLineStart);
        int fourthLineStart = thirdLineEnd + 1;
        int fourthLineEnd = pageText.indexOf('\n', fourthLineStart);
        if (fourthLineEnd == -1) {
            fourthLineEnd = pageText.length();
        }
        SpannableStringBuilder spannableText = new SpannableStringBuilder(pageText);
        spannableText.setSpan(sPinkSpan1, firstLineStart, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sPinkSpan2, fourthLineStart, fourthLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sBoldSpan, firstLineStart, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sSmallTextSpan1, secondLineStart, secondLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sSmallTextSpan3, fourthLineStart, fourthLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }
    
    /**
     * The string needs at least one newline. The first line is pink and bold, and the rest up to
     * the next newline or the end is small; for "Go\nTap" that gives [0,2) and [3,6).
     */
    private SpannableStringBuilder getSecondPageText() {
        String pageText = getString(R.string.tutorial_page2);
        int firstLineStart = 0;
        int firstLineEnd = pageText.indexOf('\n', firstLineStart);
        int secondLineStart = firstLineEnd + 1;
        int secondLineEnd = pageText.indexOf('\n', secondLineStart);
        if (secondLineEnd == -1) {
            secondLineEnd = pageText.length();
        }
        SpannableStringBuilder spannableText = new SpannableStringBuilder(pageText);
        spannableText.setSpan(sPinkSpan1, firstLineStart, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sBoldSpan, firstLineStart, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sSmallTextSpan1, secondLineStart, secondLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

    /**
     * The string needs at least two newlines. The first line is pink and bold, the second plain,
     * and the third pink and small; "Hi\nx\nEnd" gives [0,2) and [5,8).
     */
    private SpannableStringBuilder getLastPageText() {
        String pageText = getString(R.string.tutorial_page3);
        int firstLineStart = 0;
        int firstLineEnd = pageText.indexOf('\n', firstLineStart);
        int secondLineStart = firstLineEnd + 1;
        int secondLineEnd = pageText.indexOf('\n', secondLineStart);
        int thirdLineStart = secondLineEnd + 1;
        int thirdLineEnd = pageText.indexOf('\n',thirdLineStart);
        if (thirdLineEnd == -1) {
            thirdLineEnd = pageText.length();
        }
        SpannableStringBuilder spannableText = new SpannableStringBuilder(pageText);
        spannableText.setSpan(sPinkSpan1, firstLineStart, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sPinkSpan2, thirdLineStart, thirdLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sBoldSpan, firstLineStart, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(sSmallTextSpan1, thirdLineStart, thirdLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Greys only the capital N in the first "switchNwalk": if the word starts at 10, the N
        // sits at 16 and gets [16,17). If the word is absent, the search for 'N' starts from 0, so
        // the first N in the text turns grey.
        int switchNwalkIndex = pageText.indexOf("switchNwalk");
        int switchNwalkNIndex = pageText.indexOf('N',switchNwalkIndex);
        spannableText.setSpan(sGreySpan, switchNwalkNIndex, switchNwalkNIndex+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }
    
    /**
     * Breadcrumb for the current page, with the same page mapping and -1 fallback as
     * getTutorialImageId.
     */
    private int getTutorialBreadcrumbImageId() {
        int resourceId = -1;
        
        switch (mPageNum) {
        case FIRST_PAGE:
            resourceId = R.drawable.tutorial_nav_page1;
            break;
        case SECOND_PAGE:
            resourceId = R.drawable.tutorial_nav_page2;
            break;
        case LAST_PAGE:
            resourceId = R.drawable.tutorial_nav_page3;
            break;
        }
        return resourceId;
    }
}
