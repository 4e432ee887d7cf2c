package com.zenlerio.jio.jioswitch.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlerio.jio.jiocore.media.AppManager;
import com.zenlerio.jio.jiocore.media.DataManager;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.ui.BasePeerTransferActivity;
import com.zenlerio.jio.jioswitch.ui.JioBaseActivity;
import com.zenlerio.jio.jioswitch.utils.StatusListener;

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
public class AppSelectionFragmentTest {

    /** Hosts a selection screen as SenderListMergeClassesActivity does, and keeps what it reports. */
    public static class Host extends JioBaseActivity implements BaseFragment.BackHandler, StatusListener {
        int reportedCount = -1;
        String reportedClass;
        long reportedBytes;

        @Override
        protected Fragment createContentFragment() {
            return null;
        }

        @Override
        protected void clearListeners() {
        }

        @Override
        public void doNextStepTransaction(int count, String dataClass) {
            reportedCount = count;
            reportedClass = dataClass;
        }

        @Override
        public void onProgressUpdate(int total, boolean isCount, int totalProgress, long size, int speed, long sentProgress) {
            reportedBytes = size;
        }

        @Override
        public void setActiveFragment(BaseFragment fragment) {
        }

        @Override
        public void onDataClassSelected(int code) {
        }

        @Override
        public void setSelectionEnabled(boolean value) {
        }

        @Override
        public void setNeedsIndividualScreen(boolean value) {
        }

        @Override
        public void setNewTransfer(boolean value) {
        }
    }

    private void install(String packageName, int size) throws Exception {
        File apk = File.createTempFile(packageName, ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[size]);
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @After
    public void forgetManagers() {
        BasePeerTransferActivity.transferManagers = null;
    }

    @Test
    public void listsTheInstalledAppsAndReportsTheCheckedOne() throws Exception {
        install("com.example.notes", 3000);
        install("com.example.maps", 5000);
        AppManager apps = new AppManager();
        apps.countItems(new DataManager.ProgressListener() {
            @Override
            public void onProgress(int type, int items, long bytes) {
            }
        });
        BasePeerTransferActivity.transferManagers = new LinkedHashMap<Integer, DataManager>();
        BasePeerTransferActivity.transferManagers.put(11, apps);

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AppSelectionFragment fragment = AppSelectionFragment.newInstance(0L, 0, 1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        assertEquals(2, list.getAdapter().getItemCount());
        View firstRow = list.findViewHolderForAdapterPosition(0).itemView;
        firstRow.findViewById(R.id.checkBoxSelection).performClick();
        assertEquals("Apps(1)", ((TextView) fragment.getView().findViewById(R.id.tv_selected_count)).getText().toString());

        fragment.getView().findViewById(R.id.doneBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, host.reportedCount);
        assertEquals("Apps", host.reportedClass);
    }
}
