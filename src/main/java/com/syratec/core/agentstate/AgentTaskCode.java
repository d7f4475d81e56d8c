/*
 * Enumerates agent task codes for parked, callback, voicemail and other calls.
 */
package com.syratec.core.agentstate;

public enum AgentTaskCode {
    PARKED_CALL,
    QUEUE_CALLBACK,
    SKILL_VOICEMAIL,
    ACTIVE_CALL, PREVIEW_CALL, ECHO_CALL
}
