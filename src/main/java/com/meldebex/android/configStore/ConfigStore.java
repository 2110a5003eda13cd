/*
 * Abstracts persistence of Config objects keyed by filename: load, save, create and delete, each
 * allowed to throw any exception.
 */
package com.meldebex.android.configStore;

import com.meldebex.config.Config;

public interface ConfigStore {
    Config load(String filename) throws Exception;
    Config save(String filename, Config config) throws Exception;
    Config create(String filename, Config config) throws Exception;
    void delete(String filename) throws Exception;
}
