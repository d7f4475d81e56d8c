package com.syratec.core.ssl;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class implements a {@link X509TrustManager} wrapper that is capable of reloading the original X509TrustManager.
 * <br>
 * Implementation summary:
 * <li>This class implements the {@link X509TrustManager} and it can be used in any scenario where X509TrustManager is needed.
 * <li>Inner @{link{@link X509TrustManager}} instance must be obtained by {@link #reloadTrustManager()} method with constructor call.
 * <li>All calls to trust manager are done over this class so it is possible to define specific reload logic in Interface implementation methods.
 * <li>The failed check of trusted certificate on server or client causes trustStore file reload by {@link #secureReloadTrustManager()} call.
 * <li>If trustStore file has any modification then {@link #timeStoreModified} value is updated.
 */
public class ReloadableX509TrustManager implements X509TrustManager {

    private final static ILogger log = Log4jLogger.build(ReloadableX509TrustManager.class);

    /**
     * A failing check can start at most one reload per 30,000 ms window, measured from
     * lastReloadTS.
     */
    private final static int RELOAD_TIME_DELAY = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * A check that finds another thread reloading waits at most 1,000 ms for it, then retries
     * once.
     */
    private final static int RELOAD_TIME_WAIT = (int) TimeUnit.SECONDS.toMillis(1);

    private final String trustStorePath;
    private long timeStoreModified;
    /**
     * Volatile so that a manager swapped in by one thread's reload is seen by checks running on
     * other threads.
     */
    private volatile X509TrustManager trustManager;
    private volatile long lastReloadTS = 0;
    /**
     * Lets only one thread reload at a time, and also serves as the monitor for the wait and
     * notifyAll.
     */
    private AtomicBoolean reloadStarted = new AtomicBoolean(false);

    private interface CertTrustChecker {

        void check() throws CertificateException;
    }

    /**
     * Constructor: Initializing {@link #timeStoreModified} etc.
     *
     * @param tspath - trustStore file path.
     * @throws NoSuchAlgorithmException might be thrown while X509TrustManager instance creation.
     */
    public ReloadableX509TrustManager(final String tspath) throws NoSuchAlgorithmException {
        trustStorePath = tspath;
        // The trust manager is loaded before the modification time is recorded, so a later reload
        // happens only if the file changes after construction.
        reloadTrustManager();
        updateStoreModificarionTime();
    }

    /**
     * Extends to the original method and checks the clients from client store (if it is accessible).
     *
     * @param certs    - client certs
     * @param authType - authentication type
     * @throws CertificateException - thrown exception in case if check was failed
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] certs,
                                   final String authType)
            throws CertificateException {
        checkCertTrustedWithReload(() -> trustManager.checkClientTrusted(certs, authType));
    }

    /**
     * Extends to the original method and checks the servers from server store (if it is accessible).
     *
     * @param certs    - server certs
     * @param authType - authentication type
     * @throws CertificateException - thrown exception in case if check was failed
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] certs,
                                   final String authType)
            throws CertificateException {
        checkCertTrustedWithReload(() -> trustManager.checkServerTrusted(certs, authType));
    }

    /**
     * The check runs at most twice. The retry happens after this thread reloads, or after waiting
     * on another thread's reload; otherwise the first failure is rethrown.
     */
    private void checkCertTrustedWithReload(final CertTrustChecker trustChecker) throws CertificateException {
        try {
            trustChecker.check();
        } catch (final CertificateException cx) {
            log.error("Failed to check trusted certificate", cx);
            if (secureReloadTrustManager()) {
                trustChecker.check();
            } else if (reloadStarted.get()) {
                synchronized (reloadStarted) {
                    try {
                        // Checked again under the monitor because the reload may finish and notify
                        // before this block is entered, which would cost the full wait.
                        if (reloadStarted.get()) {
                            reloadStarted.wait(RELOAD_TIME_WAIT);
                        }
                    } catch (InterruptedException intEx) {
                        log.warn("Timeout to wait until trust manager is reloaded", intEx);
                        Thread.currentThread().interrupt();
                        // An interrupted wait gives up and rethrows the original certificate
                        // failure.
                        throw cx;
                    }
                }
                trustChecker.check();
            } else {
                throw cx;
            }
        }
    }

    /**
     * @return array of X509Certificate of the certificate authorities trusted by this trust manager.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    /**
     * This method reloads the trust manager in case if trust store has modification since last time.
     *
     * @return true in case if Trust store has been reloaded otherwise false.
     */
    private boolean secureReloadTrustManager() {
        // lastReloadTS starts at 0, so the first failure after construction always gets past this
        // test.
        if (System.currentTimeMillis() - lastReloadTS < RELOAD_TIME_DELAY) {
            return false;
        } else if (reloadStarted.compareAndSet(false, true)) {
            // Set before the file is examined, so an attempt that finds the file unchanged still
            // opens a new 30 s window.
            lastReloadTS = System.currentTimeMillis();
            try {
                if (updateStoreModificarionTime()) {
                    reloadTrustManager();
                    return true;
                } else {
                    return false;
                }
            } catch (NoSuchAlgorithmException ex) {
                log.error("Failed to secure reload trustManager", ex);
                return false;
            } finally {
                // The flag is reset and waiters are woken on every exit path, including failure.
                synchronized (reloadStarted) {
                    reloadStarted.set(false);
                    reloadStarted.notifyAll();
                }
            }
        } else {
            return false;
        }
    }

    /**
     * This method updates the modification time of trust store file.
     *
     * @return True if update of modification time has been done (different from previous) otherwise false.
     */
    private boolean updateStoreModificarionTime() {
        // Any difference counts as a change, including an older time. On a read failure this
        // returns false and leaves the stored time as it was.
        try {
            FileTime time = Files.getLastModifiedTime(Paths.get(trustStorePath));
            long timeModification = time.toMillis();
            if (timeModification == timeStoreModified) {
                return false;
            } else {
                timeStoreModified = timeModification;
                return true;
            }
        } catch (IOException | SecurityException | InvalidPathException ex) {
            log.error("Failed to get trust store modification time", ex);
        }
        return false;
    }

    /**
     * This is the internal method that reloads the default X509TrustManager.
     *
     * @throws NoSuchAlgorithmException if any of needed algorithm can't be found. Probably false configuration.
     */
    private void reloadTrustManager() throws NoSuchAlgorithmException {
        log.info("reload truststore is called");
        try (final InputStream in = Files.newInputStream(Paths.get(trustStorePath))) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // No password is given, so the store is read without an integrity check.
            keyStore.load(in, null);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The first X509TrustManager from the factory is used; returning skips the final
            // throw.
            for (TrustManager tm : trustManagers) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager)tm;
                    return;
                }
            }
        } catch (InvalidPathException pathEx) {
            log.error("Failed to get path to trust storage", pathEx);
        } catch (IOException ioEx) {
            log.error("Failed to read out the trust store file", ioEx);
        } catch (CertificateException | KeyStoreException ex) {
            log.error("Failed to reload trustManager", ex);
        }
        // Every read or parse failure also ends here, so the caller sees only
        // NoSuchAlgorithmException and the previous trustManager stays in use.
        throw new NoSuchAlgorithmException("X509TrustManager is not found in TrustManagerFactory");
    }
}
