package com.syratec.core.data;

import java.util.Map;
import java.util.Set;

public interface IComboKeyMultiEntriesDataStore {

    /**
     * Add multiple content entries to the combo-keyed storage.
     *
     * comboKey - the dist storage key name
     * entryKey - the "key" to assign to the
     * entries - entries to store
     * 
     * Example usage:
     * Let the data storage be chat_session_messages_storage.
     * Let the comboKey  be sessionId
     * Lets assign topic to messages of this session.
     * sessionIds are unique, thus, each entryKey can be a message_id.
     * Each entry in entries should be an object with key-id "topic",
     * and the value of that object the value for that "topic".
     * 
     */
    boolean put(String comboKey, String entryKey, Map<String, Object> entries);

    /**
     * Retrieve multiple specific associations
     * under the first field (comboKey) achieved
     * by combining a list of names under this field.
     * names can both be in general key form like
     * com.syratec.portal.dto.SessionDTO or short names
     * like qaf.agent.id
     */
    Map<String, Object> get(String comboKey, String entryKey, Set<String> names);
    
    /**
     * Retrieve the specific object associated 
     * with the storage key (field name).
     * returns map of entry names and their values
     */
    Map<String, Object> get(String comboKey, String entryKey);
    
    /**
     * Retrieve all the associated objects for the main
     * data storage key.
     * result:
     * map1 [ 
     *     key1 -* map1.1 [
     *        name1->value,
     *        name2->value,
     *        ....
     *     ]
     *     key2 -* map1.2 [
     *        name1->value,
     *        name2->value,
     *        ....
     *     ]
     *     ....
     * ]
     */
    Map<String, Map<String, Object>> get(String comboKey);

    /**
     * Remove multiple specific associations
     * under the first field (comboKey) achieved
     * by combining a list of names under this field.
     * names can both be in general key form like
     * com.syratec.portal.dto.SessionDTO or short names
     * like qaf.agent.id
     */
    boolean remove(String comboKey, String entryKey, Set<String> names);
     /**
     * @returns true if the entry was actually removed
     */
    boolean remove(String comboKey, String entryKey);

    /**
     * @returns true if the entry was actually removed
     */
    boolean remove(String comboKey);

    String getName();

}
