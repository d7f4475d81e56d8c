package com.syratec.core.security;

/**
 * Intended for customization of domain security event processing.
 * Use when specific logic is required upon events occurring within FreedomExperience.
 */
public interface ISecurityEventListener {
    /**
     * Called upon login {@link com.syratec.core.security.SecurityEventType type} of activity
     * @param message that #{@link com.syratec.core.security.ISecurityEventListener listener} need to
     * process
     */
    void onLogin(ISecurityEventMessage message);

    /**
     * Called before logout {@link com.syratec.core.security.SecurityEventType type} of activity
     * @param message that #{@link com.syratec.core.security.ISecurityEventListener listener} need to
     * process
     */
    void onBeforeLogout(ISecurityEventMessage message);

    /**
     * Called upon logout {@link com.syratec.core.security.SecurityEventType type} of activity
     * @param message that #{@link com.syratec.core.security.ISecurityEventListener listener} need to
     * process
     */
    void onLogout(ISecurityEventMessage message);

    /**
     * Called upon logout from another dc {@link com.syratec.core.security.SecurityEventType type} of activity
     * @param message that #{@link com.syratec.core.security.ISecurityEventListener listener} need to
     * process
     */

    void onLogoutFromAnotherDC(ISecurityEventMessage message);

    /**
     * Listeners will be notified of events in descending order by priority
     * starting with the highest priority (j.u.Collections.reverseOrder() for priority ints)
     * @return priority of the listener
     */
    public int getPriority();

    /**
     * Listeners who must have the ability to expect confirmation of successful processing must be synchronous.
     * @return if the listener will be notified synchronously
     */
    public boolean isSynchronous();
}
