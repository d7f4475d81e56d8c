/*
 * Checks that the id registry keeps handing out strictly increasing ids for one entity name on a
 * freshly loaded schema. A name made per run from System.nanoTime keeps this run's counter apart
 * from earlier runs. The loop compares each id with the one before it.
 */
package com.syratec.core.db.id;

import static org.junit.Assert.assertTrue;

import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.test.TestDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Ids handed out by EntityIdFactoryRegistry from blocks reserved in the "id" table.
 */
public class EntityIdTest {

    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.loadSchema();
        context = FrameworkTestContext.load();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void idsIncreaseAcrossReservedBlocks() {
        EntityIdFactoryRegistry registry = (EntityIdFactoryRegistry) context.getBean("entityIdFactoryRegistry");
        String name = "testEntity" + System.nanoTime();
        // Starting at 0 means the first id must be positive.
        long previous = 0;
        // 25 ids span three blocks of IdHolder.ID_RESERVATION_INCREMENT
        for (int i = 0; i < 25; i++) {
            long id = registry.getIdFor(name);
            assertTrue(id + " after " + previous, id > previous);
            previous = id;
        }
    }
}
