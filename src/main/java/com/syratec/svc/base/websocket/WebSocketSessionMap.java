/*
 * Groups WebSocketSession objects into sets by string key, using a ConcurrentHashMap of
 * CopyOnWriteArraySet. A key's set is created on first access and never removed, even when it
 * becomes empty, so keySet and entrySet can list keys whose sets are empty.
 */
package com.syratec.svc.base.websocket;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class WebSocketSessionMap {

    private ConcurrentHashMap<String, Set<WebSocketSession>> impl = new ConcurrentHashMap<>();
    
    public boolean addSession(String key, WebSocketSession session) {
        return this.getSet(key).add(session);
    }
    
    public boolean removeSession(String key, WebSocketSession session) {
        Set<WebSocketSession> sessions = this.impl.get(key);
        // Removing never creates a set; for an unknown key it returns false.
        return sessions == null ? false : sessions.remove(session);
    }

    public Set<Map.Entry<String, Set<WebSocketSession>>> entrySet() {
        return this.impl.entrySet();
    }
    
    public Set<String> keySet() {
        return this.impl.keySet();
    }
    
    public Collection<Set<WebSocketSession>> values() {
        return this.impl.values();
    }
    
    /**
     * Adds up the set sizes one at a time, so under concurrent changes the total need not match
     * any single moment.
     */
    public int sessionsCount() {
        int size = 0;
        for (Set<WebSocketSession> set : this.impl.values()) {
            size += set.size();
        }
        return size;
    }
    
    /**
     * Like addSession, this creates and stores an empty set for an unknown key. A non-String key
     * throws ClassCastException.
     */
    public Set<WebSocketSession> get(Object key) {
        return this.getSet((String)key);
    }
    

    private Set<WebSocketSession> getSet(String key) {
        if (!this.impl.containsKey(key)) {
            // If two threads race past containsKey, putIfAbsent keeps the first set, so both
            // threads get the same one.
            this.impl.putIfAbsent(key, new CopyOnWriteArraySet<>());
        }
        return this.impl.get(key);
    }

}
