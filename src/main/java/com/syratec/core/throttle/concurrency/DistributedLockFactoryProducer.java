/*
 * Creates the distributed lock factory from the core farm manager through FactoryProvider. It
 * hands over the injected shutdown runner, which as a Consumer of Runnable can take a shutdown
 * action. Each call to create builds a new FactoryProvider.
 */
package com.syratec.core.throttle.concurrency;

import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.lock.FactoryProvider;
import com.syratec.foundation.lock.distributed.IDistributedLockFactory;

import javax.annotation.Resource;

public class DistributedLockFactoryProducer {
    @Resource(name = "distributedLockFactoryShutdownRunner")
    private ShutdownRunner distributedLockFactoryShutdownRunner;
    @Resource
    private F9CoreFarmManager coreFarmManager;

    public IDistributedLockFactory create() {
        FactoryProvider factoryProvider = new FactoryProvider(coreFarmManager);
        return factoryProvider.createDistributedLockFactory(distributedLockFactoryShutdownRunner);
    }
}
