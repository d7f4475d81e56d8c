/*
 * Tracks each session's login state in a data store keyed by token id, and answers a per-method
 * check driven by a database setting. When no state is stored, a read falls back to a default: VCC
 * users who are not anonymous get SELECT_STATION and everyone else gets WORKING. An update stores
 * the new state, or deletes the entry when the new state is SELECT_STATION, so the default applies
 * again. As a session listener it reloads the allowed-method list on every login and swaps it in
 * under the instance lock that exceptionOnMethod also takes.
 */
package com.syratec.core.agentstate;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.data.IDataStore;
import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.syratec.core.db.data.EntityType;
import com.syratec.core.lifecycle.ISessionListener;
import com.syratec.core.security.data.UserPrincipal;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgentStateService implements IAgentStateService, ISessionListener {
    private static final Logger logger = LogManager.getLogger(AgentStateService.class);

    @Resource(name = "sqlDataEntity")
    ISQLDataEntity sqlDataEntity;

    IDataStore loginStateStore;
    private Set<String> allowedFunctions = new HashSet<>();
    private boolean allAllowed;

    AgentStateService(IDataStore loginStateStore) {
        this.loginStateStore = loginStateStore;
    }

    @Override
    public LoginState getLoginState(UserPrincipal user) {
        // A missing entry means no state was ever stored for this token or it was removed.
        LoginState state = (LoginState) loginStateStore.get(user.getTokenId());
        if (state == null) {
            state = (user.isVcc() && !user.isAnnonymousUser() ? LoginState.SELECT_STATION : LoginState.WORKING);
        }
        // WORKING is the common case, so it is logged at TRACE and every other state at DEBUG.
        logger.log(state == LoginState.WORKING ? Level.TRACE : Level.DEBUG, "getLoginState: state={}", state);
        return state;
    }

    @Override
    public LoginState getLoginState() {
        return getLoginState(SessionHolder.getSession().getUser());
    }

    @Override
    public boolean updateLoginState(LoginState state) {
        Session session = SessionHolder.getSession();
        String tokenId = session.getTokenId();
        LoginState oldState = getLoginState(session.getUser());
        logger.debug("updateLoginState: state={}; oldState={}", state, oldState);

        if (state != oldState) {
            // SELECT_STATION is not stored but removed, relying on the read default; a VCC
            // non-anonymous user then reads SELECT_STATION, while any other user reads WORKING.
            if (state == LoginState.SELECT_STATION) {
                logger.debug("LoginState removed from " + loginStateStore.getName());
                loginStateStore.remove(tokenId);
            } else {
                logger.debug("Login state set to " + state + " into " + loginStateStore.getName());
                loginStateStore.put(tokenId, state);
            }
            logger.debug("updateLoginState: updated login state");
            // Returns true only when the new state differs from what getLoginState reported,
            // including a default state.
            return true;
        }
        logger.debug("LoginState not updated");
        return false;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public void onLogin(long timestamp, String username, String tokenId) {
        logger.info("onLogin timestamp:{} username:{} tokenId:{}", timestamp, username, tokenId);
        StringBuilder strValue = new StringBuilder();
        Query q = new Query.Builder()
                .entityType(EntityType.VCC_MAIN_CUST_REPLICA)
                .name("agentStateServiceSettingsLoader")
                .sql("select property_value from vcc_config where property_name like 'AgentStateService'").build();
        // The first column of each returned row is appended with no separator, so a value spread
        // over several rows is joined before the comma split.
        sqlDataEntity.select(q, null, data -> strValue.append(data.getString(1)));

        // StringUtils.split treats adjacent commas as one and yields an empty array for an empty
        // string, so "a,,b" gives [a, b] and no rows give no values.
        String[] values = StringUtils.split(strValue.toString(), ',');
        boolean allAllowed = false;
        Set<String> allowedFunctions = new HashSet<>();

        for (String value : values) {
            // _all_ turns the per-method check off entirely and is not itself added to the set.
            if (value.equals("_all_")) allAllowed = true;
            else allowedFunctions.add(value);
        }

        // Both values are built locally and replaced together under the lock, so exceptionOnMethod
        // never sees a new flag with an old set.
        synchronized (this) {
            this.allAllowed = allAllowed;
            this.allowedFunctions = allowedFunctions;
        }
    }

    @Override
    public void onBeforeLogout(long timestamp, String username, String tokenId) {
        logger.info("onBeforeLogout timestamp:{} username:{} tokenId:{}", timestamp, username, tokenId);
    }

    @Override
    public void onLogout(long timestamp, String username, String tokenId) {
        logger.info("onLogout timestamp:{} username:{} tokenId:{}", timestamp, username, tokenId);
    }

    @Override
    public boolean exceptionOnMethod(String methodName) {
        synchronized (this) {
            // Returns true for a method that is not allowed: with the setting "foo,bar", "foo"
            // gives false and "baz" gives true, and with "_all_" every name gives false. Before
            // the first login the set is empty and the flag false, so every name gives true.
            return !allAllowed && !allowedFunctions.contains(methodName);
        }
    }
}
