package com.syratec.svc.base.websocket;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Container for agent web socket sessions with utilities
 */
public class WebSocketMultiKeyMap {

    private static final ILogger LOG = Log4jLogger.build(WebSocketMultiKeyMap.class);

    /** Maps: USERNAME -> url -> web socket sessions */
    final ConcurrentHashMap<String, WebSocketSessionMap> usernameMap = new ConcurrentHashMap<>();

    /** Maps: URL -> username -> web socket sessions */
    final ConcurrentHashMap<String, WebSocketSessionMap> urlMap = new ConcurrentHashMap<>();

    /**
     * Counts sessions present in both indexes; it is incremented only after both inserts succeed.
     */
    final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Handler calls taking at least 1000 ms are logged at warn level instead of trace.
     */
    public static final long DEFAULT_THRESHOLD_PROCESS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Adds entry to the containers
     *
     * @param session agent web socket session
     * @return true if entry added otherwise false
     */
    public boolean addValue(WebSocketSession session) {
        LOG.debug("addValue(session='<>')", session);
        // Each session is indexed twice: by user then url, and by url then user. If the user-index
        // insert fails, nothing is changed. If the url-index insert fails, the user-index entry is
        // removed again so both maps stay in step.
        if (!addValue(session.getUserName(), session.getUrl(), session, usernameMap)) {
            return LOG.debugExit("addValue returns '<>'", false);
        } else {
            if (!addValue(session.getUrl(), session.getUserName(), session, urlMap)) {
                //need cleanup if was not added
                WebSocketSessionMap userMap = usernameMap.get(session.getUserName());
                if (userMap != null) {
                    userMap.removeSession(session.getUrl(), session);
                }
                return LOG.debugExit("addValue returns '<>'", false);
            } else {
                counter.incrementAndGet();
                return LOG.debugExit("addValue returns '<>'", true);
            }
        }
    }

    public ConcurrentMap<String, WebSocketSessionMap> getUsernameMap() {
        return usernameMap;
    }

    private static boolean addValue(String key1, String key2, WebSocketSession session,
            ConcurrentHashMap<String, WebSocketSessionMap> map) {
        // If two threads race to create an entry for the same new key, the losing thread adopts
        // the winner's inner map, so both sessions land in one map.
        WebSocketSessionMap keyMap = map.get(key1);
        if (keyMap == null) {
            keyMap = new WebSocketSessionMap();
            WebSocketSessionMap prev = map.putIfAbsent(key1, keyMap);
            if (prev != null) {
                keyMap = prev;
            }
        }
        return keyMap.addSession(key2, session);
    }

    /**
     * Removes entry from the containers
     *
     * @param session agent web socket session to be removed
     */
    public void removeValue(WebSocketSession session) {
        LOG.debug("removeValue(session='<>')", session);
        String userName = session.getUserName();
        String url = session.getUrl();
        WebSocketSessionMap map = usernameMap.get(userName);
        if (map != null) {
            // The counter follows the user index and drops only when the session was actually
            // present there. Empty inner maps stay in place.
            if (map.removeSession(url, session)) {
                counter.decrementAndGet();
            }
        }
        map = urlMap.get(url);
        if (map != null) {
            map.removeSession(userName, session);
        }
    }

    /**
     * Counts sessions of a user for the given url
     *
     * @param userName agent user name
     * @param url      web socket url
     * @return number of sessions
     */
    //Get Set isn't thread safe. is OK for now
    public int getCountOfUserSessions(String userName, String url) {
        WebSocketSessionMap sessionMap = usernameMap.get(userName);
        if (sessionMap != null) {
            // The set is read without locking, so the count can be stale while sessions change.
            Set<WebSocketSession> sessions = sessionMap.get(url);
            return sessions == null ? 0 : sessions.size();
        }
        return 0;
    }

    // true if the user still has at least one session on any url
    public boolean userHasAnySession(String userName) {
        WebSocketSessionMap sessionMap = usernameMap.get(userName);
        // A user key remains after its sessions are removed, so the session count is checked
        // rather than just the key.
        return sessionMap != null && sessionMap.sessionsCount() > 0;
    }

