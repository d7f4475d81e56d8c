/*
 * Runs administrative GET or DELETE operations on named data stores and returns each result as
 * JSON text inside DataStoreData records. execute fills a missing userId or tokenId from the
 * current session. It turns the two batch operation names into a loop over every store listed in
 * keyMap. Otherwise it looks the store up in the "platformDataStoreManager" bean first, then in
 * "dataStoreManager". getKey picks each store's entry key from keyMap: the token id, the user id,
 * or the caller's key. The security service bean is fetched on first use and cached in a field.
 */
package com.syratec.core.data;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.svc.base.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Store General
 * Administrative Operations:
 * - Get
 * - Delete
 * 
 *
 */
public class DataStoreHelper {
    /**
     * Filled on first use by getSecurityService from the Spring context and reused afterwards.
     */
    private ISecurityService securityService;
    
    final public static String TOKEN_ID = "tokenId";
    final public static String USER_ID = "userId";
    final public static String USER_NAME = "username";
    
    final public static String OPERATION_GET = "GET";
    final public static String OPERATION_DELETE = "DELETE";
    
    /**
     * Maps a store name to the identifier that keys its entries, and also lists every store a
     * batch operation visits; getKey has no USER_NAME case, so stores mapped to USER_NAME use the
     * caller's key.
     */
    private static final Map<String, String> keyMap;
    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sessionStore", TOKEN_ID);
        map.put("userIdStore", USER_ID);
        map.put("userIdNameStore", USER_ID);
        map.put("userNameStore", USER_NAME);
        map.put("chatUsersStore", USER_NAME);
        map.put("agent_options", USER_NAME);
        map.put("agent_persistent", USER_NAME);
        map.put("agent_presence", USER_NAME);
        map.put("agent_active_skills", USER_NAME);
        map.put("agent_station", USER_NAME);
        map.put("preview", USER_NAME);
        map.put("calls", USER_NAME);
        map.put("queued_calls", USER_NAME);
        map.put("parked_calls", USER_NAME);
        map.put("call_contacts", USER_NAME);
        map.put("skill_voice_mails", USER_NAME);
        map.put("skill_voice_mail_contacts", USER_NAME);
        map.put("queue_callbacks", USER_NAME);
        map.put("chats", USER_NAME);
        map.put("chat_messages", USER_NAME);
        keyMap = Collections.unmodifiableMap(map);
    }

    /**
     * Returns null when operation is null, or when dataStoreName is null for a non-batch
     * operation; otherwise returns a list that is empty if neither manager holds the store or the
     * operation yields nothing.
     */
    public List<DataStoreData> execute(String dataStoreName, String operation,
            String userId, String tokenId, String key) {
        // sanity check
        if (operation == null)
            return null;
        // get user data from the session
        if (userId == null || userId.isEmpty())
            userId = getUserId();
        if (tokenId == null || tokenId.isEmpty())
            tokenId = getTokenId();
        // this is a 'batch' operation
        if (operation != null && operation.equals("CLEAR_ALL_USER_CACHE")){
            // Batch names are handled before the dataStoreName null check, so a null store name
            // still works for them.
            return batchOperation(OPERATION_DELETE, userId, tokenId, key);
        }
        // this is a 'batch' operation
        if (operation != null && operation.equals("GET_ALL_USER_CACHE")){
            return batchOperation(OPERATION_GET, userId, tokenId, key);
        }
        // sanity check
        if (dataStoreName == null)
            return null;
        // this is a operation on a specific data store
        List<DataStoreData> result = new ArrayList<DataStoreData>();
        // The platform manager wins; the plain manager is consulted only when the platform bean is
        // null or lacks the store.
        DataStoreManager storeMgr = (DataStoreManager) SpringApplicationContext
                .getBean("platformDataStoreManager");
        IDataStore dataStore = null;
        if (storeMgr != null
                && (dataStore = storeMgr.getDataStore(dataStoreName)) != null) {
            DataStoreData r = execute(dataStore, operation,
                    getKey(dataStoreName, userId, tokenId, key));
            if (r != null)
                result.add(r);
        } else if ((storeMgr = (DataStoreManager) SpringApplicationContext
                .getBean("dataStoreManager")) != null
                && (dataStore = storeMgr.getDataStore(dataStoreName)) != null) {
            DataStoreData r = execute(dataStore, operation,
                    getKey(dataStoreName, userId, tokenId, key));
            if (r != null)
                result.add(r);
        }
        return result;
    }

    /**
     * An unknown operation or a null key gives null, which the caller drops; for DELETE the value
     * recorded is whatever remove returned.
     */
    private DataStoreData execute(IDataStore dataStore, String operation,
            String key) {
        if (dataStore == null || operation == null || key == null)
            return null;
        switch (operation) {
        case OPERATION_GET:
            return new DataStoreData(dataStore.getName(), operation, key,
                    toString(dataStore.get(key)), null);
        case OPERATION_DELETE:
            return new DataStoreData(dataStore.getName(), operation, key,
                    toString(dataStore.remove(key)), null);
        default:
            return null;
        }
    }

    /**
     * A store that throws is recorded as an entry holding the exception message instead of
     * aborting the loop; stores are visited in HashMap key order, not the order they were put.
     */
    private List<DataStoreData> batchOperation(String operation,
            String userId, String tokenId, String defaultKey) {
        List<DataStoreData> result = new ArrayList<DataStoreData>();
        for (String ds : keyMap.keySet()) {
            try {
                List<DataStoreData> results = execute(ds, operation, userId,
                        tokenId, defaultKey);
                result.addAll(results);
            } catch (Exception e) {
                result.add(new DataStoreData(ds, operation, getKey(ds, userId,
                        tokenId, defaultKey), null, e.getMessage()));
            }
        }
        return result;
    }

    /**
     * Sessions serialize through their own toJSONString, and null becomes the text "null", so
     * every DataStoreData carries a string.
     */
    private String toString(Object object) {
        if (object == null)
            return "null";
        if (object instanceof Session)
            return ((Session) object).toJSONString();
        else
            return Utils.toJSONString(true, object);
    }

    /**
     * With user u1, token t9 and key k: sessionStore gives t9, userIdStore gives u1, and chats or
     * a store absent from keyMap gives k.
     */
    private String getKey(String dataStoreName, String userId, String tokenId,
            String defaultKey) {
        String keyType = keyMap.get(dataStoreName);
        // stores without a known key type use the given key
        if (keyType == null)
            return defaultKey;
        switch (keyType) {
        case TOKEN_ID:
            return tokenId;
        case USER_ID:
            return userId;
        default:
            return defaultKey;
        }
    }

    private String getUserId() {
        UserPrincipal user = getUser();
        return user == null ? null : user.getId();
    }
    
    private String getTokenId() {
        UserPrincipal user = getUser();
        return user == null ? null : user.getTokenId();
    }
    
    /**
     * Prefers the thread's SessionHolder session; if there is none, asks the security service and
     * stores that result, even null, back into SessionHolder.
     */
    private UserPrincipal getUser(){
        Session session = SessionHolder.getSession();
        if (session == null && getSecurityService()!=null ){
            session = getSecurityService().getCurrentSession();
            SessionHolder.setSession(session);
        }
        if (session != null){
            return session.getUser();
        }
        return null;
    }
    
    /**
     * The bean is looked up only while the field is still null, so a failed lookup is retried on
     * the next call.
     */
    private ISecurityService getSecurityService(){
        if (securityService ==null)
            securityService = (ISecurityService) SpringApplicationContext
                                   .getBean("securityService");
                      
        return securityService;
    }

}
