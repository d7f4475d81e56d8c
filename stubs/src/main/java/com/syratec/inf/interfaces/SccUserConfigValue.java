/*
 * Stand-in for the in-house infrastructure interfaces library (com.syratec.inf), which was never
 * shipped with these parts: a user's per-media settings. These parts only build the default value
 * and switch media on, so the stand-in keeps just that: every medium starts disabled, and none is
 * in ACD mode or allows more than 0 items at a time.
 */
package com.syratec.inf.interfaces;

import java.util.EnumSet;
import java.util.Set;

public class SccUserConfigValue {

    private final Set<MediaType> enabled = EnumSet.noneOf(MediaType.class);

    public void setMediaEnabled(MediaType media, boolean value) {
        if (value) {
            enabled.add(media);
        } else {
            enabled.remove(media);
        }
    }

    public boolean isMediaEnabled(MediaType media) {
        return enabled.contains(media);
    }

    public boolean isMediaInAcdMode(MediaType media) {
        return false;
    }

    public int getMaxAllowed(MediaType media) {
        return 0;
    }
}
