/*
 * Builds SAML identity-provider metadata for one entity id from settings read through
 * SecurityService, and holds the unmarshalled result for OpenSAML lookups. refreshMetadata runs
 * during initialization and again when the manager sees isOutdated report an age over five
 * minutes. It picks its source by farm version: below 11.0 a single DomainSSOSettings record,
 * otherwise a list whose first entry supplies the shared fields. It fills an XML template, inserts
 * one signing certificate per settings entry, then unmarshals and filters the result and stores it
 * with a fresh timestamp. Any failure clears the stored metadata and is rethrown as
 * MetadataProviderException.
 */
package com.syratec.core.security.service.saml;

import com.syratec.core.common.Version;
import com.syratec.core.security.service.SecurityService;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This metadata provider receives the xml metadata document for the entity from the database rather than from web.
 */
public class Five9DatabaseMetadataProvider extends AbstractMetadataProvider {
    private static final ILogger LOG = Log4jLogger.build(Five9DatabaseMetadataProvider.class);

    /**
     * The current unmarshalled EntityDescriptor. It is null until the first successful refresh and
     * becomes null again after a failed one.
     */
    private XMLObject metadata;

    /**
     * Farm versions below this build metadata from one SSO settings record; this version and later
     * ones use the list of IdP settings.
     */
    private static final Version MULTIPLE_IDP_VERSION = new Version("11.0");
    /**
     * Wall-clock milliseconds of the last successful refresh. It stays 0 before the first one, so
     * isOutdated reports true until then, and a failed refresh leaves the old value in place.
     */
    private long timestamp;
    private final String entityId;
    private final SecurityService securityService;

    public Five9DatabaseMetadataProvider(SecurityService securityService, String entityId) {
        this.securityService = securityService;
        this.entityId = entityId;
    }

    String getEntityId() {
        return entityId;
    }

    @Override
    protected void doInitialization() throws MetadataProviderException {
        LOG.debug("Initialize metadata provider for entityId {}", entityId);
        // Loading is eager, so initialize fails at once if the settings cannot be read or turned
        // into metadata.
        refreshMetadata();
    }

    @Override
    protected XMLObject doGetMetadata() throws MetadataProviderException {
        // Returns the cached object without touching the database; new data arrives only through
        // explicit refreshMetadata calls.
        return metadata;
    }

    public void refreshMetadata() throws MetadataProviderException {
        try {
            LOG.info("Refresh metadata from database for entityId {}", entityId);

            Version farmVersion = securityService.getFarmVersionForEntityId(entityId);
            if (farmVersion == null) {
                // FarmVersion determines whether the metadata comes from the multi-IdP provider settings
                // or from the single domain SSO settings. Without it, the multi-IdP path is used.
                LOG.error("FarmVersion is null. Application is not initialized properly! " +
                        "Setting FarmVersion to 11.0");
                farmVersion = MULTIPLE_IDP_VERSION;
            }

            Document doc = null;
            if (farmVersion.isLess(MULTIPLE_IDP_VERSION)) {
                // Older farm version: build the metadata from the single domain SSO settings.
                LOG.debug("Getting metadata from database for farmVersion {}", farmVersion.getRawVersion());

                DomainSSOSettings settings = securityService.getDomainSSOSettings(entityId);
                doc = generateMetadata(settings);

                doc = appendCertificate(settings, doc);

            } else {
                // Farm version 11.0 or later: build the metadata from the identity provider settings list.
                LOG.debug("Getting metadata from database for farmVersion {}", farmVersion.getRawVersion());

                // This is a list of IDPSettings profiles that for an org. All of these IdPs have the same metadata
                // with the exception of the certificate information. Therefore when the metadata doc is being formed,
                // the first IDPSetting object is used and the certificates are embedded within this metadata.
                List<DomainSSOSettings> domainSSOSettingsList = securityService.getDomainSSOProviderSettings(entityId);
                // An empty list makes get(0) throw; the catch below clears metadata and rethrows
                // it as MetadataProviderException. Issuer, validity, NameID format and binding
                // URLs come only from this first entry.
                doc = generateMetadata(domainSSOSettingsList.get(0));

                // The certificate from each of the IdPs must be available in the metadata for future validation
                // of incoming SAMLResponses.
                doc = appendCertificates(domainSSOSettingsList, doc);
            }

            Five9DatabaseMetadataManager.logMetadata(LOG, doc);

            Element metadataRoot = doc.getDocumentElement();
            // The unmarshaller is chosen from the root element, here md:EntityDescriptor.
            Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(metadataRoot);
            final XMLObject metadataTemp = unmarshaller.unmarshall(metadataRoot);
            // Filtering and DOM release act on a local object, and the field is assigned only
            // after both succeed, so callers never see half-processed metadata.
            filterMetadata(metadataTemp);
            releaseMetadataDOM(metadataTemp);
            metadata = metadataTemp;
            timestamp = System.currentTimeMillis();
            // The inherited descriptor index is cleared so that lookups are rebuilt against the
            // new metadata instead of returning entries from the old document.
            clearDescriptorIndex();
        } catch (Exception e) {
            LOG.error("Failed to refresh metadata provider for entityId " + entityId, e);
            metadata = null;
            throw new MetadataProviderException(e);
        }
    }

