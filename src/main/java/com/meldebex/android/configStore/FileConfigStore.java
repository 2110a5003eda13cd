/*
 * Keeps each Config as UTF-8 text in a file named after it under the app's files directory, and
 * all four operations resolve the name through fileFor. create and save share one write step,
 * which rewrites the whole file and hands back the same Config object. load parses the file back
 * with Config.parse and throws if it is missing.
 */
package com.meldebex.android.configStore;

import android.content.Context;

import com.meldebex.config.Config;
import com.meldebex.util.NonNullForAll;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps each Config as a "name.conf" file in the app's files directory.
 */
@NonNullForAll
public final class FileConfigStore implements ConfigStore {
    private final Context context;

    public FileConfigStore(final Context context) {
        this.context = context;
    }

    @Override
    public Config create(final String name, final Config config) throws IOException {
        final File file = fileFor(name);
        // createNewFile returns false when the file already exists, so create refuses to
        // overwrite; save is the path for replacing.
        if (!file.createNewFile())
            throw new IOException("Configuration file " + file.getName() + " already exists");
        return write(file, config);
    }

    @Override
    public void delete(final String name) throws IOException {
        final File file = fileFor(name);
        if (!file.delete())
            throw new IOException("Cannot delete configuration file " + file.getName());
    }

    @Override
    public Config load(final String name) throws Exception {
        try (InputStream stream = new FileInputStream(fileFor(name))) {
            return Config.parse(stream);
        }
    }

    @Override
    public Config save(final String name, final Config config) throws IOException {
        return write(fileFor(name), config);
    }

    private Config write(final File file, final Config config) throws IOException {
        // Append is false, so a shorter config never leaves the tail of the earlier text behind.
        try (OutputStream stream = new FileOutputStream(file, false)) {
            stream.write(config.toQuickString().getBytes(StandardCharsets.UTF_8));
        }
        return config;
    }

    private File fileFor(final String name) {
        return new File(context.getFilesDir(), name + ".conf");
    }
}
