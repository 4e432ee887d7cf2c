package com.zenlerio.jio.jiocore.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppObjectTest {

    private static AppObject app(String name, int state) throws Exception {
        return new AppObject(new JSONObject().put("appPackage", "com.example." + name).put("appName", name)
                .put("key.app.state", String.valueOf(state)));
    }

    private static String sortedNames(AppObject... apps) {
        List<AppObject> list = new ArrayList<>(Arrays.asList(apps));
        Collections.sort(list);
        StringBuilder names = new StringBuilder();
        for (AppObject app : list) names.append(app.getName());
        return names.toString();
    }

    @Test
    public void aFailedAppSortsWithTheQueuedAppsWhateverTheListsOrder() throws Exception {
        AppObject queuedA = app("A", 2), queuedB = app("B", 1), failedC = app("C", 8);
        assertEquals("ABC", sortedNames(queuedB, failedC, queuedA));
        assertEquals("ABC", sortedNames(failedC, queuedA, queuedB));
    }
}
