package com.zenlerio.jio.jioswitch.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jiocore.media.JioFileManager;
import com.zenlerio.jio.jiocore.model.MediaEntry;
import com.zenlerio.jio.jiocore.model.TransferItem;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class FileSelectionFragmentTest {

    /** Browses folders as SenderListMergeClassesActivity does. */
    public static class Host extends AppSelectionFragmentTest.Host implements FileSelectionFragment.FileSelectionListener {
        long openedFolder = -1;

        @Override
        public void updateFileSelection(TransferItem folder, LinkedList<TransferItem> parentTrail) {
        }

        @Override
        public void openFolderById(long folderId) {
            openedFolder = folderId;
        }

        @Override
        public void onDataTypeSelected(String contentType) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void searchFiles(String searchString) {
        }

        @Override
        public void setKeepFiles(boolean keepFiles) {
        }
    }

    private MediaEntry entry(long id, String name) {
        MediaEntry entry = new MediaEntry();
        entry.setItemId(id);
        entry.setFileName(name);
        entry.setDirectory("/Documents");
        return entry;
    }

    @After
    public void forgetManagers() {
        BasePeerTransferActivity.transferManagers = null;
    }

    @Test
    public void openingAFolderAsksTheHostForItsContents() {
        BasePeerTransferActivity.transferManagers = new LinkedHashMap<Integer, DataManager>();
        BasePeerTransferActivity.transferManagers.put(7, new JioFileManager());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ArrayList<TransferItem> files = new ArrayList<>();
        files.add(entry(42, "Invoices"));
        FileSelectionFragment fragment = FileSelectionFragment.newInstance(1, files);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.showFolder).performClick();
        assertEquals(42, host.openedFolder);
    }

    @Test
    public void backAfterASearchGoesUpOneFolderAtATime() {
        BasePeerTransferActivity.transferManagers = new LinkedHashMap<Integer, DataManager>();
        BasePeerTransferActivity.transferManagers.put(7, new JioFileManager());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ArrayList<TransferItem> files = new ArrayList<>();
        files.add(entry(42, "Invoices"));
        FileSelectionFragment fragment = FileSelectionFragment.newInstance(0, files);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.showFolder).performClick();
        ArrayList<TransferItem> inside = new ArrayList<>();
        MediaEntry year = entry(43, "2019");
        year.setParentId(42);
        inside.add(year);
        fragment.setFileList(inside);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.showFolder).performClick();

        SearchView search = fragment.getView().findViewById(R.id.search_bar);
        search.requestFocus();
        fragment.onBackPressed();
        assertEquals(43, host.openedFolder);
        fragment.onBackPressed();
        assertEquals(42, host.openedFolder);
    }
}
