/*
 * Creates the local lock factory from the core farm manager through FactoryProvider. It passes the
 * injected current cluster role and a shutdown runner that can take a shutdown action. The cluster
 * role is the only argument the distributed producer does not pass.
 */
package com.syratec.core.throttle.concurrency;

import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.syratec.foundation.lock.FactoryProvider;
import com.syratec.foundation.lock.local.ILocalLockFactory;

import javax.annotation.Resource;

public class LocalLockFactoryProducer {
    @Resource(name = "localLockFactoryShutdownRunner")
    private ShutdownRunner localLockFactoryShutdownRunner;
    @Resource
    private F9CoreFarmManager coreFarmManager;
    @Resource(name = "currentClusterRole")
    private ClusterRole currentClusterRole;

    public ILocalLockFactory create() {
        FactoryProvider factoryProvider = new FactoryProvider(coreFarmManager);
        return factoryProvider.createLocalLockFactory(currentClusterRole, localLockFactoryShutdownRunner);
    }
}
