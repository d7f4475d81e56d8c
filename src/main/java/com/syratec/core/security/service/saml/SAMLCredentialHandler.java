/*
 * Turns a validated SAML credential into a session token. The credential's name ID is compared
 * with the user of any current session. If it matches that user's federation id or username, the
 * existing token is returned; otherwise a new session is created from the identity provider entity
 * id, the name ID, the app key and the alias. The app key is looked up in order from the relay
 * state, the service provider entry, the current request and a fixed default.
 */
package com.syratec.core.security.service.saml;

import com.syratec.core.app.Session;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.SecurityService;
import com.syratec.core.security.service.auth.data.Token;
import com.syratec.core.security.util.SecurityUtil;

import java.net.URISyntaxException;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.saml2.core.Response;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.context.SAMLMessageContext;

public class SAMLCredentialHandler implements ISAMLCredentialHandler {

  private static final Logger logger = LogManager.getLogger( SAMLCredentialHandler.class.getName() );
  private static final String DEFAULT_SAML_APPKEY = "SAML";
  private static final String APPKEY = "appKey";

  private SecurityService securityService;
  private Five9SAMLSettings samlSettings;

  @Resource(name = "samlSettings")
  public void setSamlSettings(Five9SAMLSettings samlSettings) {
    this.samlSettings = samlSettings;
  }

  @Override
  public Token handleCredential( SAMLMessageContext samlContext, SAMLCredential samlCredential )
    throws AuthenticationException {
    logger.entry( "handleCredential", samlCredential );
    // A missing credential or context returns null instead of throwing.
    if ( samlCredential == null || samlContext == null ) {
      logger.warn( "handleCredential null SAMLCredential received." );
      return null;
    }

    String federationId = samlCredential.getNameID() != null ? samlCredential.getNameID().getValue() : null;
    String idpEntityId = samlCredential.getRemoteEntityID();
    String appKey = getAppKey(samlContext);
    // The alias is the last path segment of the response's Destination, so
    // '.../saml/SSO/alias/acme' gives 'acme'. This relies on the inbound message being a Response.
    String alias = StringUtils.substringAfterLast(((Response)samlContext.getInboundSAMLMessage()).getDestination(), "/");

    try {
      Session authorizedSession = securityService.getCurrentSession();
      // Without a name ID, or when the principal is null or does not match, control falls through
      // and a new session is created.
      if ( authorizedSession != null ) {
        logger.debug( "authorizedSession exists" );
        if ( federationId != null ) {
          UserPrincipal principal = authorizedSession.getUser();
          if ( principal != null
            && (StringUtils.equals( principal.getSamlFederationId(), federationId )
            || StringUtils.equals( principal.getUsername(), federationId ) )) {
            return logger.exit( securityService.getToken() );
          }
          if ( principal != null ) {
            logger.info( "Session mismatch: federationId: {}, username: {} appKey: {}",
              principal.getSamlFederationId(),
              principal.getUsername(),
              principal.getAppKey() );
          } else {
            logger.info( "Session mismatch: principal is null" );
          }
        }        
      }
      return securityService.createSession( idpEntityId, federationId, appKey, alias );
    } catch ( F9RuntimeException fe ) {
      // The relay state is attached to the login failure before it is rethrown, so the caller's
      // catch sees it on the exception.
      fe.addContext( "relayState", samlCredential.getRelayState() );
      throw fe;
    }
  }

  /**
   * The first relay-state query parameter named appKey, matched case-insensitively, wins, so
   * '/app?AppKey=crm' gives 'crm'. A relay state that fails to parse is logged and skipped.
   */
  private String getAppKey( SAMLMessageContext samlContext ) {
    if ( samlContext.getRelayState() != null ) {
      try {
        URIBuilder builder = new URIBuilder( samlContext.getRelayState() );
        List<NameValuePair> urlParameters = builder.getQueryParams();
        if ( urlParameters != null && !urlParameters.isEmpty() ) {
          for( NameValuePair pair : urlParameters) {
            if (pair.getName() != null && pair.getName().equalsIgnoreCase(APPKEY)) {
              return pair.getValue();
            }
          }
        }
      } catch ( URISyntaxException e ) {
        logger.warn( "Failed to pars RelayState", e );
      }
    }

    String appKeyFromMetadata = null;
    if (samlContext.getLocalExtendedMetadata() != null) {
      appKeyFromMetadata = samlSettings.getServiceProviderEntry(samlContext.getLocalExtendedMetadata().getAlias()).getAppKey();
    }

    if (StringUtils.isBlank(appKeyFromMetadata)) {
      logger.info( "appKey blank." );
    }

    // An empty metadata key falls back to the request, but a whitespace-only key is logged as
    // blank and still returned.
    return StringUtils.isNotEmpty(appKeyFromMetadata) ? appKeyFromMetadata : getAppKey();
  }

  /**
   * With no current request, or a missing or empty appKey parameter, the fixed 'SAML' key is used.
   */
  private String getAppKey() {
    HttpServletRequest request = SecurityUtil.getCurrentHttpServletRequest();
    if ( request == null ) {
      return DEFAULT_SAML_APPKEY;
    }
    String appKey = request.getParameter( APPKEY );
    logger.info( "appKey from request {}", appKey );
    return appKey == null || appKey.isEmpty() ? DEFAULT_SAML_APPKEY : appKey;
  }

  @Resource(name = "securityService")
  public void setSecurityService( SecurityService securityService ) {
    this.securityService = securityService;
  }
}
