/*
 * Loads data-test-context.xml and works two stores from it. One is a hash-map store whose entries
 * disappear after their TTL. The other is a combo-key store, where entries are put under a first
 * and a second key and are read or removed as a group by the first key.
 */
package com.syratec.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.lifecycle.FrameworkTestContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Data stores built by InMemoryDataStoreFactory from the data area's context, a JVM-local
 * one and one kept in Aerospike (the in-memory stand-in behind AeroClient).
 */
public class DataStoreTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() {
        context = FrameworkTestContext.load("classpath:data-test-context.xml");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void hashMapStoreKeepsValuesForTheirTtl() throws Exception {
        IDataStore store = (IDataStore) context.getBean("testHashMapStore");
        store.put("kept", "first");
        store.put("removed", "second");
        assertEquals("first", store.get("kept"));
        // remove returns the value it took out, and a later get finds nothing.
        assertEquals("second", store.remove("removed"));
        assertNull(store.get("removed"));
        Thread.sleep(1500);
        // The kept entry is gone after 1500 ms, so the test relies on testHashMapStore's TTL being
        // shorter than that.
        assertNull(store.get("kept"));
    }

    @Test
    public void comboKeyEntriesAreFoundAndRemovedByTheirFirstKey() {
        IComboKeyDataStore store = (IComboKeyDataStore) context.getBean("testAerospikeStore");
        store.put("org-1", "a", 1);
        store.put("org-1", "b", 2);
        store.put("org-2", "a", 3);
        Map<String, Object> expected = new HashMap<>();
        expected.put("a", 1);
        expected.put("b", 2);
        assertEquals(expected, store.getAll("org-1"));
        // Only org-1's entries go: org-2's entry under the same second key "a" is still found
        // below.
        assertTrue(store.removeAll("org-1"));
        assertTrue(store.getAll("org-1").isEmpty());
        // The expected 3 is boxed to an Integer, so this passes only if the store gives the value
        // back as an Integer equal to 3.
        assertEquals(3, store.get("org-2", "a"));
    }
}
