/*
 * Keeps KPS configuration in a single file. load clears the registry and lets Json read the file
 * into this environment, and save writes the whole environment back. An optional password cipher
 * is added to the context given to stores, and a config update changes the in-memory store and
 * then rewrites the entire file.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.SaveFailure;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.json.Json;

import java.io.File;
import java.util.Map;

public class FileEnvironment extends AbstractEnvironment {
    private File dataFile;
    private Json json;
    private PasswordCipher passwordCipher;

    public FileEnvironment(File kpsPath) {
        dataFile = kpsPath;
        json = new Json();
    }

    public FileEnvironment(File file, PasswordCipher passwordCipher) {
        this(file);
        this.passwordCipher = passwordCipher;
    }

    @Override
    public void load() throws LoadFailure {
        // Clearing first means a reload starts empty; if reading fails partway, whatever was added
        // before the failure stays registered.
        clear();
        try {
            json.load(dataFile, this);
        } catch (Exception e) {
            throw new LoadFailure(e);
        }
    }

    @Override
    public void save() throws SaveFailure {
        try {
            json.save(dataFile, this);
        } catch (Exception e) {
            throw new SaveFailure(e);
        }
    }

    @Override
    protected Map<String, Object> getContext() {
        // The cipher is put into the shared map on each call, so every store created through
        // createStore receives it.
        Map<String, Object> result = super.getContext();
        if (passwordCipher != null) {
            result.put("passwordCipher", passwordCipher);
        }
        return result;
    }

    @Override
    public void updateConfigValue(String storeId, String key, Object value) throws SaveFailure {
        try {
            // An unknown storeId gives a null store, and the resulting NullPointerException
            // surfaces as SaveFailure.
            Store store = getStores().get(storeId);
            store.getConfig().put(key, value);
            save();
        } catch (Exception e) {
            throw new SaveFailure(e);
        }
    }
}
