/*
 * Registry in which data stores are registered and looked up by name.
 */
package com.syratec.core.data;

public interface IDataStoreManager {

    IDataStore getDataStore(String name);

    void addDataStore(IDataStore store);

}
