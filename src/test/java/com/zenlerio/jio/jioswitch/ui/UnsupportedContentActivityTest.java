package com.zenlerio.jio.jioswitch.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnsupportedContentActivityTest {

    @Test
    public void aSavedVideoIsListedAndShared() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        File video = new File(movies, "clip.mkv");
        video.createNewFile();
        Uri uri = Uri.fromFile(video);
        ArrayList<MediaItem> saved = new ArrayList<MediaItem>();
        saved.add(new MediaItem(14, "clip.mkv", "video/x-matroska", "Movies", uri));
        saved.add(new MediaItem(14, "gone.mkv", "video/x-matroska", "Movies", Uri.parse("file:///gone.mkv")));
        try (ObjectOutputStream out = new ObjectOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput("unsupported_videos", 0))) {
            out.writeObject(saved);
        }

        UnsupportedContentActivity activity = Robolectric.buildActivity(UnsupportedContentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.shareButton).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
