package com.syratec.svc.features;

import static org.junit.Assert.assertEquals;

import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.svc.features.helper.FeatureFlagsHelper;
import com.syratec.svc.features.interfaces.IFeatureManager;
import com.syratec.test.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A flag read through FeatureFlagsHelper comes from the feature manager, which finds its SDK key in
 * this cluster's properties and its flags in the stand-in's flag file; a flag the file lacks gets the
 * helper's default.
 */
public class FeatureFlagsTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        // the SDK key is a property of this server's cluster (farm.clusterId=1)
        TestDatabase.execute("REPLACE INTO cluster_properties (cluster_id, subsystem, name, value) VALUES (?, ?, ?, ?)",
                1, "LAUNCH_DARKLY_GROUP", "launch_darkly.sdk_key", "local-file-sdk-key");
        context = FrameworkTestContext.load("classpath:features-test-context.xml");
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        TestDatabase.execute("DELETE FROM cluster_properties WHERE cluster_id = ? AND subsystem = ? AND name = ?",
                1, "LAUNCH_DARKLY_GROUP", "launch_darkly.sdk_key");
    }

    @Test
    public void flagComesFromTheFlagFileOrTheDefault() {
        IFeatureManager featureManager = (IFeatureManager) context.getBean("featureManager");

        assertEquals(IFeatureManager.CorsCheckValue.CorsEnabled, FeatureFlagsHelper.checkFeature(
                IFeatureManager.ENABLED_CORS_CHECKS, null, featureManager, IFeatureManager.FeatureType.Number));
        assertEquals(false, FeatureFlagsHelper.checkFeature(
                IFeatureManager.DISABLED_HEAP_FEATURE, null, featureManager, IFeatureManager.FeatureType.Boolean));
    }
}
