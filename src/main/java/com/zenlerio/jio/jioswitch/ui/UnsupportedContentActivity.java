/*
 * Shows the list of media items classed as unsupported and lets the user send one through the
 * system share chooser. onResume reloads the list with getUnsupportedContentItems and calls
 * updateFragment. createContentFragment builds the list fragment from the unsupportedContent
 * field, so it sees whatever onResume last loaded and null before that. The list fragment's
 * adapter reports taps through onShare.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.MediaItem;
import com.zenlerio.jio.jioswitch.ui.controllers.UnsupportedContentAdapter;
import com.zenlerio.jio.jioswitch.ui.fragments.UnsupportedContentListFragment;

import java.util.ArrayList;

public class UnsupportedContentActivity extends JioBaseActivity implements UnsupportedContentAdapter.ShareListener {

    private static final FileLogger LOG = FileLogger.getInstance();

    /**
     * Reloaded on every onResume; null until the first onResume.
     */
    private ArrayList<MediaItem> unsupportedContent;

    @Override
    protected void clearListeners() {
        LOG.info("UnsupportedContentActivity", "clearListeners - NONE ADDED");
    }

    @Override
    protected Fragment createContentFragment() {
        LOG.debug("UnsupportedContentActivity", "createFragment() mUnsupportedContent " + unsupportedContent);
        return UnsupportedContentListFragment.newInstance(unsupportedContent);
    }

    @Override
    public void onShare(MediaItem oItem) {
        LOG.debug("UnsupportedContentActivity", "onItemSelected: user wants to share " + oItem.fileName + " from " + oItem.directory);

        // The item's title is passed as the second argument, which shareContent sets as the
        // intent's MIME type.
        shareContent(oItem.getUri(),oItem.title);
    }

    /**
     * Finishes directly without calling super.
     */
    @Override
    public void onBackPressed() {
        LOG.error("UnsupportedContentActivity", "onBackPressed");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("UnsupportedContentActivity", "onCreate");
        // Set up front, so any later finish, including back press, returns RESULT_OK to the
        // caller.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.info("UnsupportedContentActivity", "onResume");
        unsupportedContent = getUnsupportedContentItems();
        LOG.error("UnsupportedContentActivity", "onResume: " + unsupportedContent);
        updateFragment();
    }

    private void shareContent(Uri uri,String type) {

        Intent eIntent = new Intent();
        eIntent.setAction(Intent.ACTION_SEND);
        eIntent.putExtra(Intent.EXTRA_STREAM, uri);
        eIntent.setType(type);

        // createChooser makes the system show the app picker with the send-message label as its
        // title.
        startActivity(Intent.createChooser(eIntent, getResources().getText(R.string.button_send_message)));
    }

}
