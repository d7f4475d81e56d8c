/*
 * Stand-in for a SAML 2.0 identity provider, which can't be had here: a local RSA key with a
 * self-signed certificate that issues signed assertions (HTTP-POST binding). Its SSO URL,
 * <entity id>/sso on this machine, answers every AuthnRequest for one configured user, without a
 * login page. Its entity id, certificate and SSO URL are what the domain's SSO settings in the
 * database name. Not part of the project's code.
 */
package com.syratec.standin.sso;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

public class LocalSamlIdentityProvider {

    private String entityId;
    private final String user;
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private HttpServer server;

    public LocalSamlIdentityProvider(String entityId, String user) throws Exception {
        this.entityId = entityId;
        this.user = user;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();

        X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=localhost-idp");
        long now = System.currentTimeMillis();
        certGenerator.setSerialNumber(BigInteger.valueOf(now));
        certGenerator.setIssuerDN(name);
        certGenerator.setSubjectDN(name);
        certGenerator.setNotBefore(new Date(now - 86_400_000L));
        certGenerator.setNotAfter(new Date(now + 365 * 86_400_000L));
        certGenerator.setPublicKey(keyPair.getPublic());
        certGenerator.setSignatureAlgorithm("SHA256withRSA");
        this.certificate = certGenerator.generate(keyPair.getPrivate());
    }

    /**
     * Serves POST <entity id path>/sso: the answer is a form that posts the signed response (and
     * the RelayState) to the AuthnRequest's consumer URL, as a browser would. A port of 0 in the
     * entity id becomes the port the server gets.
     */
    public void start() throws IOException {
        URI uri = URI.create(entityId);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath() + "/sso", exchange -> {
            byte[] body;
            int status = 200;
            try {
                Map<String, String> form = new HashMap<>();
                // Only a form-encoded request body is read here. A request sent with the SAML
                // HTTP-Redirect binding carries a DEFLATE-compressed SAMLRequest in the query
                // string instead, so it finds no SAMLRequest in the form and ends in the 400
                // answer below.
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element request = factory.newDocumentBuilder()
                        .parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(form.get("SAMLRequest")))).getDocumentElement();
                String acsUrl = request.getAttribute("AssertionConsumerServiceURL");
                String spEntityId = request.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").item(0).getTextContent();
                String response = createSignedResponse(user, spEntityId, acsUrl, request.getAttribute("ID"));
                String relayState = form.getOrDefault("RelayState", "");
                body = ("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + acsUrl + "\">"
                        + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/>"
                        + "<input type=\"hidden\" name=\"RelayState\" value=\"" + relayState.replace("\"", "&quot;") + "\"/>"
                        + "</form></body></html>").getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 400;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        entityId = entityId.replace(":" + uri.getPort() + "/", ":" + server.getAddress().getPort() + "/");
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String getEntityId() {
        return entityId;
    }

    /** The signing certificate in PEM form, as the SSO settings store it. */
    public String getCertificatePem() throws Exception {
        return "-----BEGIN CERTIFICATE-----" + Base64.getEncoder().encodeToString(certificate.getEncoded())
                + "-----END CERTIFICATE-----";
    }

    /**
     * The base64 SAMLResponse an HTTP-POST to the assertion consumer carries: a successful
     * response whose assertion, signed with this IdP's key, names the user and is meant for the
     * given service provider and consumer URL. inResponseTo may be null (IdP-initiated).
     */
    public String createSignedResponse(String federationId, String spEntityId, String acsUrl, String inResponseTo) throws Exception {
        DateTime now = new DateTime();

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(now);
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssuer(issuer());

        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setFormat(NameID.UNSPECIFIED);
        nameId.setValue(federationId);
        SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        confirmationData.setRecipient(acsUrl);
        confirmationData.setNotOnOrAfter(now.plusMinutes(5));
        confirmationData.setInResponseTo(inResponseTo);
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(confirmationData);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);

        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI(spEntityId);
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audience);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusMinutes(1));
        conditions.setNotOnOrAfter(now.plusMinutes(5));
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
        AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        authnContext.setAuthnContextClassRef(classRef);
        AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(now);
        authnStatement.setAuthnContext(authnContext);
        assertion.getAuthnStatements().add(authnStatement);

        BasicX509Credential credential = SecurityHelper.getSimpleCredential(certificate, keyPair.getPrivate());
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        SecurityHelper.prepareSignatureParams(signature, credential, null, null);
        assertion.setSignature(signature);

        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(StatusCode.SUCCESS_URI);
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(statusCode);

        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(now);
        response.setVersion(SAMLVersion.VERSION_20);
        response.setDestination(acsUrl);
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        response.setStatus(status);
        response.getAssertions().add(assertion);

        Element element = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
        Signer.signObject(signature);
        return Base64.getEncoder().encodeToString(XMLHelper.nodeToString(element).getBytes(StandardCharsets.UTF_8));
    }

    private Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId);
        return issuer;
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(javax.xml.namespace.QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }
}
