/*
 * Round-trips configs through FileConfigStore in the Robolectric files directory. It checks that
 * save overwrites and that create refuses a name already in use. It also checks that delete
 * removes the file, so later loads and deletes of that name fail.
 */
package com.meldebex.android.configStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.meldebex.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileConfigStoreTest {
    private static Config config(String name) throws Exception {
        // The configs differ only in UserName, so each equality check shows which save won.
        String text = "[Interface]\nUserType = 0\nUserName = " + name + "\nUserPassword = pw\nCountryCode = 86\nEnableIncluded = 1\n";
        return Config.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void savesLoadsCreatesAndDeletesByName() throws Exception {
        FileConfigStore store = new FileConfigStore(RuntimeEnvironment.getApplication());
        assertThrows(FileNotFoundException.class, () -> store.load("Lanretro"));
        store.save("Lanretro", config("demo"));
        store.save("Lanretro", config("vip88"));
        // A fresh store over the same context reads the later save, so the result comes from the
        // file and not from the store object.
        assertEquals(config("vip88"), new FileConfigStore(RuntimeEnvironment.getApplication()).load("Lanretro"));

        assertThrows(IOException.class, () -> store.create("Lanretro", config("demo")));
        assertEquals(config("demo"), store.create("Other", config("demo")));
        assertEquals(config("demo"), store.load("Other"));

        store.delete("Other");
        assertThrows(FileNotFoundException.class, () -> store.load("Other"));
        // Deleting a missing file fails, because File.delete returns false and the store turns
        // that into an IOException.
        assertThrows(IOException.class, () -> store.delete("Other"));
    }
}
