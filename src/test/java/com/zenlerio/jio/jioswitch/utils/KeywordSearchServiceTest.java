package com.zenlerio.jio.jioswitch.utils;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KeywordSearchServiceTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** The server lists three keywords, one of them deleted: two are kept, with their counts. */
    @Test
    public void keepsTheKeywordsThatTheServerLists() throws Exception {
        server.start();
        KeywordDatabase.getInstance(RuntimeEnvironment.getApplication()).insertKeyword("roaming", "3", 4);
        Robolectric.buildService(KeywordSearchService.class).create().startCommand(0, 1);
        JSONArray kept = KeywordDatabase.getInstance(RuntimeEnvironment.getApplication()).getKeywordCounts();
        for (int i = 0; i < 100 && kept.toString().contains("\"3\""); i++) {
            Thread.sleep(100);
            kept = KeywordDatabase.getInstance(RuntimeEnvironment.getApplication()).getKeywordCounts();
        }
        assertEquals(2, kept.length());
        assertEquals(0, kept.getJSONObject(0).getInt("count"));
    }
}
