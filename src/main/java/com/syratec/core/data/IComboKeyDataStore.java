package com.syratec.core.data;

import java.util.Map;

public interface IComboKeyDataStore {

    String getName();

    /**
     * Add content to the combo-keyed storage.
     *
     * comboKey - the dist storage key name
     * entryKey - the "key" to assign to the
     * entry - value to store (never null)
     */
    boolean put(String comboKey, String entryKey, Object entry);

    /**
     * Retrieve the specific association 
     * the storage key (field name).
     */
    Object get(String comboKey, String entryKey);
    
    /**
     * Retrieve all the associations for the main
     * data storage key.
     */
    Map<String, Object> getAll(String comboKey);

    boolean remove(String comboKey, String entryKey);

    boolean removeAll(String comboKey);

    boolean resetTtl(String comboKey, String entryKey);
}
