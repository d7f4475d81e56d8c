/*
 * Stand-in for the feature-flag SaaS, which can't be reached here: the project's feature manager,
 * with the real SDK client built on the SDK's file data source (flags read from a local JSON/YAML
 * flag file) and analytics events off, so no call leaves this machine.
 */
package com.syratec.standin.features;

import com.launchdarkly.client.Components;
import com.launchdarkly.client.LDClient;
import com.launchdarkly.client.LDClientInterface;
import com.launchdarkly.client.LDConfig;
import com.launchdarkly.client.integrations.FileData;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.svc.features.impl.LaunchDarklyFeatureManager;

import java.io.IOException;

import org.springframework.core.io.Resource;

public class LocalFileFeatureManager extends LaunchDarklyFeatureManager {

    /**
     * The flag file, e.g. "classpath:features/flags.json"; it must be a plain file, not inside a jar.
     */
    private Resource flagFile;

    public void setFlagFile(Resource flagFile) {
        this.flagFile = flagFile;
    }

    @Override
    protected LDClientInterface makeLDClient(String sdkKey) {
        LDConfig config;
        try {
            config = new LDConfig.Builder()
                .dataSource(FileData.dataSource().filePaths(flagFile.getFile().toPath()))
                .events(Components.noEvents())
                .build();
        } catch (IOException e) {
            throw new F9RuntimeException(e);
        }
        return new LDClient(sdkKey, config);
    }
}
