/*
 * Keeps the cached metadata of Spring SAML's caching manager in step with SAML entity data read
 * through SecurityService. When the settings are injected, it adds one locally hosted service
 * provider for each configured entry. After that, registerProvider adds identity providers on
 * demand under a lock obtained for the entity id: it creates a database-backed provider for an
 * unknown entity id, re-reads one that reports itself outdated, or leaves a current one alone.
 * Each change is followed by refreshMetadata so the manager's cache is rebuilt. Both provider
 * classes use the static logMetadata helper to dump the documents they generate at debug level.
 */
package com.syratec.core.security.service.saml;

import com.syratec.core.security.service.SecurityService;
import com.syratec.core.throttle.concurrency.SynchronizeManager;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.LockUtils;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.logging.ILogger;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Resource;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.opensaml.saml2.metadata.provider.BaseMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.BasicParserPool;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.w3c.dom.Document;

/**
 * This metadata manager differs from default implementation by using a {@link Five9DatabaseMetadataProvider}
 * to load IDP providers from database.
 */
public class Five9DatabaseMetadataManager extends CachingMetadataManager {
    private static final Logger LOG = Logger.getLogger(Five9DatabaseMetadataManager.class);

    private final SecurityService securityService;
    private Five9SAMLSettings samlSettings;
    /**
     * Set only after SP metadata has been added from a non-empty entry list; an empty list leaves
     * it false, so a later settings injection tries again.
     */
    private boolean spMetadataInitialized = false;

    /**
     * Supplies the lock used by registerProvider. Because it is field-injected, it is not
     * available inside the constructor.
     */
    @Resource(name = "synchronizeManager")
    private SynchronizeManager synchronizeManager;

    /**
     * Setter injection doubles as the start-up hook: SP providers are added as soon as the
     * settings arrive, using the securityService that the constructor has already set.
     */
    @Resource(name = "samlSettings")
    public void setSamlSettings(Five9SAMLSettings samlSettings) {
        this.samlSettings = samlSettings;
        initSPMetadata();
    }

    Five9DatabaseMetadataManager(SecurityService securityService) throws MetadataProviderException {
        // The manager starts with no providers; service providers and identity providers are all
        // added afterwards through addMetadataProvider.
        super(new ArrayList<>());
        this.securityService = securityService;
        setRefreshCheckInterval(-1); // disable auto-refresh
    }

    private void initSPMetadata() {
        LOG.debug("initSPMetadata()");

        if (spMetadataInitialized) {
            LOG.debug("Service provider metadata already initialized");
            return;
        }

        Collection<ServiceProviderEntry> entries = samlSettings.getServiceProviderEntries();
        if ((entries != null) && !entries.isEmpty()) {
            for (ServiceProviderEntry entry : entries) {
                addSPMetadata(entry.getName());
            }
            // The cache is rebuilt once after all aliases are added rather than once per alias,
            // and this happens even if some aliases failed inside addSPMetadata.
            refreshMetadata();
            spMetadataInitialized = true;
        }
        else {
            LOG.info("No service provider entry to add");
        }
    }

    private void addSPMetadata(String aliasName) {
        try {
            LOG.info("Adding service provider metadata with aliasName=" + aliasName);
            // Each alias gets its own provider, whose document is built lazily from the client URL
            // and the alias name.
            Five9DatabaseServiceMetadataProvider f9provider = new Five9DatabaseServiceMetadataProvider(securityService, aliasName);
            f9provider.setRequireValidMetadata(true);
            f9provider.setParserPool(new BasicParserPool());
            f9provider.initialize();

            ExtendedMetadata extMetadata = new ExtendedMetadata();
            // Marking the metadata as local and giving it the alias makes this entity a hosted
            // service provider that can be selected by that alias.
            extMetadata.setLocal(true);
            extMetadata.setAlias(aliasName);

            ExtendedMetadataDelegate extDelegate = new ExtendedMetadataDelegate(f9provider, extMetadata);
            // The generated documents carry no signature, so the trust check is turned off for
            // this delegate.
            extDelegate.setMetadataTrustCheck(false);

            addMetadataProvider(extDelegate);
        } catch (Exception e) {
            LOG.error("Failed to initialize service provider metadata", e);
        }
    }