    /**
     * Removes session information for user name
     *
     * @param userName user name to be removed
     * @return removed entries
     */
    public List<WebSocketSession> removeAllByUserName(String userName) {
        LOG.debug("removeAllByUserName(userName='<>')", userName);
        List<WebSocketSession> removedSessions = new ArrayList<>();
        WebSocketSessionMap map = usernameMap.get(userName);
        if (map != null) {
            // Sets are cleared in place, so the user key and inner map remain for later adds. The
            // returned list holds the removed sessions.
            for (String key : map.keySet()) {
                Set<WebSocketSession> sessions = map.get(key);
                removedSessions.addAll(sessions);
                sessions.clear();
            }
            for (String key : urlMap.keySet()) {
                WebSocketSessionMap userMap = urlMap.get(key);
                Set<WebSocketSession> sessions = userMap.get(userName);
                if (sessions != null) {
                    // The counter is reduced only from the url-index sets, so each removed session
                    // is subtracted once.
                    counter.addAndGet(-sessions.size());
                    sessions.clear();
                }
            }
        }


        return LOG.debugExit("removeAllByUserName returns '<>'", removedSessions);
    }

    /**
     * Iterate all sessions for specified user name and handle every one
     *
     * @param userName user name
     * @param handler  session iterator
     */
    public void iterateAllSessionsByUserName(String userName, IWebSocketSessionIteratorHandler handler) {
        iterateAll(usernameMap.get(userName), handler);

    }

    /**
     * Iterate all sessions for specified user name and url and handle every one
     *
     * @param userName user name
     * @param url      url
     * @param handler  session iterator
     */
    public void iterateByUserNameAndUrl(String userName, String url, IWebSocketSessionIteratorHandler handler) {
        // A null user or url produces no callbacks. Unlike iterateAll, handler exceptions reach
        // the caller and no timing is logged.
        if (userName == null || url == null) {
            return;
        }
        WebSocketSessionMap sessionMap = usernameMap.get(userName);
        if (sessionMap != null) {
            Set<WebSocketSession> sessions = sessionMap.get(url);
            if (sessions == null) {
                return;
            }
            for (WebSocketSession session : sessions) {
                handler.handleWebsocket(session.getUrl(), session.getUserName(), session);
            }
        }
    }

    /**
     * Iterate all sessions for specified url and handle every one
     *
     * @param url     web socket url
     * @param handler session iterator
     */
    public void iterateAllSessionsByUrl(String url, IWebSocketSessionIteratorHandler handler) {
        iterateAll(urlMap.get(url), handler);
    }

    /**
     * Iterate all users
     *
     * @param handler used to handle per user session
     */
    public void iterateAllUsers(IWebSocketUserIteratorHandler handler) {
        for (Map.Entry<String, WebSocketSessionMap> entry : usernameMap.entrySet()) {
            // The handler receives the live inner map, not a copy.
            handler.handleUser(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Iterate all sessions and handle every one
     *
     * @param handler session iterator
     */
    public void iterateAllSessionsByAllUrl(IWebSocketSessionIteratorHandler handler) {
        // Walks the url index; every session is visited once while both indexes hold the same
        // sessions.
        for (WebSocketSessionMap map : urlMap.values()) {
            iterateAll(map, handler);
        }
    }

    public long getCount() {
        return counter.get();
    }

    /**
     * A null map is a no-op. Each handler call is timed, and an exception is logged per session so
     * the iteration continues.
     */
    private static void iterateAll(WebSocketSessionMap map, IWebSocketSessionIteratorHandler handler) {
        if (map != null) {
            for (Set<WebSocketSession> sessions : map.values()) {
                for (WebSocketSession session : sessions) {
                    try {
                        long start = System.currentTimeMillis();
                        handler.handleWebsocket(session.getUrl(), session.getUserName(), session);
                        long end = System.currentTimeMillis();
                        if (end - start < DEFAULT_THRESHOLD_PROCESS) {
                            LOG.trace("ws {} processed {}", session, end - start);
                        } else {
                            LOG.warn("ws {} processed {}", session, end - start);
                        }
                    } catch (Exception e) {
                        LOG.catching(e);
                    }
                }
            }
        }
    }

}
