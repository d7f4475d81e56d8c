/*
 * Stand-in for the in-house infrastructure interfaces library (com.syratec.inf), which was never
 * shipped with these parts: the media an agent can handle.
 */
package com.syratec.inf.interfaces;

public enum MediaType {
    VOICE,
    VIDEO,
    CHAT,
    EMAIL,
    SOCIAL,
    CASE
}
