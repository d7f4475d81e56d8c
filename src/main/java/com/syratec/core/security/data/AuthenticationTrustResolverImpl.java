/*
 * Answers Spring Security's trust questions for an authentication: it reports anonymous only when
 * the token is a UserPrincipal that flags itself as an anonymous user, and never reports
 * remember-me. Each method logs its argument on entry and then returns whatever the logger's
 * infoExit call gives back for the value it was handed.
 */
package com.syratec.core.security.data;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.core.Authentication;

public class AuthenticationTrustResolverImpl implements
        AuthenticationTrustResolver {
	
	private static final ILogger LOG = Log4jLogger
			.build(AuthenticationTrustResolverImpl.class);
    /** {@inheritDoc} */
    public boolean isAnonymous(Authentication authentication) {
    	LOG.info(
                "isAnonymous(authentication='<>')",
                new Object[] { authentication });
    	
        if (authentication instanceof UserPrincipal) {
        	return LOG.infoExit("isAnonymous returns '<>'", ((UserPrincipal)authentication).isAnnonymousUser());
        }
        
        // Any other token type, including null, lands here, because instanceof is false for null.
        return LOG.infoExit("isAnonymous returns '<>'", false);
    }

    /** {@inheritDoc} */
    public boolean isRememberMe(Authentication authentication) {
    	LOG.info(
                "isRememberMe(authentication='<>')",
                new Object[] { authentication });
        return LOG.infoExit("isRememberMe returns '<>'", false);
    }

}
