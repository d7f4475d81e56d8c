package com.syratec.core.data;

import javax.annotation.PostConstruct;

/**
 * Factory class used from spring application context to create several generally used "platform" ready made JVM local
 * data stores.
 *
 */
public class PlatformDataStoreFactory extends InMemoryDataStoreFactory {

    // arbitrary defaults map for variety of stores
    // expectation is that consuming applications will override value of this if they need more platform data stores
    @Override
    @PostConstruct
    public void init() {
        // Runs once after injection through @PostConstruct and replaces the parent init so the
        // platform defaults map name is used.
        populateDefaults("platformDataStoreDefaultsMap");
    }
}
