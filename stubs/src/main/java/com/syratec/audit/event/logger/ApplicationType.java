/*
 * Stand-in for the in-house audit library (com.syratec.audit), which was never shipped with these
 * parts: the application an audited action came through.
 */
package com.syratec.audit.event.logger;

public enum ApplicationType {
    FREEDOM
}