    public boolean isOutdated() {
        // The age is compared with 300000 ms. A provider refreshed at time T is still current at
        // T+300000, because the test is strict, and outdated at T+300001.
        return System.currentTimeMillis() - timestamp > TimeUnit.MINUTES.toMillis(5);
    }

    private Document generateMetadata(DomainSSOSettings settings) throws XMLParserException {
        LOG.info("generateMetadata({})", settings);

        String metadataTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2" +
                ".0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"\" validUntil=\"\">\r\n" +
                "   <md:IDPSSODescriptor WantAuthnRequestsSigned=\"false\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\r\n" +
                "      <md:NameIDFormat></md:NameIDFormat>\r\n" +
                "      <md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"\"/>\r\n" +
                "      <md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"\"/>\r\n" +
                "   </md:IDPSSODescriptor>\r\n" +
                "</md:EntityDescriptor>\r\n";

        // validUntil is stored as epoch milliseconds in a string and rendered in UTC with a
        // literal Z; for example, "0" becomes 1970-01-01T00:00:00.000Z. A non-numeric value throws
        // NumberFormatException, which refreshMetadata wraps.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);
        Date validUntilDate = new Date(Long.parseLong(settings.getValidUntil()));
        String validUntil = df.format(validUntilDate);

        // The template is parsed namespace-aware, and its empty attribute and text placeholders
        // are filled in below.
        BasicParserPool parser = new BasicParserPool();
        parser.setNamespaceAware(true);
        Document doc = parser.parse(new ByteArrayInputStream(
                metadataTemplate.getBytes(StandardCharsets.UTF_8)));

        // getElementsByTagName matches the prefixed name literally, so these lookups rely on the
        // template's md: prefix. For SingleSignOnService, item(0) is POST and item(1) is Redirect,
        // following template order.
        doc.getElementsByTagName("md:EntityDescriptor").item(0).getAttributes().getNamedItem("entityID")
                .setTextContent(settings.getIssuerURL());
        doc.getElementsByTagName("md:EntityDescriptor").item(0).getAttributes().getNamedItem("validUntil")
                .setTextContent(validUntil);

        doc.getElementsByTagName("md:NameIDFormat").item(0).setTextContent(settings.getNameIdFormat());

        doc.getElementsByTagName("md:SingleSignOnService").item(0).getAttributes().getNamedItem("Location")
                .setTextContent(settings.getPostBindingURL());
        doc.getElementsByTagName("md:SingleSignOnService").item(1).getAttributes().getNamedItem("Location")
                .setTextContent(settings.getRedirectBindingURL());

        return doc;
    }

