package com.syratec.core.db;

import static org.junit.Assert.assertEquals;

import com.syratec.core.excp.F9RuntimeException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An encrypted property is handed out in plain text, decrypted with the private key named
 * by freedom.encryption.private.key.
 */
public class EntityUtilDecryptTest {

    private static KeyPair keys;
    private static Path keyFile;

    @BeforeClass
    public static void makeKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        keyFile = Files.createTempFile("master-key", ".pem");
        Files.write(keyFile, ("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static EntityUtil entityUtil() {
        EntityUtil entityUtil = new EntityUtil();
        entityUtil.loadProperties();
        entityUtil.setProperty("freedom.encryption.private.key", keyFile.toString());
        return entityUtil;
    }

    @Test
    public void encryptedPropertyIsReturnedPlain() throws Exception {
        EntityUtil entityUtil = entityUtil();
        entityUtil.setProperty("rabbitmq.encryptedPassword", encrypt("s3cret"));

        assertEquals("s3cret", entityUtil.getDecryptedProperty("rabbitmq.encryptedPassword"));
    }

    @Test(expected = F9RuntimeException.class)
    public void propertyThatIsNotCipherTextFails() {
        EntityUtil entityUtil = entityUtil();
        entityUtil.setProperty("rabbitmq.encryptedPassword", "plain-password");

        entityUtil.getDecryptedProperty("rabbitmq.encryptedPassword");
    }
}
