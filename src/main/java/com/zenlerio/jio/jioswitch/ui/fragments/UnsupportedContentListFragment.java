/*
 * Shows a colored header that counts the unsupported items, with a list of them backed by
 * UnsupportedContentAdapter. The items travel as a serializable ArrayList in the arguments.
 * onCreate reads them and fetches the TextFormatter, onCreateView finds the header and list views,
 * and onViewCreated fills both. A null or empty list still gets a header with a count of 0, but no
 * adapter.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.MediaItem;
import com.zenlerio.jio.jioswitch.ui.controllers.UnsupportedContentAdapter;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

/**
 * A fragment that lists unsupported content items. The list is passed in as an
 * ArrayList of MediaItem objects through the fragment arguments. Activities that use
 * this fragment must implement {@link UnsupportedContentAdapter.ShareListener}.
 */
public class UnsupportedContentListFragment extends ListFragment {

    private static final FileLogger logger = FileLogger.getInstance();
    private TextFormatter typefaceHelper;
    private UnsupportedContentAdapter adapter;
    private TextView headerView;
    private ListView listView;
    private ArrayList<MediaItem> items;

    public UnsupportedContentListFragment() {
    }

    /**
     * Null items leave the fragment without arguments, so getListArgument returns null and the
     * count shown is 0.
     */
    public static UnsupportedContentListFragment newInstance(ArrayList<MediaItem> items) {
        UnsupportedContentListFragment fragment = new UnsupportedContentListFragment();
        if (items != null) {
            Bundle args = new Bundle();
            args.putSerializable("com.zenlerio.jio.jioswitch.list_content", items);
            fragment.setArguments(args);
        }
        return fragment;
    }

    private ArrayList<MediaItem> getListArgument() {
        Bundle args = this.getArguments();
        if (args != null) {
            // The cast is unchecked and assumes the value that newInstance wrote under this key.
            return (ArrayList<MediaItem>)args.getSerializable("com.zenlerio.jio.jioswitch.list_content");
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.items = getListArgument();
        typefaceHelper = TextFormatter.getInstance(this.getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
           return;
        }
        // Make sure the activity implements the listener interface.
        try {
            // The cast result is not kept; a failing cast is rethrown with the activity named in
            // the message.
            UnsupportedContentAdapter.ShareListener listener = (UnsupportedContentAdapter.ShareListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UnsupportedContentListAdapter.UnsupportedContentListListener.onFileSelected");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unsupported_content_list, container, false);
        // Both views are kept in fields because onViewCreated, which runs after this method, fills
        // them.
        headerView = typefaceHelper.toTextView(rootView.findViewById(R.id.header), TextFormatter.regularTypeface);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Zero when no list was passed; the count both selects the plural form of the header and
        // fills it in, so 1 and 3 can produce differently worded text.
        int numItems = items == null ? 0 : items.size();

        // Set the "header" for the list.
        String listHeaderText = this.getResources().getQuantityString(R.plurals.unsupported_files_list_header, numItems, numItems);
        Spannable coloredHeaderText = typefaceHelper.applyFormatSpans(listHeaderText, TextFormatter.redColor, 0, 1.25f );
        headerView.setText(coloredHeaderText);

        // Logged at error level through the shared FileLogger whatever the count is.
        logger.error("UnsupportedContentListFragment", "onViewCreated: there are " + numItems + " items");

        // Set the list adapter, populated with the items and context.
        if (numItems > 0) {
            // Skipped when the list is empty, leaving the ListView with no adapter.
            adapter = new UnsupportedContentAdapter(this.getActivity(), items);
            listView.setAdapter(adapter);
        }
    }
}