    private Document appendCertificate(DomainSSOSettings settings, Document doc) {
        // Inserts a signing KeyDescriptor (KeyInfo/X509Data/X509Certificate) before the NameIDFormat element.

        Element idpSSODescriptor = (Element) doc.getElementsByTagName("md:IDPSSODescriptor").item(0);
        Element nameIdFormat = (Element) doc.getElementsByTagName("md:NameIDFormat").item(0);

        // createElement gives these nodes prefixed names with no namespace binding. They become
        // bound to the root's md and ds declarations when formatDocument re-parses the serialized
        // text.
        Element keyDescriptor = doc.createElement("md:KeyDescriptor");
        keyDescriptor.setAttribute("use", "signing");

        Element keyInfo = doc.createElement("ds:KeyInfo");
        Element x509Data = doc.createElement("ds:X509Data");
        Element x509Certificate = doc.createElement("ds:X509Certificate");
        String cert = getCert(settings.getX509Certificate());
        x509Certificate.appendChild(doc.createTextNode(cert));

        keyInfo.appendChild(x509Data);
        x509Data.appendChild(x509Certificate);

        keyDescriptor.appendChild(keyInfo);

        // Inserting before NameIDFormat puts the KeyDescriptor where the SAML metadata schema
        // expects it. With several certificates, each new one lands after the earlier ones, so
        // list order is kept.
        idpSSODescriptor.insertBefore(keyDescriptor, nameIdFormat);

        // Each call serializes and re-parses the whole document, so callers must continue with the
        // returned document rather than the one passed in.
        return formatDocument(doc);
    }

    private Document appendCertificates(List<DomainSSOSettings> settingsList, Document doc) {
        // Each iteration feeds the re-parsed document back in, so N settings entries yield N
        // signing KeyDescriptors in list order.
        for (DomainSSOSettings settings : settingsList) {
            doc = appendCertificate(settings, doc);
        }
        return doc;
    }

    /**
     * Strips the PEM header and footer from the certificate.
     * 	e.g. -----BEGIN CERTIFICATE-----[...base64...]-----END CERTIFICATE-----
     * 
     * This method extracts just the base64 part of the certificate.
     * 
     * @param x509Certificate Certificate to be extracted
     * @return Certificate as base64 string.
     */
    private String getCert(String x509Certificate) {
    	String cert_begin = "-----BEGIN CERTIFICATE-----";
    	String cert_end = "-----END CERTIFICATE-----";
    	
    	// The header and footer are cut independently and nothing is trimmed, so line breaks next
    	// to the markers stay in the result. A value with neither marker is returned unchanged.
    	String cert = x509Certificate;
    	int pos = -1;
    	if((pos = cert.indexOf(cert_begin)) != -1) {
    		cert = cert.substring(pos + cert_begin.length());
    	}
    	if((pos = cert.indexOf(cert_end)) != -1) {
    		cert = cert.substring(0, pos);
    	}
    	return cert;
    }

    private Document formatDocument(Document doc) {
        try {
            BasicParserPool parser = new BasicParserPool();
            parser.setNamespaceAware(true);
            // If re-parsing fails, the error is logged and the input document is returned
            // unchanged.
            doc = parser.parse(new ByteArrayInputStream(
                    prettyPrintXMLDocument(doc).getBytes(StandardCharsets.UTF_8)));
        } catch (XMLParserException ex) {
            LOG.error("XMLParserException while formatting the document {} with exception {}", doc, ex);
        }
        return doc;
    }

    private String prettyPrintXMLDocument(Document doc) {
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        try {
            DOMSource domSource = new DOMSource(doc);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The output keeps the XML declaration and uses a three-space indent. On a transform
            // error, whatever was written so far is returned, possibly empty, and the re-parse in
            // formatDocument then decides the outcome.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

            transformer.transform(domSource, sr);
        } catch (TransformerException ex) {
            LOG.error("TransformerException while transforming the xml document to a pretty format :{}", ex);
        }
        return sw.toString();
    }

    @Override
    public String toString() {
        return "Five9DatabaseMetadataProvider{" +
                "entityId='" + entityId + '\'' +
                "} " + super.toString();
    }
}
