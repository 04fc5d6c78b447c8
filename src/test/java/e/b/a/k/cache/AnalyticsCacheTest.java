/*
 * Exercises FileDataManager on Robolectric's application storage. Events are saved into a write
 * directory, readAll hands over a batch from a read directory, and deleteExpired trims the read
 * directory. The first test depends on its order of calls: save, readAll, save, readAll, clearAll,
 * readAll. An event saved while a batch is out only shows up after that batch has been cleared.
 */
package e.b.a.k.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import app.support.StorageDirs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** The event cache: encrypted files, the write/read directory hand-over and the expiry. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCacheTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an event with a table name and one "value" extra; both come back as keys of the JSON
     * object that readAll returns.
     */
    static AnalyticsEvent event(String table, String value) {
        Bundle extras = new Bundle();
        extras.putString("value", value);
        return new AnalyticsEvent.EventBuilder().setTableName(table).setExtras(extras).build();
    }

    @Test
    public void savedEventsAreReadBackOnlyOnceTheReadDirectoryIsEmpty() throws Exception {
        FileDataManager files = new FileDataManager(app);
        assertTrue(files.saveEvent(event("t_cache", "1")));
        File written = StorageDirs.getWriteDir(app, "analytics_").listFiles()[0];
        // The file name begins with the table name, followed by _java_, further text, a numeric
        // suffix and the .ich extension.
        assertTrue(written.getName().matches("t_cache_java_.*_\\d+\\.ich"));
        // The table name is in the file name but not in the bytes, so the content is not stored as
        // plain text.
        assertFalse(new String(java.nio.file.Files.readAllBytes(written.toPath())).contains("t_cache"));

        List<JSONObject> batch = files.readAll();
        assertEquals(1, batch.size());
        assertEquals("1", batch.get(0).getString("value"));
        assertEquals("t_cache", batch.get(0).getString("table_name"));

        // written while a batch is out: not taken into it, and not cleared with it
        files.saveEvent(event("t_cache", "2"));
        // While the first batch is still out, readAll returns only that batch's one event again.
        assertEquals(1, files.readAll().size());
        files.clearAll();
        batch = files.readAll();
        assertEquals(1, batch.size());
        assertEquals("2", batch.get(0).getString("value"));
    }

    @Test
    public void expiryDeletesTheOldestBatchOnceTheCacheIsFull() throws Exception {
        File read = StorageDirs.getReadDir(app, "analytics_");
        // Creates 2000 empty files numbered 1000 to 2999. deleteExpired keeps 1500, dropping the
        // 500 lowest numbers (1000 to 1499), so 1499 is the last file gone and 1500 the first
        // kept.
        for (int i = 0; i < 2000; i++) {
            new File(read, "t_p_u_" + (1000 + i) + ".ich").createNewFile();
        }
        new FileDataManager(app).deleteExpired();
        assertEquals(1500, read.list().length);
        assertFalse(new File(read, "t_p_u_1499.ich").exists());
        assertTrue(new File(read, "t_p_u_1500.ich").exists());
    }
}
