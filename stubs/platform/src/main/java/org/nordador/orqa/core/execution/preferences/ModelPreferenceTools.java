/*
 * Stands in for the automation platform's preference stores: one persistent JFace store per id,
 * kept in the file <id>.prefs of the folder that the system property orqa.preferences names
 * (@user.home/ORQA/preferences by default).
 */
package org.nordador.orqa.core.execution.preferences;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class ModelPreferenceTools {

    private static final Map<String, PreferenceStore> STORES = new HashMap<>();

    public static File getPreferencesFolder() {
        return new File(System.getProperty("orqa.preferences",
                System.getProperty("user.home") + File.separator + "ORQA" + File.separator + "preferences"));
    }

    /**
     * False until the store of this id was first asked for in this run, so that its owner sets
     * its defaults once.
     */
    public static synchronized boolean isStoreInitialised(String id) {
        return STORES.containsKey(id);
    }

    public static synchronized IPersistentPreferenceStore getModelPreferenceStore(String id) {
        PreferenceStore store = STORES.get(id);
        if (store == null) {
            getPreferencesFolder().mkdirs();
            store = new PreferenceStore(new File(getPreferencesFolder(), id + ".prefs").getPath());
            try {
                store.load();
            } catch (IOException e) {
                // No file yet: the store starts empty and is written on its first save.
            }
            STORES.put(id, store);
        }
        return store;
    }
}
