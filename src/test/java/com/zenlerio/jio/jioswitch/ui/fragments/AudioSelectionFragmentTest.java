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
import com.zenlerio.jio.jiocore.media.JioAudioManager;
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
public class AudioSelectionFragmentTest {

    private void song(Application app, String title, String album, String artist) throws Exception {
        File dir = new File(app.getCacheDir(), "Music");
        dir.mkdirs();
        File file = new File(dir, title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[200]);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("title", title);
        row.put("album", album);
        row.put("artist", artist);
        row.put("mime_type", "audio/mpeg");
        row.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    @After
    public void forgetManagers() {
        BasePeerTransferActivity.transferManagers = null;
    }

    private JioAudioManager music;
    private AppSelectionFragmentTest.Host host;

    private AudioSelectionFragment showSongs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);
        song(app, "Anthem", "Live", "Band");
        song(app, "Ballad", "Quiet", "Singer");
        music = new JioAudioManager();
        music.loadItems();
        BasePeerTransferActivity.transferManagers = new LinkedHashMap<Integer, DataManager>();
        BasePeerTransferActivity.transferManagers.put(12, music);

        host = Robolectric.buildActivity(AppSelectionFragmentTest.Host.class).setup().get();
        AudioSelectionFragment fragment = AudioSelectionFragment.newInstance(0L, 0, 1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private RecyclerView laidOut(AudioSelectionFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void listsTheSongsWithAlbumAndArtistAndReportsTheSelection() throws Exception {
        AudioSelectionFragment fragment = showSongs();
        RecyclerView list = laidOut(fragment);

        // the songs header, then one row per song
        assertEquals(3, list.getAdapter().getItemCount());
        TextView subtitle = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.subtitle_tv);
        assertEquals("Live, Band", subtitle.getText().toString());

        fragment.getView().findViewById(R.id.checkBox).performClick();
        fragment.getView().findViewById(R.id.doneBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, host.reportedCount);
        assertEquals("Music", host.reportedClass);
        assertEquals(400L, host.reportedBytes);
    }

    @Test
    public void aSongUncheckedAfterDoneLeavesTheTransferTotals() throws Exception {
        AudioSelectionFragment fragment = showSongs();
        fragment.getView().findViewById(R.id.checkBox).performClick();
        fragment.getView().findViewById(R.id.doneBtn).performClick();
        laidOut(fragment).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkBoxSelection).performClick();
        fragment.getView().findViewById(R.id.doneBtn).performClick();

        assertEquals(1, music.itemsTotal);
        assertEquals(200L, music.bytesTotal);
        assertEquals(1, music.getSelectedAudio().size());
    }
}
