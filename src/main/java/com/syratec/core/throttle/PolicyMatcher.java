/*
 * Lists the two matching modes, ANY and ALL, that a policy chain can use.
 */
package com.syratec.core.throttle;

public enum PolicyMatcher {
	
	ANY, ALL

}
