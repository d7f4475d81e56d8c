package com.syratec.core.throttle;

/**
 * Element type of the management listing of throttled services. That listing is not implemented
 * (getThrottledServices always throws), so no member of this type is read anywhere.
 */
public class ThrottleServiceInfo {

}
