package com.zenlerio.jio.jioswitch.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.MediaItem;
import com.zenlerio.jio.jioswitch.ui.controllers.UnsupportedContentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UnsupportedContentListFragmentTest {

    /** Hosts the list as UnsupportedContentActivity does. */
    public static class Host extends FragmentActivity implements UnsupportedContentAdapter.ShareListener {
        MediaItem shared;

        @Override
        public void onShare(MediaItem item) {
            shared = item;
        }
    }

    @Test
    public void listsTheUnsupportedVideosUnderACountedHeader() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(new MediaItem(14, "clip.mkv", "clip", "/Movies", Uri.parse("file:///sdcard/Movies/clip.mkv")));
        items.add(new MediaItem(14, "talk.flv", "talk", "/Movies", Uri.parse("file:///sdcard/Movies/talk.flv")));
        UnsupportedContentListFragment fragment = UnsupportedContentListFragment.newInstance(items);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        String header = ((TextView) fragment.getView().findViewById(R.id.header)).getText().toString();
        assertTrue(header, header.startsWith("2 "));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("talk.flv", ((MediaItem) list.getAdapter().getItem(1)).fileName);
    }
}
