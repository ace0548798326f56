/*
 * Checks that ConfigStore's first getConfig creates one default row in table rhx with a UUID in
 * column pwpfa, that saved values read back, and that AppConfig's JSON form returns every key of
 * IConstant.keyList to its own key. The row count assumes each test starts with that table empty.
 */
package com.mellevex.tibeiv.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.mellevex.tibeiv.IConstant;
import com.mellevex.tibeiv.MyApplication;
import com.mellevex.tibeiv.model.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Test
    public void firstUseCreatesTheDefaultConfigRow() {
        AppConfig config = ConfigStore.getConfig();

        assertEquals(1, config.getAppFilterMode());
        // The selected apps are one string joined by IConstant.separator, so it is split before
        // the check rather than searched as a substring.
        assertTrue(Arrays.asList(config.getSelectedApps().split(IConstant.separator)).contains("com.android.chrome"));
        try (Cursor cursor = MyApplication.getDb().query("rhx", null, null, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // UUID.fromString throws on a malformed value, so the test fails unless pwpfa holds a
            // UUID.
            UUID.fromString(cursor.getString(cursor.getColumnIndex("pwpfa")));
        }
        assertEquals(config.getSelectedApps(), ConfigStore.getConfig().getSelectedApps());
    }

    @Test
    public void savedValuesReadBackFromTheDatabase() {
        AppConfig config = ConfigStore.getConfig();
        config.setProfileName("DE-Line 1");
        config.setPort(10808);
        config.setIntervalMs(123456789L);
        // Mode 2 differs from the default 1 checked in the first test, so a save that wrote
        // nothing fails here.
        config.setAppFilterMode(2);
        ConfigStore.saveConfig(config);

        AppConfig stored = ConfigStore.getConfig();
        assertEquals("DE-Line 1", stored.getProfileName());
        assertEquals(10808, stored.getPort());
        assertEquals(123456789L, stored.getIntervalMs());
        assertEquals(2, stored.getAppFilterMode());
    }

    /** Every stored key reads back into the field it was written from. */
    @Test
    public void everyKeyRoundTripsToItsOwnField() throws Exception {
        JSONObject written = new JSONObject();
        int i = 1;
        // Each key gets its own number, 1, 2, 3 and so on, so if the second key were read from the
        // first key's field it would come back as 1, not 2.
        for (String key : IConstant.keyList) written.put(key, i++);
        JSONObject read = new AppConfig().parseJson(written.toString()).toJsonObject();
        for (Iterator<String> keys = written.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The key is the assertion message, so a mismatch names the key that did not
            // round-trip.
            assertEquals(key, written.getString(key), read.getString(key));
        }
    }
}
