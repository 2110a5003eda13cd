package com.meldebex.android.configStore;

import android.content.Context;

import com.meldebex.util.NonNullForAll;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's files directory, so it lasts as long as
 * the installation.
 */
@NonNullForAll
public final class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    private Installation() {
    }

    public static synchronized String id(final Context context) {
        final File file = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!file.exists())
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
