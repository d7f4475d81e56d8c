/*
 * Enumerates the login states stored per session under its token id.
 */
package com.syratec.core.agentstate;

public enum LoginState {
    SELECT_STATION, ACCEPT_NOTICE, SELECT_SKILLS, WORKING, RELOGIN, SPECIFY_CLIENT_TIMEZONE;
}
