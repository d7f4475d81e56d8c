/*
 * Handles the HTTP POST that carries a SAML response and redirects the browser. handleRequest
 * calls attemptAuthentication, which takes the message context through decoding, issuer
 * registration, processing and endpoint resolution. getSAMLCredential then validates the message,
 * and the credential handler turns the credential into a token. Each caught failure becomes an
 * AuthResult with an error id and message, which handleRequest appends to the failure URL as query
 * parameters. The redirect target comes from the service provider entry for the context's alias,
 * or from the default entry.
 */
package com.syratec.core.security.service.saml;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.service.auth.data.Token;
import com.syratec.core.security.util.SecurityUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLRuntimeException;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.validation.ValidationException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.saml.SAMLAuthenticationToken;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.util.UriUtils;

@Component("samlAssertionAcceptor")
public class SAMLAssertionAcceptor implements HttpRequestHandler {
  
  private static final Logger LOG = Logger.getLogger( SAMLAssertionAcceptor.class );
  /**
   * 365 days in seconds: 31,536,000.
   */
  public static final Long MAX_AUTH_AGE = TimeUnit.DAYS.toSeconds(365);

  private static final String ERROR_DECODING_MSG = "Error decoding incoming SAML message";
  private static final String ERROR_INVALID_MSG = "Incoming SAML message is invalid";
  private static final String ERROR_DETERMINING_CONTRACTS_MSG = "Error determining metadata contracts";

  private SAMLProcessor processor;
  private SAMLContextProvider contextProvider;
  private WebSSOProfileConsumer consumer;
  private Five9DatabaseMetadataManager metadata;
  private ISAMLCredentialHandler credentialHandler;
  private Five9SAMLSettings samlSettings;

  @Resource(name = "processor")
  public void setProcessor( SAMLProcessor processor ) {
    this.processor = processor;
  }

  @Resource(name = "contextProvider")
  public void setContextProvider( SAMLContextProvider contextProvider ) {
    this.contextProvider = contextProvider;
  }

  @Resource(name = "consumer")
  public void setConsumer( WebSSOProfileConsumer consumer ) {
    this.consumer = consumer;
  }

  @Resource(name = "metadata")
  public void setMetadata( Five9DatabaseMetadataManager metadata ) {
    this.metadata = metadata;
  }

  @Resource(name = "credentialHandler")
  public void setCredentialHandler( ISAMLCredentialHandler credentialHandler ) {
    this.credentialHandler = credentialHandler;
  }

  @Resource(name = "samlSettings")
  public void setSamlSettings(Five9SAMLSettings samlSettings) {
    this.samlSettings = samlSettings;
  }

  @Override
  public void handleRequest( HttpServletRequest request,
                             HttpServletResponse response )
    throws ServletException, IOException {
    
    // The SAML, metadata, decoding and login failures caught below come back as an AuthResult
    // rather than an exception, so either branch redirects.
    AuthResult authResult = attemptAuthentication(request, response);

    // A non-empty token id is the success signal; error results leave tokenId null.
    if (StringUtils.isNotEmpty(authResult.tokenId)) {
      response.setContentType( "text/html" );
      response.sendRedirect( getRedirectURL(authResult.context, true) );
    } else {
      LOG.warn("SAML authentication failed: " + authResult.errorMessage);

      response.setContentType( "text/html" );
      // The failure URL keeps its own query and fragment and gains the error code and message, for
      // example code 2020 with the invalid-message text.
      String redirectURL = addExceptionQuery(getRedirectURL(authResult.context, false), authResult.errorId, authResult.errorMessage);
      response.sendRedirect(redirectURL);
    }
    
  }

