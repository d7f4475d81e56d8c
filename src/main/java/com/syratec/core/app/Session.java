/*
 * Holds one user's server-side session: attributes stored wrapped in HashMapValue, the
 * authenticated UserPrincipal, three route keys and agent state codes. Most mutating methods run
 * in the order mergeAttributes, local change, syncCache. The merge reads the copy kept in the
 * sessionDataStore bean under the user's token id and folds its newer attributes and its route
 * keys into this instance. The sync writes this instance back under that key and binds it as the
 * current thread's session through SessionHolder. Without a user principal there is no token id,
 * so both store steps are skipped, but the thread binding still happens.
 */
package com.syratec.core.app;

import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.data.DataStoreOption;
import com.syratec.core.data.IDataStore;
import com.syratec.core.data.store.HashMapValue;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.svc.base.util.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;

/**
 * instance fields must be serializable
 */
public class Session implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final String VCC_USER_TIMEZONE_AUTODETECT_ATTR = "userAutodetectedTimezone";

    private static final String VCC_SUPERVISOR_SESSION_ID_ATTR = "vccSupervisorSessionId";

    private static final String VCC_SSO_SUPERVISOR_TOKEN_ATTR = "ssoSupervisorToken";

    /**
     * Values put by this class are wrapped in HashMapValue so that mergeAttributes can compare
     * local and remote copies with newerThan; getAttribute unwraps them again.
     */
    private Map<String, Object> _attrs = createAttrs();

    private static Map<String, Object> createAttrs() {
        return new HashMap<>();
    }

    private String id;

    private UserPrincipal userPrincipal;

    private boolean userSessionDisconnected = false;
    private String apiRouteKey;
    private String uiRouteKey;
    private String streamRouteKey;

    //agent domain (session) state
    private long agentDomainState;
    //multilogin state code (37, 38, 70-73)
    private int mmgrState;
    //set when the agent domain state becomes 1001 or 1002
    private boolean farmSwitched;

    /**
     * Creation time in epoch milliseconds, taken when the instance is built; setCreateTimestamp
     * can overwrite it.
     */
    private long createTimestamp = System.currentTimeMillis();

    private Session() {
    }

    private Session(String id) {
        this();
        setId(id);
    }

    /**
     * Drops the attribute map and passes null to SessionHolder.setSession, which clears every
     * context that holder manages for this thread (session, execution, org, logger and Spring
     * Security). It then forgets the id and user; the copy in the data store is left as it is.
     */
    public void releaseWithoutSecurityContext() {
        _attrs = null;
        SessionHolder.setSession(null);

        id = null;
        userPrincipal = null;
    }

    public Object getAttribute(String key) {
        if (key == null)
            return null;
        // Values stored through the setters come back unwrapped; a value put into the map
        // unwrapped, for instance through the live map from getAttributes, is returned as is.
        Object o = _attrs.get(key);
        if ((o != null) && (o instanceof HashMapValue))
            return ((HashMapValue) o).getValue();
        return o;
    }

    public void setAttribute(String key, Object value) {
        // Null keys and null values are ignored, so a null can't be stored; removeAttribute is the
        // way to drop an entry.
        if (key == null || value == null)
            return;
        // Merging before the put makes the write land on the latest stored state, so the following
        // syncCache does not overwrite entries added meanwhile by another holder of the same token
        // id.
        mergeAttributes();

        if (value != null)
            value = new HashMapValue(value);

        _attrs.put(key, value);

        syncCache();
    }

    public void setAttributes(Map<String, Object> attributes) {
        if (attributes == null || attributes.isEmpty())
            return;
        mergeAttributes();

        // Entries with a null key or value are skipped one at a time; the rest are wrapped and
        // written, and a single syncCache then stores them together.
        for (Map.Entry<String, Object> e: attributes.entrySet())
            if (e != null && e.getKey() != null && e.getValue() != null)
                _attrs.put(e.getKey(), new HashMapValue(e.getValue()));

        syncCache();
    }

    public Object removeAttribute(String key) {
        if (key == null)
            return null;

        mergeAttributes();

        // Returns the stored HashMapValue wrapper, not the unwrapped value that getAttribute would
        // give; null when the key was absent.
        Object attr = _attrs.remove(key);

        syncCache();

        return attr;
    }

    public Map<String, Object> getAttributes() {
        // Returns the live internal map with its wrapped values; changes made through it bypass
        // merge and sync.
        return _attrs;
    }

    public Authentication getCurrentAuthentication() {
        // The principal doubles as the Spring Security Authentication; SessionHolder installs this
        // same object in SecurityContextHolder.
        return this.userPrincipal;
    }

    public UserPrincipal getUser() {
        return this.userPrincipal;
    }

    public String getId() {
        return id;
    }

    public String getTokenId() {
        UserPrincipal u = getUser();
        return (u != null) ? u.getTokenId() : null;
    }

    public String getDomainId() {
        UserPrincipal u = getUser();
        return (u != null) ? u.getDomainId() : null;
    }

    public Long getOrgId() {
        UserPrincipal u = getUser();
        return (u != null) ? u.getOrgId() : null;
    }

    /**
     * The id can be set once: null is rejected, and so is any second call, even with the same
     * value. SessionBuilder.build(String) goes through here.
     */
    public void setId(String id) {

        if (id == null)
            throw new IllegalArgumentException("Session id is not valid.");

        if (this.id != null)
            throw new IllegalArgumentException("Session already set.");

        this.id = id;
    }

    public void setUserPrincipal(UserPrincipal userPrincipal) {
        if (this.userPrincipal != null)
            throw new IllegalArgumentException("UserPrincipal already set in session for user " + id);

        this.userPrincipal = userPrincipal;

        // Overwrites the id with the principal's username, bypassing the set-once check in setId;
        // only a second principal is rejected.
        this.id = userPrincipal.getUsername();
    }

    public void setUserSessionDisconnected(boolean userSessionDisconnected) {

        this.userSessionDisconnected = userSessionDisconnected;

        // Synced without a prior merge, so the stored copy becomes this instance as it stands.
        syncCache();
    }

    public boolean isUserSessionDisconnected() {
        return userSessionDisconnected;
    }

    private void mergeAttributes() {
        IDataStore store = (IDataStore)SpringApplicationContext.getBean("sessionDataStore");

        // No token id means no store key, so nothing is read.
        if (store == null || this.getTokenId() == null)
            return;

        // The option entry sits in ExecutionContext only for this get; the finally block removes
        // it even if the read throws, so later store calls on this thread do not pick it up.
        ExecutionContext.put("DataStoreOption", DataStoreOption.CLEAR_NEAR_CACHE_BEFORE_GET);
        try {
            Session remote = (Session) store.get(this.getTokenId());

            if (remote != null) {
                Map<String, Object> remoteAttrs = remote.getAttributes();
                if (remoteAttrs != null && !remoteAttrs.isEmpty()) {
                    for (Map.Entry<String, Object> e : remoteAttrs.entrySet()) {
                        if (e != null && e.getKey() != null && e.getValue() != null) {
                            // A wrapped local value is replaced only when
                            // remoteValue.newerThan(localValue) is true. An unwrapped local value
                            // is wrapped and kept. An unwrapped remote value is wrapped and
                            // overwrites the local one.
                            if (e.getValue() instanceof HashMapValue) {
                                HashMapValue remoteValue = (HashMapValue) e.getValue();

                                Object existing = _attrs.get(e.getKey());
                                if (existing != null) {
                                    if (existing instanceof HashMapValue) {
                                        HashMapValue localValue = (HashMapValue) existing;

                                        if (remoteValue.newerThan(localValue))
                                            _attrs.put(e.getKey(), remoteValue);
                                    } else
                                        _attrs.put(e.getKey(), new HashMapValue(existing));
                                } else // not found locally
                                    _attrs.put(e.getKey(), remoteValue);
                            } else
                                _attrs.put(e.getKey(), new HashMapValue(e.getValue()));
                        }
                    }
                }

                // A remote route key replaces the local one when it is non-null and differs; a
                // null remote key never clears a local one. Example: local apiRouteKey "a" and
                // remote "b" gives "b"; local "a" and remote null keeps "a". uiRouteKey and
                // streamRouteKey below follow the same rule.
                if ((this.apiRouteKey == null && remote.apiRouteKey != null)
                        || (this.apiRouteKey != null && remote.apiRouteKey != null
                        && !this.apiRouteKey.equals(remote.apiRouteKey))) {
                    this.apiRouteKey = remote.apiRouteKey;
                }
                if ((this.uiRouteKey == null && remote.uiRouteKey != null)
                        || (this.uiRouteKey != null && remote.uiRouteKey != null
                        && !this.uiRouteKey.equals(remote.uiRouteKey))) {
                    this.uiRouteKey = remote.uiRouteKey;
                }
                if ((this.streamRouteKey == null && remote.streamRouteKey != null)
                        || (this.streamRouteKey != null && remote.streamRouteKey != null
                        && !this.streamRouteKey.equals(remote.streamRouteKey))) {
                    this.streamRouteKey = remote.streamRouteKey;
                }
            }
        } finally {
            ExecutionContext.clearContext("DataStoreOption");
        }
    }

    private void syncCache() {
        IDataStore store = (IDataStore)SpringApplicationContext.getBean("sessionDataStore");

        // Writes this whole instance under the token id, so whatever is local now, merged or not,
        // replaces the stored copy.
        if (store != null && this.getTokenId() != null)
            store.put(this.getTokenId(), this);

        // Runs even when nothing was written, making this the current thread's session and
        // refreshing the logger, security and org contexts.
        SessionHolder.setSession(this);
    }

    /**
     * Creates a new session holding a copy of this session's attributes.
     */
    @Override
    public Session clone() {
        // Only attribute entries are copied. The clone has a null id and user, null route keys,
        // zeroed agent states and a fresh createTimestamp. The values are the same objects, so a
        // mutable value is shared with the original.
        Session session = new Session();
        session._attrs = createAttrs();
        Set<String> set = this._attrs.keySet();
        if (set != null) {
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String key = it.next();
                session._attrs.put(key, this._attrs.get(key));
            }
        }
        return session;
    }


    /**
     * build() yields a session with no id; build(String) goes through setId, so a null id throws
     * IllegalArgumentException.
     */
    public static class SessionBuilder {
        public static Session build() {
            return new Session();
        }

        public static Session build(String id) {
            return new Session(id);
        }
    }

    public String toJSONString() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("tokenId", this.getTokenId());

            // Each attribute value is first turned into its own JSON string, so in the output
            // every attribute appears as a string holding JSON rather than as a nested object;
            // tokenId is null when there is no user.
            if (this._attrs != null)
                for (Map.Entry<String, Object> entry : this._attrs.entrySet())
                    if (entry != null && entry.getKey() != null)
                        map.put(entry.getKey(), Utils.toJSONString(false, entry.getValue()));

            StringBuilder buf = new StringBuilder();
            buf.append("{\"session\" : ");
            buf.append(Utils.toJSONString(false, map));

            buf.append(",");
            buf.append("\"userPrincipal\":").append((this.userPrincipal != null) ? this.userPrincipal.toJSONString() : "null");

            buf.append("}");

            return buf.toString();
        } catch (Throwable t) {
            // Any Throwable, errors included, becomes an error object built from its message
            // instead of propagating.
            return "{\"error\":\"" + t.getMessage() + "\"}";
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("Session: ");
        buf.append(" id:").append(this.id);
        buf.append(" userPrincipal :").append(this.userPrincipal);

        // Only four attribute keys are printed, and their stored HashMapValue wrappers are
        // appended as they are; the orgId label reads the DomainId key.
        buf.append(" attributes:{");
        buf.append("   vccSupSession: ").append(_attrs.get(VCC_SUPERVISOR_SESSION_ID_ATTR));
        buf.append("   locale: ").append(_attrs.get("Locale"));
        buf.append("   orgId: ").append(_attrs.get("DomainId"));
        buf.append("   farmId: ").append(_attrs.get("farmId"));
        buf.append("}");

        buf.append(" apiRouteKey:").append(apiRouteKey);
        buf.append(" uiRouteKey:").append(uiRouteKey);
        buf.append(" streamRouteKey:").append(streamRouteKey);

        buf.append(" agentDomainState:").append(agentDomainState);
        buf.append(" mmgrState:").append(mmgrState);
        buf.append(" farmSwitched:").append(farmSwitched);

        return buf.toString();
    }

    public String getApiRouteKey() {
        return apiRouteKey;
    }

    public void setApiRouteKey(String apiRouteKey) {
        // The same reference or equal strings (two nulls included) return at once and skip the
        // store round trip; otherwise the key is merged, set and synced as an attribute would be.
        // The ui and stream setters below work the same way.
        if (this.apiRouteKey == apiRouteKey || (this.apiRouteKey != null && apiRouteKey != null
                && this.apiRouteKey.equals(apiRouteKey)))
            return;

        mergeAttributes();

        this.apiRouteKey = apiRouteKey;

        syncCache();
    }

    public String getUiRouteKey() {
        return uiRouteKey;
    }

    public void setUiRouteKey(String uiRouteKey) {
        if (this.uiRouteKey == uiRouteKey || (this.uiRouteKey != null && uiRouteKey != null
                && this.uiRouteKey.equals(uiRouteKey)))
            return;

        mergeAttributes();

        this.uiRouteKey = uiRouteKey;

        syncCache();
    }

    public String getStreamRouteKey() {
        return streamRouteKey;
    }

    public void setStreamRouteKey(String streamRouteKey) {
        if (this.streamRouteKey == streamRouteKey || (this.streamRouteKey != null && streamRouteKey != null
                && this.streamRouteKey.equals(streamRouteKey)))
            return;

        mergeAttributes();

        this.streamRouteKey = streamRouteKey;

        syncCache();
    }

    public void updateRouteKeys(String apiRouteKey, String uiRouteKey, String streamRouteKey) {
        updateRouteKeys(apiRouteKey, uiRouteKey, streamRouteKey, false);
    }

    /**
     * Unlike mergeAttributes, this sets all three keys unconditionally, so null arguments clear
     * them. With skipSaving true there is no merge and no sync: the change stays in this instance,
     * is not rebound to the thread, and reaches the store only with a later syncCache.
     */
    public void updateRouteKeys(String apiRouteKey, String uiRouteKey, String streamRouteKey, boolean skipSaving) {
        if (!skipSaving)
            mergeAttributes();

        this.apiRouteKey = apiRouteKey;
        this.uiRouteKey = uiRouteKey;
        this.streamRouteKey = streamRouteKey;

        if (!skipSaving)
            syncCache();
    }

    public void setAgentDomainState(long userDomainState) {
        // An unchanged state returns without syncing.
        if (this.agentDomainState == userDomainState)
            return;

        String state = String.valueOf(userDomainState);

        // The value is matched as text. Example: 72 sets mmgrState to 72; 1001 or 1002 sets
        // farmSwitched, which nothing in this class resets; any other value, such as 5, only
        // updates agentDomainState. The state is synced without a prior merge, and mergeAttributes
        // takes none of these three fields from the stored copy.
        switch (state) {
            case "37":
            case "38":
            case "70":
            case "71":
            case "72":
            case "73":
                this.mmgrState = (int) userDomainState;
                break;
            case "1001":
            case "1002":
                this.farmSwitched = true;
                break;
        }

        this.agentDomainState = userDomainState;
        syncCache();
    }

    public boolean isFarmSwitched() {
        return farmSwitched;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public void injectLoggerContext() {
        LoggerContextInjector.injectSessionContext(this);
    }

    public void setVccSupervisorSessionId(String sessionId) {
        // Writes the map directly, with no merge or sync, so the value reaches the store only when
        // a later call syncs; a null id is wrapped and kept, which setAttribute would refuse.
        // setSupervisorReconnectTicket and setFarmId behave the same way.
        _attrs.put(VCC_SUPERVISOR_SESSION_ID_ATTR, new HashMapValue(sessionId));
    }

    public String getVccSupervisorSessionId() {
        return (String) getAttribute(VCC_SUPERVISOR_SESSION_ID_ATTR);
    }

    public void setAutoDetectedTimeZone(boolean autoDetectedTimeZone) {
        // Goes through setAttribute, so unlike the direct setters nearby it merges and syncs.
        setAttribute(VCC_USER_TIMEZONE_AUTODETECT_ATTR, autoDetectedTimeZone);
    }

    public boolean isAutoDetectedTimeZone() {
        Boolean attribute = (Boolean) getAttribute(VCC_USER_TIMEZONE_AUTODETECT_ATTR);
        // A missing attribute reads as false.
        return attribute == null ? false : attribute.booleanValue();
    }

    public void setSupervisorReconnectTicket(String ssoSupervisorToken) {
        _attrs.put(VCC_SSO_SUPERVISOR_TOKEN_ATTR, new HashMapValue(ssoSupervisorToken));
    }

    public String getSupervisorReconnectTicket() {
        return (String) getAttribute(VCC_SSO_SUPERVISOR_TOKEN_ATTR);
    }

    public void setFarmId(long farmId) {
        _attrs.put("farmId", new HashMapValue(farmId));
    }

    public Long getFarmId() {
        // setFarmId boxes its long to Long, so the cast holds for values stored there.
        return (Long) getAttribute("farmId");
    }
    public boolean isService2Service(){
        UserPrincipal u = getUser();
        // With no user this is false.
        return (u != null)? u.isService2Service() : false;
    }
}
