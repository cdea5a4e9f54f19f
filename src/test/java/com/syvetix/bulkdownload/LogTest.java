/*
 * Tests the package's own Log wrapper, whose threshold and handler are static and so shared by
 * every test. The @After method puts both back to their defaults.
 */
package com.syvetix.bulkdownload;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @After
    public void restore() {
        Log.enabledLevel = Log.LEVEL_ALL;
        Log.setLogHandler(null);
    }

    @Test
    public void levelFiltersAndNullHandlerRestoresTheDefault() {
        List<String> lines = new ArrayList<>();
        Log.setLogHandler((level, message) -> lines.add(level + " " + message));
        // With the threshold at warn, only w and e reach the handler; the expected lines show
        // their levels as 3 and 4.
        Log.enabledLevel = Log.LEVEL_WARN;
        Log.v("v");
        Log.d("d");
        Log.i("i");
        Log.w("w");
        Log.e("e");
        assertEquals(List.of("3 w", "4 e"), lines);

        // A null handler restores the default, which writes to the Android log under the tag
        // "BulkDownload". That is why the handler's list stays at two entries.
        Log.setLogHandler(null);
        Log.e("to android");
        assertEquals(2, lines.size());
        assertEquals("to android", ShadowLog.getLogsForTag("BulkDownload").get(0).msg);
    }
}