  /**
   * context is assigned as early as possible so that results built in the catch blocks still carry
   * it, which lets getRedirectURL pick the entry for the message's alias. issuer and profileName
   * feed the log messages and stay null if the failure happens before they are set.
   */
  private AuthResult attemptAuthentication(HttpServletRequest request, HttpServletResponse response) {
    SAMLMessageContext context = null;
    String issuer = null;
    String profileName = null;

    try {
      LOG.debug("attemptAuthentication: " + request.getRequestURI() + " query: " + request.getQueryString());
      // Determine SSO profile
      profileName = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:browser";
      LOG.debug("Attempting SAML2 authentication using profile " + profileName);

      // The local entity is resolved from the request first; the POST decoder then fills the same
      // context with the inbound message and its issuer.
      context = contextProvider.getLocalEntity( request, response );
      HTTPPostDecoder decoder = new HTTPPostDecoder();
      decoder.decode( context );

      issuer = context.getInboundMessageIssuer();
      LOG.debug( "Inbound Message Issuer (entityId): " + issuer );
      // The issuer from the decoded message is registered with the metadata manager before the
      // processor handles the message.
      metadata.registerProvider( issuer );

      // Process the message
      processor.retrieveMessage( context );
      // getSAMLCredential checks this profile id. The local endpoint is chosen from the local
      // role's endpoints by the inbound binding and transport.
      context.setCommunicationProfileId( profileName );
      context.setLocalEntityEndpoint(
        SAMLUtil.getEndpoint( context.getLocalEntityRoleMetadata().getEndpoints(),
          context.getInboundSAMLBinding(),
          context.getInboundMessageTransport() ) );

      // The response is stored through SecurityUtil before the credential is validated and passed
      // to the credential handler.
      SecurityUtil.setCurrentHttpServletResponse(response);

      // Process the authentication message
      SAMLAuthenticationToken token = new SAMLAuthenticationToken( context );
      SAMLCredential credential = getSAMLCredential(token);

      Token frmToken = credentialHandler.handleCredential(context, credential);

      return new AuthResult(context, frmToken.getTokenId());

    } catch ( SAMLException | IllegalArgumentException 
            | org.opensaml.xml.security.SecurityException e ) {
      // Each caught SAML-layer failure uses error id 2020 and differs only in its message. A login
      // failure from the session layer keeps its own id and message.
      LOG.info( buildLogMsg( ERROR_INVALID_MSG, issuer, profileName ), e );
      return new AuthResult(context, 2020L, ERROR_INVALID_MSG);
    } catch ( MetadataProviderException e ){
      LOG.info( buildLogMsg( ERROR_DETERMINING_CONTRACTS_MSG, issuer, profileName ), e );
      return new AuthResult(context, 2020L, ERROR_DETERMINING_CONTRACTS_MSG);
    } catch ( MessageDecodingException e ) {
      LOG.info( buildLogMsg( ERROR_DECODING_MSG, issuer, profileName ), e );
      return new AuthResult(context, 2020L, ERROR_DECODING_MSG);
    } catch (AuthenticationServiceException e) {
      // This exception comes from getSAMLCredential. Its own message, such as a
      // credentials-expired text, goes into the redirect, while the log reuses the decoding text.
      LOG.info( buildLogMsg( ERROR_DECODING_MSG, issuer, profileName ), e );
      return new AuthResult(context, 2020L, e.getMessage());
    } catch (F9RuntimeException fe) { // Catch login failure from createSession(...) method
      LOG.info( buildLogMsg( "Exeption while authentication", issuer, profileName ), fe);
      return new AuthResult(context, fe.getId(), fe.getMessage());
    }
  }

  /**
   * An early failure produces a message such as 'Incoming SAML message is invalid[issuer: null,
   * profile: null]'.
   */
  private static String buildLogMsg( String msg, String issuer, String profileName ) {
    StringBuilder logMsgBuilder = new StringBuilder( msg );
    logMsgBuilder.append( "[issuer: " ).append( issuer ).append( ", " );
    logMsgBuilder.append( "profile: " ).append( profileName ).append( "]" );
    return logMsgBuilder.toString();
  }

