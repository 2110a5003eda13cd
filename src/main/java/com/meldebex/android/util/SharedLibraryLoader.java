package com.meldebex.android.util;

import android.content.Context;

import com.meldebex.util.NonNullForAll;

/**
 * Loads a native library from the library path of the app or its host.
 */
@NonNullForAll
public final class SharedLibraryLoader {
    private SharedLibraryLoader() {
    }

    public static void loadSharedLibrary(final Context context, final String libName) {
        System.loadLibrary(libName);
    }
}