    public void registerProvider(String entityId) throws MetadataProviderException {

        // lockOrThrow sits before the try block, so the unlock in finally runs only once the lock
        // is actually held; if acquiring fails, the exception leaves without an unlock.
        IF9Lock lock = synchronizeManager.getOrgLocalLock(entityId, "entity-id-idp", LocalLockType.GENERIC);
        LockUtils.lockOrThrow(lock);

        try {
            LOG.info("Register provider for entity id: " + entityId);
            Five9DatabaseMetadataProvider existingProvider = getMetadataProviderByEntityId(entityId);
            if (existingProvider == null) {
                LOG.info("Adding identity provider for entity id: " + entityId);
                MetadataProvider f9provider = createMetadataProvider(entityId);
                LOG.info("Adding identity provider: " + f9provider);
                addMetadataProvider(f9provider);
                // Rebuilds the manager's cache so the newly added entity becomes visible to
                // metadata lookups.
                refreshMetadata();
            } else if (existingProvider.isOutdated()) {
                LOG.info("Identity provider is outdated: " + existingProvider);
                // Re-reads the settings in place. On failure the provider clears its metadata, and
                // the exception reaches the MetadataProviderException branch below.
                existingProvider.refreshMetadata();
                // Observers are notified of the changed provider before the manager rebuilds its
                // own cache.
                emitChangeEvent();
                refreshMetadata();
            } else {
                LOG.info("Identity provider exists: " + existingProvider);
            }
        } catch (MetadataProviderException mpe) {
            LOG.error("Failed to register provider for (" + entityId + "): " + mpe);
            throw mpe;
        } catch (Exception e) {
            LOG.error("Failed to register provider for (" + entityId + "): " + e);
            throw new MetadataProviderException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Searches for a provider in the available providers by entity id.
     *
     * @param entityId entity id to search for.
     *
     * @return provider with provided entity id or null if not found.
     */
    private Five9DatabaseMetadataProvider getMetadataProviderByEntityId(String entityId) {
        // Only delegates that wrap the database-backed IdP provider are compared, so service
        // provider delegates are skipped. The first match is returned.
        for (ExtendedMetadataDelegate extDelegate : getAvailableProviders()) {
            MetadataProvider provider = extDelegate.getDelegate();
            if (provider instanceof Five9DatabaseMetadataProvider) {
                Five9DatabaseMetadataProvider f9Provider = (Five9DatabaseMetadataProvider) provider;
                if (entityId.equals(f9Provider.getEntityId())) {
                    return f9Provider;
                }
            }
        }
        return null;
    }

    /**
     * Creates new metadata provider for the entity.
     *
     * @param entityId entity for which we create a new metadata provider.
     *
     * @return new metadata provider.
     *
     * @throws MetadataProviderException in case something went wrong.
     */
    private MetadataProvider createMetadataProvider(String entityId) throws MetadataProviderException {
        Five9DatabaseMetadataProvider f9provider = new Five9DatabaseMetadataProvider(securityService, entityId);
        f9provider.setRequireValidMetadata(true);
        f9provider.setParserPool(new BasicParserPool());

        try {
            // initialize runs doInitialization, which loads the document from the database right
            // away, so a failing entity is reported here rather than on first use.
            f9provider.initialize();
        } catch (MetadataProviderException mpe) {
            LOG.error("Failed to initialize provider for (" + entityId + "): " + mpe);
            // The provider has not been added to the manager yet, so it is destroyed here before
            // the original exception is rethrown.
            safelyDestroyMetadataProvider(f9provider);
            throw mpe;
        }

        return f9provider;
    }

    /**
     * Destroys provider if it is a Base Metadata Provider.
     *
     * @param provider provider to destroy.
     */
    private void safelyDestroyMetadataProvider(MetadataProvider provider) {
        // Errors from destroy are only logged, so they cannot replace the initialization error
        // that the caller rethrows.
        try {
            if (provider instanceof BaseMetadataProvider) {
                ((BaseMetadataProvider)provider).destroy();
            }
        } catch (Exception e) {
            LOG.warn("Failed to destroy provider: " + e);
        }
    }



    /**
     * Log metadata document.
     *
     * @param logger logger to log.
     * @param doc xml document to log as a string (if logger's debug log is enabled).
     */
    static void logMetadata(ILogger logger, Document doc) {
        // The debug check comes first so the document is serialized to a string only when it will
        // actually be logged. Transformation errors are logged as errors, not thrown.
        if (logger.isDebugEnabled()) {
            try {
                DOMSource domSource = new DOMSource(doc);
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.transform(domSource, result);
                logger.debug(writer.toString());
            } catch (TransformerException e) {
                logger.error(e.toString());
            }
        }
    }

}
