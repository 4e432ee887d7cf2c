package com.zenlerio.jio.jioswitch.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.TableProvider;
import com.zenlerio.jio.jiocore.media.VideoManager;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoSelectionFragmentTest {

    private void video(Application app, String album, String name) throws Exception {
        File dir = new File(app.getCacheDir(), "DCIM/" + album);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300]);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        row.put("mime_type", "video/mp4");
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        ContentValues media = new ContentValues();
        media.put("_data", file.getAbsolutePath());
        media.put("bucket_display_name", album);
        media.put("bucket_id", 300);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
    }

    @After
    public void forgetManagers() {
        BasePeerTransferActivity.transferManagers = null;
    }

    @Test
    public void aVideoUntickedAfterDoneLeavesTheTransferTotals() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        video(app, "Camera", "a.mp4");
        video(app, "Camera", "b.mp4");
        VideoManager videos = new VideoManager();
        videos.loadVideos();
        BasePeerTransferActivity.transferManagers = new LinkedHashMap<Integer, DataManager>();
        BasePeerTransferActivity.transferManagers.put(14, videos);

        AppSelectionFragmentTest.Host host = Robolectric.buildActivity(AppSelectionFragmentTest.Host.class).setup().get();
        VideoSelectionFragment fragment = VideoSelectionFragment.newInstance(0L, 0, null, 1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getView().findViewById(R.id.checkBox).performClick();
        fragment.getView().findViewById(R.id.doneBtn).performClick();
        RecyclerView grid = fragment.getView().findViewById(R.id.recyclerview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        // the album header, then its two videos: untick the first
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        fragment.getView().findViewById(R.id.doneBtn).performClick();

        assertEquals(1, videos.itemsTotal);
        assertEquals(1, videos.getCheckedItems().size());
        assertTrue(videos.getCheckedItems().get(0).isSelected());
    }
}
