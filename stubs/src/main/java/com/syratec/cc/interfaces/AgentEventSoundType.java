/*
 * Stand-in for the in-house contact-center interfaces library (com.syratec.cc), which was never
 * shipped with these parts: the agent events that can have a sound.
 */
package com.syratec.cc.interfaces;

public enum AgentEventSoundType {
    INCOMING_CALL,
    INCOMING_VM,
    REMINDER
}
