/*
 * Checks how EntityUtil decrypts a property. The context, the EntityUtil bean and a test key are
 * set up once for the class, and the private-key property is pointed at the key's file. Each test
 * then stores its own value under the same property name and reads it back through
 * getDecryptedProperty.
 */
package com.syratec.core.db;

import static org.junit.Assert.assertEquals;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.FrameworkTestContext;
import com.syratec.test.TestMasterKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * An encrypted property is handed out in plain text, decrypted with the private key named
 * by freedom.encryption.private.key.
 */
public class EntityUtilDecryptTest {

    private static TestMasterKey key;
    private static XmlWebApplicationContext context;
    private static EntityUtil entityUtil;

    @BeforeClass
    public static void start() throws Exception {
        key = new TestMasterKey();
        context = FrameworkTestContext.load();
        entityUtil = (EntityUtil) context.getBean("entityUtil");
        // This must be set before any getDecryptedProperty call. Both tests depend on it, since
        // start runs only once per class.
        entityUtil.setProperty("freedom.encryption.private.key", key.file);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void encryptedPropertyIsReturnedPlain() throws Exception {
        // Both tests write this property name, so each one sets its own value first instead of
        // relying on the order the tests run in.
        entityUtil.setProperty("rabbitmq.encryptedPassword", key.encrypt("s3cret"));

        assertEquals("s3cret", entityUtil.getDecryptedProperty("rabbitmq.encryptedPassword"));
    }

    @Test(expected = F9RuntimeException.class)
    public void propertyThatIsNotCipherTextFails() {
        entityUtil.setProperty("rabbitmq.encryptedPassword", "plain-password");

        entityUtil.getDecryptedProperty("rabbitmq.encryptedPassword");
    }
}
