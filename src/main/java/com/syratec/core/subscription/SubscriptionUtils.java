/*
 * Expiry test shared by subscriptions.
 */
package com.syratec.core.subscription;

public final class SubscriptionUtils {

    public static boolean isSubscriptionExpired(SubscriptionData data, long now) {
        // Missing data, parameters or DURATION all count as expired.
        if (data == null || data.getParameters() == null || data.getParameters().get(SubscriptionParameter.DURATION) == null){
            return true;
        }

        Long duration = (Long) data.getParameters().get(SubscriptionParameter.DURATION);
        // Strictly before now, so start 1000 with duration 500 is still live at 1500 and expired
        // from 1501.
        return (data.getTimestamp() + duration) < now;
    }

}
