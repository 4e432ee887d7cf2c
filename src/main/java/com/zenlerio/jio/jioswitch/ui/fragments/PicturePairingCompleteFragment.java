/*
 * Shows the screen that ends a successful picture pairing: a three-line header naming this device
 * and the peer, with the first and third lines pink and bold, and a large picture for the chosen
 * index. newInstance packs the peer name, launch mode and expected index into the arguments.
 * onCreate reads the name and index back, onCreateView may replace the index with a saved one and
 * builds the header, and onStart falls back to index 0 before drawing the picture.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioPicturePairManager;
import com.zenlerio.jio.jiocore.JioReplicationClient;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.R;

/**
 * A fragment that handles rendering and user action processing for completed Picture Pairing
 */
public class PicturePairingCompleteFragment extends Fragment  {

    // Static
    private static final String TAG = "PicturePairingCompleteFragment";

    /**
     * Bundle key for the picture index, used both for the factory argument and for any saved state
     * read in onCreateView.
     */
    public static final String SELECTED_INDEX = "selected_index";

    private static final Logging LOG = Logging.getInstance();

    // Member variables.
    private String mPeerName;
    /**
     * -1 means no index yet; onStart turns any negative value into 0 before drawing.
     */
    private int mSelectedIndex = -1;

    /**
     * Factory function that differs from default constructor by allowing the caller to pass
     * arguments.
     */
    public static PicturePairingCompleteFragment newInstance(String peerName, int launchMode,
            int expectedPictureIndex) {
        // Supply the peer name, launch mode and picture index as arguments.
        Bundle args = new Bundle();
        args.putString("com.zenlerio.jio.jioswitch.target_device", peerName);
        args.putInt("picture.pairing.launch.mode", launchMode);
        args.putInt(SELECTED_INDEX, expectedPictureIndex);
        PicturePairingCompleteFragment fragment = new PicturePairingCompleteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.i(TAG, "onCreate()");

        Bundle args = getArguments();
        if (args != null) {
            // Underscores in the stored name become spaces, so "My_Phone" is shown as "My Phone".
            mPeerName = args.getString("com.zenlerio.jio.jioswitch.target_device").replace("_",
                    " ");
            mSelectedIndex = args.getInt(SELECTED_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved index overrides the argument. A missing key keeps the current index.
        if (savedInstanceState != null) {
            mSelectedIndex = savedInstanceState.getInt(SELECTED_INDEX, mSelectedIndex);
        }

        View v = inflater.inflate(R.layout.fragment_picture_pair_complete, container, false);

        int pinkColour = getResources().getColor(R.color.pink);

        // Setting the same span instance twice moves it instead of adding a second range, so the
        // two styled lines each need their own pink span and their own bold span.
        ForegroundColorSpan pinkSpan1 = new ForegroundColorSpan(pinkColour);
        ForegroundColorSpan pinkSpan2 = new ForegroundColorSpan(pinkColour);
        StyleSpan boldSpan1 = new StyleSpan(Typeface.BOLD);
        StyleSpan boldSpan2 = new StyleSpan(Typeface.BOLD);

        String myName = JioReplicationClient.getLocalDeviceName();
        LOG.i(TAG, "myName=" + myName + ", mPeerName=" + mPeerName);

        // The header resource is expected to hold at least two newlines, giving three lines.
        String headerText = getString(R.string.picture_pair_complete_screen_header, myName, mPeerName);

        // For "A\nB\nC" the first line spans 0 to 1, the second starts at 2 and ends at 3, and the
        // third starts at 4; with no newline after it, its end becomes the length, 5.
        int firstLineStart = 0;
        int firstLineEnd = headerText.indexOf('\n', firstLineStart);
        int secondLineStart = firstLineEnd + 1;
        int secondLineEnd = headerText.indexOf('\n', secondLineStart);
        int thirdLineStart = secondLineEnd + 1;
        int thirdLineEnd = headerText.indexOf('\n', thirdLineStart);
        if (thirdLineEnd == -1) {
            thirdLineEnd = headerText.length();
        }

        // Only the first and third lines are coloured and bolded; the middle line keeps the view's
        // own style. EXCLUSIVE_EXCLUSIVE keeps a span from growing when text is inserted at its
        // edges.
        SpannableStringBuilder spannableHeaderText = new SpannableStringBuilder(headerText);
        spannableHeaderText.setSpan(pinkSpan1, firstLineStart, firstLineEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableHeaderText.setSpan(pinkSpan2, thirdLineStart, thirdLineEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableHeaderText.setSpan(boldSpan1, firstLineStart, firstLineEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableHeaderText.setSpan(boldSpan2, thirdLineStart, thirdLineEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView instructionView = (TextView) v.findViewById(R.id.picture_pairing_complete);
        instructionView.setText(spannableHeaderText);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // set default selection if not already selected
        if ( mSelectedIndex < 0)
            mSelectedIndex = 0;

        // The image is found through the activity, so this has to run once the fragment's view is
        // in the activity's hierarchy, which holds by onStart.
        updateImageView(mSelectedIndex);
    }

    private void updateImageView(int position) {
        LOG.i(TAG, "updateImageView(" + position + ")");
        // The drawable from JioPicturePairManager.fullPictureForIndex is set as the view's
        // background, not as its image source.
        ImageView imageView = (ImageView) getActivity().findViewById(R.id.largeSizeImage);
        imageView.setBackgroundResource(JioPicturePairManager
                .fullPictureForIndex(mSelectedIndex));
    }
}
