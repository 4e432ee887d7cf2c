/*
 * Lets the user pick one of three pairing pictures from a list and confirm the choice to the host
 * activity. onCreate reads the peer name and launch mode and clears the selection. onCreateView
 * restores any saved selection and builds a header whose second line is pink and bold, and
 * onResume wires the list, the item clicks and the confirm button. The selection lives in a static
 * field, so the adapter can read it and every instance of this fragment shares one value. Pressing
 * the button with a picture chosen calls picturePairingVerified and disables the button.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlerio.jio.jiocore.JioPicturePairManager;
import com.zenlerio.jio.jiocore.utils.Logging;
import com.zenlerio.jio.jioswitch.R;

/**
 * A fragment that handles rendering and user action processing for Picture Pairing selection
 * screen
 */
public class PicturePairingSelectionFragment extends Fragment {

    /**
     * The host activity must implement this; onAttach casts it and throws otherwise. whichFriend
     * is the list position, from 0 to 2.
     */
    public interface PicturePairingSelectionListener {
        public void picturePairingVerified(int whichFriend);
    }

    /**
     * Same key string that the complete fragment uses for its index.
     */
    public static final String SELECTED_INDEX = "selected_index";

    // Static
    private static final String TAG = "PicturePairingSelectionFragment";

    private static final Logging LOG = Logging.getInstance();

    // Member variables.
    private int mLaunchMode;
    private String mPeerName;
    /**
     * Static so that ListViewAdapter, a static nested class, can read it; -1 means nothing is
     * picked.
     */
    private static int mSelectedIndex = -1;
    private PicturePairingSelectionListener mListener;

    /**
     * Factory function that differs from default constructor by allowing the caller to pass
     * arguments.
     */
    public static PicturePairingSelectionFragment newInstance(String peerName, int launchMode) {
        // Supply the peer name and launch mode as arguments.
        Bundle args = new Bundle();
        args.putString("com.zenlerio.jio.jioswitch.target_device", peerName);
        args.putInt("picture.pairing.launch.mode", launchMode);
        PicturePairingSelectionFragment fragment = new PicturePairingSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.i(TAG, "onCreate()");

        Bundle args = getArguments();
        LOG.i(TAG, "onCreate() args:" + args);
        if (args != null) {
            // Peer name has underscores in place of spaces.
            mPeerName = args.getString("com.zenlerio.jio.jioswitch.target_device").replace("_", " ");
            LOG.i(TAG, "mPeerDevice: " + mPeerName);
            // A missing key yields 0, which takes the receiver header and keeps the layout's own
            // button text.
            mLaunchMode = args.getInt("picture.pairing.launch.mode");
            LOG.i(TAG, "mLaunchMode " + mLaunchMode);
        }

        // Reset on each creation so that a value left in the static field by an earlier instance
        // does not carry over; onCreateView may then restore a saved one.
        mSelectedIndex = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.i(TAG, "onCreateView()");
        if (savedInstanceState != null) {
            // getInt without a default gives 0 when the key is absent; a saved -1 comes back as
            // -1.
            mSelectedIndex = savedInstanceState.getInt(SELECTED_INDEX);
        }

        View v = inflater.inflate(R.layout.fragment_picture_pair_selection, container, false);

        int pinkColour = getResources().getColor(R.color.pink);
        ForegroundColorSpan pinkSpan = new ForegroundColorSpan(pinkColour);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        String headerText;
        // Launch mode 11 is the sender flow, anything else the receiver flow.
        if (mLaunchMode == 11) {
            headerText = getString(R.string.picture_pair_sender_header, mPeerName);
        } else {
            headerText = getString(R.string.picture_pair_receiver_header, mPeerName);
        }

        // For "X\nY\nZ" the second line runs from 2 to 3. With no newline at all, the start
        // becomes 0 and the end becomes the length, so the whole header is styled.
        int secondLineStart = headerText.indexOf('\n', 0) + 1;
        int secondLineEnd = headerText.indexOf('\n', secondLineStart);

        if (secondLineEnd == -1) {
            secondLineEnd = headerText.length();
        }

        Spannable spannableHeaderText = new SpannableString(headerText);
        spannableHeaderText.setSpan(pinkSpan, secondLineStart, secondLineEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableHeaderText.setSpan(boldSpan, secondLineStart, secondLineEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView headerView = (TextView) v.findViewById(R.id.header);
        headerView.setText(spannableHeaderText);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (PicturePairingSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PicturePairingSelectionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LOG.i(TAG, "onResume() mSelectedIndex=" + mSelectedIndex);
        // The list and button are looked up through the activity, so they are wired here after the
        // fragment's view is in place, and again on every resume.
        updateListView(mSelectedIndex);
    }

    private void updateListView(int index) {
        LOG.i(TAG, "updateListView(" + index + ")");
        ListView listView = (ListView) getActivity().findViewById(R.id.pictureList);
        // A new adapter makes every row re-read the current static selection.
        listView.setAdapter(new ListViewAdapter(getActivity()));
        listView.setClickable(true);

        if (index >= 0) {
            // Scrolls to and selects the restored row; with -1 the list starts with none.
            listView.setSelection(index);
        }

        // A tap only records the position; nothing is reported until the button is pressed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedIndex = position;
                LOG.i(TAG, "on list item click, mSelectedIndex=" + mSelectedIndex);
            }
        });

        final Button button = (Button) getActivity().findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The press is ignored until a picture is chosen. Disabling the button afterwards
                // stops repeated picturePairingVerified calls while it stays disabled.
                if (mListener != null && mSelectedIndex >= 0) {
                    LOG.i(TAG, "button onClick mSelectedIndex=" + mSelectedIndex);
                    // Notify any listening activity that the option was chosen.
                    mListener.picturePairingVerified(mSelectedIndex);
                    button.setEnabled(false);
                }
            }
        });

        // Modes 10 and 11 get receiver and sender wording; any other mode keeps the text from the
        // layout.
        switch (mLaunchMode) {
            case 10:
                button.setText(R.string.picture_pair_receiver_button);
                break;

            case 11:
                button.setText(R.string.picture_pair_sender_button);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LOG.i(TAG, "onSaveInstanceState() mSelectedIndex=" + mSelectedIndex);

        // Saved even when it is -1, so a restore keeps an empty selection instead of falling back
        // to 0.
        outState.putInt(SELECTED_INDEX, mSelectedIndex);
    }

    /**
     * Fixed at three rows; each row shows JioPicturePairManager.pictureForIndex for its position.
     */
    private static class ListViewAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ListViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            // Item and id are both just the position, which the click listener stores as the
            // selection.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LOG.i(TAG, "getView(" + position + ")");
            ViewHolder holder;

            // Rows are recycled: a new row is inflated and its ImageView cached in a ViewHolder
            // set as the tag, while a recycled row reuses that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.picpair_selection_row, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.imageView.setImageResource(JioPicturePairManager.pictureForIndex(position));
            LOG.i(TAG, "mSelectedIndex=" + mSelectedIndex);
            // Only the row that equals the static selection is given the selected state.
            if (mSelectedIndex == position) {
                holder.imageView.setSelected(true);
            }

            return convertView;
        }

        static class ViewHolder {
            ImageView imageView;
        }
    }
}