  /**
   * Only the browser SSO profile is accepted; any other profile id throws a SAMLException, which
   * the first catch converts. Validation, signature and decryption failures all leave as
   * AuthenticationServiceException, so attemptAuthentication handles them in one catch.
   */
  private SAMLCredential getSAMLCredential( SAMLAuthenticationToken token ) {
    SAMLMessageContext context = token.getCredentials();
    try {
      if ( "urn:oasis:names:tc:SAML:2.0:profiles:SSO:browser".equals( context.getCommunicationProfileId() ) ) {
        return consumer.processAuthenticationResponse( context );
      } else {
        throw new SAMLException( "Unsupported profile encountered in the context " + context.getCommunicationProfileId() );
      }
    } catch ( SAMLRuntimeException | SAMLException e ) {
      LOG.debug( "Error validating SAML message", e );
      // If the cause is an expired-credentials exception, its own message is passed on; any other
      // cause gets the generic text.
      String message = e.getCause() instanceof CredentialsExpiredException ? e.getCause().getMessage() : "Error validating SAML message";
      throw new AuthenticationServiceException( message, e );
    } catch ( ValidationException | org.opensaml.xml.security.SecurityException e ) {
      LOG.debug( "Error validating signature", e );
      throw new AuthenticationServiceException( "Error validating SAML message signature", e );
    } catch ( DecryptionException e ) {
      LOG.debug( "Error decrypting SAML message", e );
      throw new AuthenticationServiceException( "Error decrypting SAML message", e );
    }
  }

  /**
   * Both values are encoded as UTF-8 query parameters, so a space in the message becomes %20.
   */
  private String addExceptionQuery(String url, long f9SAMLErrorCode, String f9SAMLErrorMsg) throws IOException {
    return addQuery(url,
      "f9-samlErrCode=" + UriUtils.encodeQueryParam(String.valueOf(f9SAMLErrorCode), "UTF-8") + "&f9-samlErrMsg=" + UriUtils.encodeQueryParam(f9SAMLErrorMsg, "UTF-8"));
  }

  private String addQuery(String url, String query) {
    try {
      URI originUri = URI.create(url);
      String base = new URI(originUri.getScheme(), originUri.getUserInfo(), originUri.getHost(), originUri.getPort(), originUri.getPath(), null, null).toString();
      String fragment = originUri.getRawFragment();
      return base + "?" + concatQuery(originUri.getRawQuery(), query) + (fragment != null ? "#" + fragment : "");
    } catch (URISyntaxException e) {
      return url;
    }
  }

  /**
   * The second query is always prefixed with '&', so when the first is empty the result starts
   * with '&'.
   */
  private String concatQuery(String query1, String query2) {
    StringBuilder resultQuery = new StringBuilder();
    if (StringUtils.isNotEmpty(query1)) {
      resultQuery.append(query1);
    }
    if (StringUtils.isNotEmpty(query2)) {
      resultQuery.append("&").append(query2);
    }
    return resultQuery.toString();
  }

  /**
   * Holds either a token id on success or an error id and message on failure, plus the context
   * used to choose the redirect entry. On success, errorId stays 0 and errorMessage stays null.
   */
  private class AuthResult {
    public SAMLMessageContext context;
    public String tokenId;
    public String errorMessage;
    public long errorId;

    AuthResult(SAMLMessageContext context, String tokenId) {
      this.context = context;
      this.tokenId = tokenId;
    }
    AuthResult(SAMLMessageContext context, long errorId, String errorMessage) {
      this.context = context;
      this.errorId = errorId;
      this.errorMessage = errorMessage;
    }
  }

  /**
   * The default-alias entry is used unless the context has local extended metadata, in which case
   * that metadata's alias selects the entry. A null context from an early failure therefore falls
   * back to the default entry.
   */
  private String getRedirectURL(SAMLMessageContext context, boolean success) {
    ServiceProviderEntry spEntry = samlSettings.getServiceProviderEntry(ServiceProviderEntry.DEFAULT_ALIAS);

    if (context != null && context.getLocalExtendedMetadata() != null) {
      spEntry = samlSettings.getServiceProviderEntry(context.getLocalExtendedMetadata().getAlias());
    }

    return success ? spEntry.createSuccessRedirectURL(context) : spEntry.createFailureRedirectURL(context);
  }

}
