/*
 * Supplies OpenSAML with the metadata of one locally hosted SAML service provider, identified by
 * an alias name. The document is built on the first doGetMetadata call from the client URL
 * returned by SecurityService. An XML template gets its entity id and HTTP-POST assertion consumer
 * location filled from that URL and the alias, and is then unmarshalled, filtered and kept. Later
 * calls return the kept object without rebuilding it.
 */
package com.syratec.core.security.service.saml;

import com.syratec.core.security.service.SecurityService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This metadata provider generates the service provider metadata document from the Five9 client URL.
 */
public class Five9DatabaseServiceMetadataProvider extends AbstractMetadataProvider {
    private static final ILogger LOG = Log4jLogger.build(Five9DatabaseServiceMetadataProvider.class);
    /**
     * The placeholders are empty attributes: generateMetadata writes entityID and the consumer
     * Location, while the signing flags, binding and index stay fixed.
     */
    private static final String METADATA_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                    "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\"\r\n" +
                    "entityID=\"\">\r\n" +
                    "<md:SPSSODescriptor AuthnRequestsSigned=\"false\"\r\n" +
                    "WantAssertionsSigned=\"true\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\r\n" +
                    "<md:AssertionConsumerService\r\n" +
                    "Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"\"\r\n" +
                    "index=\"0\" isDefault=\"true\" />\r\n" +
                    "</md:SPSSODescriptor>\r\n" +
                    "</md:EntityDescriptor>\r\n";

    private static final String ENTITY_ID = "/appsvcs/saml/metadata/alias/";
    private static final String ACS_ALIAS = "/appsvcs/saml/SSO/alias/";
    private static final String HTTPS = "https://";

    private static final String ENTITY_DESCRIPTOR_TAG = "md:EntityDescriptor";
    private static final String ASSERTION_SERVICE_TAG = "md:AssertionConsumerService";
    private static final String ENTITY_ID_TAG = "entityID";
    private static final String LOCATION_TAG = "Location";

    /**
     * Built lazily and then cached for the provider's lifetime. It stays null after a failed
     * build, so the next call tries again.
     */
    private XMLObject metadata;
    private final SecurityService securityService;
    private final String aliasName;

    public Five9DatabaseServiceMetadataProvider(SecurityService securityService, String aliasName) {
        this.securityService = securityService;
        this.aliasName = aliasName;
    }

    @Override
    protected XMLObject doGetMetadata() throws MetadataProviderException {
        LOG.trace("doGetMetadata()");
        if (metadata == null) {
            try {
                LOG.info("doGetMetadata for service");
                String apiURL = securityService.getFive9ClientURL();
                Document doc = generateMetadata(apiURL);
                Five9DatabaseMetadataManager.logMetadata(LOG, doc);

                Element metadataRoot = doc.getDocumentElement();
                Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(metadataRoot);
                final XMLObject metadataTemp = unmarshaller.unmarshall(metadataRoot);
                filterMetadata(metadataTemp);
                releaseMetadataDOM(metadataTemp);
                // Assigned only after filtering and DOM release have both succeeded.
                metadata = metadataTemp;
            } catch (Exception e) {
                LOG.error("Failed to get metadata for aliasName '" + aliasName + "'", e);
                throw new MetadataProviderException(e);
            }
        }
        return LOG.traceExit("doGetMetadata returns '<>'", metadata);
    }

    private Document generateMetadata(String apiURL) throws XMLParserException {
        LOG.trace("generateMetadata(apiURL='<>')", apiURL);
        LOG.info("generateMetadata({})", apiURL);

        BasicParserPool parser = new BasicParserPool();
        parser.setNamespaceAware(true);
        Document doc = parser.parse(new ByteArrayInputStream(
                METADATA_TEMPLATE.getBytes(StandardCharsets.UTF_8)));

        doc.getElementsByTagName(ENTITY_DESCRIPTOR_TAG).item(0).getAttributes().getNamedItem("entityID")
                .setTextContent(HTTPS + apiURL + ENTITY_ID + aliasName);

        doc.getElementsByTagName(ASSERTION_SERVICE_TAG).item(0).getAttributes().getNamedItem("Location")
                .setTextContent(HTTPS + apiURL + ACS_ALIAS + aliasName);

        return LOG.traceExit("generateMetadata returns '<>'", doc);
    }
}
