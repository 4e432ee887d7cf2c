package com.zenlerio.jio.jioswitch.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.PhotoTransferManager;
import com.zenlerio.jio.jiocore.media.TableProvider;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectionFragmentTest {

    private void photo(Application app, String album, String name) throws Exception {
        File dir = new File(app.getCacheDir(), "DCIM/" + album);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("bucket_display_name", album);
        row.put("datetaken", System.currentTimeMillis());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private String header(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvTitle)).getText().toString();
    }

    @After
    public void forgetManagers() {
        BasePeerTransferActivity.transferManagers = null;
    }

    private PhotoTransferManager photos;
    private AppSelectionFragmentTest.Host host;

    private PhotoSelectionFragment showPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        photo(app, "Trip", "a.jpg");
        photo(app, "Trip", "b.jpg");
        photo(app, "Camera", "c.jpg");
        photos = new PhotoTransferManager();
        photos.loadAllPhotos();
        BasePeerTransferActivity.transferManagers = new LinkedHashMap<Integer, DataManager>();
        BasePeerTransferActivity.transferManagers.put(13, photos);

        host = Robolectric.buildActivity(AppSelectionFragmentTest.Host.class).setup().get();
        PhotoSelectionFragment fragment = PhotoSelectionFragment.newInstance(0L, 0, null, 1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private RecyclerView laidOut(PhotoSelectionFragment fragment) {
        RecyclerView grid = fragment.getView().findViewById(R.id.recyclerview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid;
    }

    @Test
    public void groupsPhotosByAlbumAndReportsTheSelectedCount() throws Exception {
        PhotoSelectionFragment fragment = showPhotos();
        RecyclerView grid = laidOut(fragment);

        // a header row for each album, the camera album first and open with its photo
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Camera", header(grid, 0));
        assertEquals("Trip", header(grid, 2));

        fragment.getView().findViewById(R.id.checkBox).performClick();
        fragment.getView().findViewById(R.id.doneBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, host.reportedCount);
        assertEquals("Photos", host.reportedClass);
    }

    @Test
    public void aPhotoUntickedAfterDoneLeavesTheTransferTotals() throws Exception {
        PhotoSelectionFragment fragment = showPhotos();
        fragment.getView().findViewById(R.id.checkBox).performClick();
        fragment.getView().findViewById(R.id.doneBtn).performClick();
        // the camera album's only photo
        laidOut(fragment).findViewHolderForAdapterPosition(1).itemView.performClick();
        fragment.getView().findViewById(R.id.doneBtn).performClick();

        assertEquals(2, photos.itemsTotal);
        assertEquals(200L, photos.bytesTotal);
        assertEquals(2, photos.getSelectedPhotos().size());
    }
}
