/*
 * Stand-in for the in-house crypto library (com.syratec.crypto), which was never shipped with
 * these parts: decrypts values encrypted with the public half of an RSA key pair. An encrypted
 * value is the Base64 text of the RSA cipher text made with javax.crypto's
 * "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" over the UTF-8 bytes of the plain value. The key file
 * holds the private key as PEM ("-----BEGIN PRIVATE KEY-----", PKCS#8); it is a file path, or
 * "resource://path" for a class-path resource.
 */
package com.syratec.crypto.util;

import com.syratec.crypto.DecryptionException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public final class AsymmetricCryptor {

    public static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private static final String RESOURCE_PREFIX = "resource://";

    private AsymmetricCryptor() {
    }

    public static String decryptString(String encrypted, String keyFilename) throws DecryptionException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, readPrivateKey(keyFilename));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted));
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            throw new DecryptionException("Unable to decrypt with key " + keyFilename, e);
        }
    }

    private static PrivateKey readPrivateKey(String keyFilename) throws Exception {
        String pem = new String(readKeyFile(keyFilename), StandardCharsets.US_ASCII);
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static byte[] readKeyFile(String keyFilename) throws IOException {
        if (!keyFilename.startsWith(RESOURCE_PREFIX)) {
            return Files.readAllBytes(Paths.get(keyFilename));
        }
        String resource = keyFilename.substring(RESOURCE_PREFIX.length());
        try (InputStream in = AsymmetricCryptor.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("No class-path resource " + resource);
            }
            return in.readAllBytes();
        }
    }
}
