/*
 * Declares a throttling contract: throttle checks a key and may reject it with ThrottleException,
 * and decrementConcurrency takes policies keyed by string.
 */
package com.syratec.core.throttle.interfaces;

import com.syratec.core.throttle.ThrottleException;
import com.syratec.core.throttle.ThrottleKey;
import com.syratec.core.throttle.ThrottlePolicy;

import java.util.Map;

public interface IThrottleService
{
   void throttle( ThrottleKey key )
      throws ThrottleException;
   
   boolean decrementConcurrency( Map< String, ThrottlePolicy > policies );
}
