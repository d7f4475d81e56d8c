/*
 * Holds setting values by key, together with a timestamp that the caller supplies.
 */
package com.syratec.svc.settings;

import java.util.HashMap;
import java.util.Map;

public class Settings {
    /**
     * A plain HashMap. get returns null for an absent key, and adding under an existing key
     * replaces its value.
     */
    private Map<String, SettingValue> settings = new HashMap<>();
    /**
     * Changes only through the constructor or its setter; adding, removing or clearing settings
     * leaves it as it is.
     */
    private long updateTimestamp;

    public Settings(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public SettingValue get(String key) {
        return this.settings.get(key);
    }

    public void addSetting(String key, SettingValue value) {
        this.settings.put(key, value);
    }

    public void removeSetting(String key) {
        this.settings.remove(key);
    }

    public void clear() {
        this.settings.clear();
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
}
