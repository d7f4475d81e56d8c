/*
 * Declares login-state reads and updates for a user or the current session, plus a method-name
 * check.
 */
package com.syratec.core.agentstate;

import com.syratec.core.security.data.UserPrincipal;

public interface IAgentStateService {

    LoginState getLoginState(UserPrincipal user);

    LoginState getLoginState();

    boolean updateLoginState(LoginState state);

    boolean exceptionOnMethod(String methodName);
}
