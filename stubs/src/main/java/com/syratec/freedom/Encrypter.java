/*
 * Stand-in for the in-house library com.syratec.freedom, which was never shipped with these
 * parts: decrypts stored secrets with the master key, named like the other master-key readers do
 * by the system property freedom.crypto.master-key (default: the class-path resource
 * master-keys/master-key-dev.pem). The format is AsymmetricCryptor's. A value that can't be
 * decrypted throws IllegalStateException.
 */
package com.syratec.freedom;

import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.util.AsymmetricCryptor;

public final class Encrypter {

    private Encrypter() {
    }

    public static String decrypt(String encrypted) {
        String keyFilename = System.getProperty("freedom.crypto.master-key", "resource://master-keys/master-key-dev.pem");
        try {
            return AsymmetricCryptor.decryptString(encrypted, keyFilename);
        }
        catch (DecryptionException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
