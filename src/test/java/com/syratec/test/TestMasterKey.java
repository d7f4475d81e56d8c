package com.syratec.test;

import com.syratec.crypto.util.AsymmetricCryptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Test helper: an RSA master key made for the test, its private half in a PEM file (path in
 * {@link #file}) as the program's key settings name it.
 */
public final class TestMasterKey {

    private final KeyPair keys;
    public final String file;

    public TestMasterKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        Path path = Files.createTempFile("master-key", ".pem");
        Files.write(path, ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
        file = path.toString();
    }

    /** Encrypts with the public half, as the configuration holds secrets. */
    public String encrypt(String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AsymmetricCryptor.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
