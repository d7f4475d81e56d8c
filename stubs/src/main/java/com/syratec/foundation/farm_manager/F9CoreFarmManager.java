/*
 * Stand-in for the in-house foundation library (com.syratec.foundation), which was never shipped
 * with these parts: the farm manager of this host. It holds the embedded Hazelcast member through
 * which the hosts of the farm share state such as distributed locks.
 */
package com.syratec.foundation.farm_manager;

import com.hazelcast.core.HazelcastInstance;

public class F9CoreFarmManager {

    private final HazelcastInstance hazelcastInstance;

    public F9CoreFarmManager(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }
}
