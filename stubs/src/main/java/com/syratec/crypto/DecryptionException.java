/*
 * Stand-in for the in-house crypto library (com.syratec.crypto), which was never shipped with
 * these parts: a value could not be decrypted (bad key file, bad text or wrong key).
 */
package com.syratec.crypto;

public class DecryptionException extends Exception {

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
